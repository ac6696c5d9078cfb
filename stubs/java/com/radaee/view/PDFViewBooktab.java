/*
 * Stand-in for Radaee PDF's Booktab view (com.radaee.view.PDFViewBooktab), which no registry
 * serves: PDFView with the two layout settings the app gives it.
 */
package com.radaee.view;

import android.content.Context;

public class PDFViewBooktab extends PDFView {

	public PDFViewBooktab(Context context) {
		super(context);
	}

	/**
	 * With fill set, the smallest scale makes the widest page spread fill the window's width;
	 * else a whole spread fits in the window.
	 */
	public void vSetForceWidthFill(boolean fill) {
		m_fill_width = fill;
		relayout();
	}

	/**
	 * Pages are laid out left to right in spreads: entry i of pairs says whether spread i holds
	 * two pages (true) or one (false); spreads past the array's end, or all with a null array,
	 * hold two. The first array and rtol are taken and not read: the app passes null or the same
	 * array as the second, and rtol false.
	 */
	public void vSetLayoutPara(boolean[] verts, boolean[] pairs, boolean rtol) {
		m_pairs = pairs;
		relayout();
	}
}
