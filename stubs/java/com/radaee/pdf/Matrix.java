/*
 * Stand-in for Radaee PDF's render matrix (com.radaee.pdf.Matrix), which no registry serves:
 * maps a page point (x, y), PDF units from the bottom-left, to the bitmap pixel
 * (sx * x + dx, sy * y + dy). Page.RenderToBmp reads it.
 */
package com.radaee.pdf;

public class Matrix {

	final float m_sx;
	final float m_sy;
	final float m_dx;
	final float m_dy;

	public Matrix(float sx, float sy, float dx, float dy) {
		m_sx = sx;
		m_sy = sy;
		m_dx = dx;
		m_dy = dy;
	}

	/**
	 * Nothing to free: the matrix holds no native memory here.
	 */
	public void Destroy() {
	}
}
