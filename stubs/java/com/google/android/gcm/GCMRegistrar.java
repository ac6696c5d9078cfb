/*
 * Plain stand-in for Google Cloud Messaging's registrar (com.google.android.gcm.GCMRegistrar),
 * an outside push service: it answers as a device that is not registered and registers nowhere.
 */
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

public class GCMRegistrar {

	/**
	 * Accepts every device: there is no push service to check against.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The empty id of a device that is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String senderId) {
		Log.i("GCMRegistrar", "no push service: registration for " + senderId + " not sent");
	}
}
