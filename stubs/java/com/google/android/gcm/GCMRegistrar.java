/*
 * Stand-in for Google Cloud Messaging's registrar (com.google.android.gcm.GCMRegistrar), an outside
 * push service: register() gives this device a registration id of its own and keeps it in the app's
 * private storage, getRegistrationId() returns it ("" until registered). No push message is ever sent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String K_REGISTRATION_ID = "regId";

	/**
	 * Accepts every device: there is no push service to check against.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The kept id, or the empty id of a device that is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(K_REGISTRATION_ID, "");
	}

	public static void register(Context context, String senderId) {
		if (getRegistrationId(context).equals("")) {
			// Stored at once; the real registrar receives the id later, asynchronously.
			preferences(context).edit().putString(K_REGISTRATION_ID, senderId + ":" + UUID.randomUUID()).commit();
		}
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
