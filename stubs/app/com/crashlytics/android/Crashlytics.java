/*
 * Stand-in for the crash-report service's SDK, which no registry here serves. It reports nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
