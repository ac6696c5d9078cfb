/*
 * Formats a stroke colour as "r,g,b,a" with 0–255 channels and alpha scaled to 0–1, e.g. alpha 255
 * gives "1.0"; any failure yields an empty string.
 */
package it.dordalix.booktab.util;

import android.graphics.Color;

import it.dordalix.booktab.core.Tratto;

public class BooktabColorUtil {
	public static String trattoColorToRgbaString(Tratto tratto) {
		String rgbaColor = "";
		
		try {
			float alpha = (float) (tratto.getAlpha() / 255.0f);
			int color = tratto.getColor();			
			rgbaColor = Color.red(color) 
					+ "," + Color.green(color) 
					+ "," + Color.blue(color) 
					+ "," + Float.toString(alpha);
		}
		catch (Exception e) {
			Log.e("Something went wrong while converting ink color. " + e);
		}
		
		return rgbaColor;
	}
}
