/*
 * Stand-in for Radaee PDF's bitmap wrapper (com.radaee.pdf.BMP), which no registry serves:
 * Create wraps an android Bitmap, MulAlpha multiplies each pixel's colour by its alpha.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;

public class BMP {

	private Bitmap m_bmp;

	public void Create(Bitmap bmp) {
		m_bmp = bmp;
	}

	public void MulAlpha() {
		int w = m_bmp.getWidth();
		int h = m_bmp.getHeight();
		int[] px = new int[w * h];
		m_bmp.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int a = px[i] >>> 24;
			int r = ((px[i] >> 16) & 0xff) * a / 255;
			int g = ((px[i] >> 8) & 0xff) * a / 255;
			int b = (px[i] & 0xff) * a / 255;
			px[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		m_bmp.setPixels(px, 0, w, 0, 0, w, h);
	}
}
