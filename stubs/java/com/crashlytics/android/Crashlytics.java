/*
 * Plain stand-in for Crashlytics (com.crashlytics.android.Crashlytics), an outside crash
 * reporting service: the log lines and keys go to android.util.Log under the tag "Crashlytics"
 * and are sent nowhere.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	private static final String TAG = "Crashlytics";

	public static void log(String msg) {
		// Only written to logcat; the real call keeps the line for crash reports.
		Log.i(TAG, msg);
	}

	public static void setString(String key, String value) {
		Log.i(TAG, key + " = " + value);
	}

	public static void setBool(String key, boolean value) {
		Log.i(TAG, key + " = " + value);
	}
}
