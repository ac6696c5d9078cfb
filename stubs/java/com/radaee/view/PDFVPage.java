/*
 * Stand-in for Radaee PDF's laid-out page (com.radaee.view.PDFVPage), which no registry serves:
 * a page's number and its place in PDFView's layout, in pixels at the view's scale from the
 * layout's top-left (its place on screen is GetX() - vGetX(), GetY() - vGetY()).
 */
package com.radaee.view;

public class PDFVPage {

	final int m_pageno;
	int m_cell;
	int m_x;
	int m_y;
	int m_w;
	int m_h;

	PDFVPage(int pageno) {
		m_pageno = pageno;
	}

	public int GetPageNo() {
		return m_pageno;
	}

	public int GetX() {
		return m_x;
	}

	public int GetY() {
		return m_y;
	}
}
