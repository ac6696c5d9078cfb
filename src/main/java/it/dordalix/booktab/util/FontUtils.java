package it.dordalix.booktab.util;

import android.content.Context;

public class FontUtils {

	/**
	 * Dimensione in sp di un testo grande px pixel.
	 */
	public static float pixelsToSp(Context context, float px) {
		// scaledDensity includes the user's font scale, e.g. 30 px at 3.0 gives 10 sp.
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}
}
