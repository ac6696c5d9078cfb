/*
 * Reads the context's display metrics to describe the screen or to turn dp into pixels.
 */
package it.dordalix.booktab.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class AndroidUtil {

	/**
	 * Risoluzione dello schermo, come "1200x1920 (320 dpi)".
	 */
	public static String getScreenResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels + " (" + dm.densityDpi + " dpi)";
	}

	public static float pxFromDp(Context context, int dp) {
		// Multiplies by the density factor, so 10 dp at density 2.0 gives 20.0 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
