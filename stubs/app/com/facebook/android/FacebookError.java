/*
 * Stand-in for the Facebook SDK's error (the sign-in service is not rebuilt here).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
