/*
 * Resolves a colour resource id to its colour value through ContextCompat.
 */
package it.dordalix.booktab.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ResourcesUtil {

	public static int getColor(Context context, int colorId) {
		return ContextCompat.getColor(context, colorId);
	}
}
