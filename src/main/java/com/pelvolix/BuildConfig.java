package com.pelvolix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
