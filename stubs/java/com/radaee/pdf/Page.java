/*
 * Stand-in for Radaee PDF's page (com.radaee.pdf.Page), which no registry serves. It hands on
 * to Apache PDFBox: RenderToBmp draws the page with PDFRenderer into the Bitmap through the
 * Matrix, ObjsStart reads the page's text with PDFTextStripper, and the text calls (char count,
 * substrings, FindOpen's Finder) work on that text, a char index being an index into it.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Page {

	/**
	 * The matches of a FindOpen search: GetFirstChar(i) is the index of the i-th match's first
	 * char in the page's text.
	 */
	public static class Finder {
		private final List<Integer> m_firsts;

		Finder(List<Integer> firsts) {
			m_firsts = firsts;
		}

		public int GetCount() {
			return m_firsts.size();
		}

		public int GetFirstChar(int index) {
			return m_firsts.get(index);
		}

		public void Close() {
		}
	}

	private final Document m_doc;
	private final int m_pageno;
	private String m_text;

	Page(Document doc, int pageno) {
		m_doc = doc;
		m_pageno = pageno;
	}

	/**
	 * Draws the page over what the bitmap holds (its background shows where the page is
	 * transparent). The page's top-left goes to the pixel the matrix gives for it, at the
	 * matrix's x scale. False when the document is closed or the page can't be rendered.
	 */
	public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
		BufferedImage img;
		float height;
		synchronized (m_doc) {
			if (m_doc.m_renderer == null)
				return false;
			height = m_doc.GetPageHeight(m_pageno);
			try {
				img = m_doc.m_renderer.renderImage(m_pageno, mat.m_sx, ImageType.ARGB);
			} catch (IOException e) {
				return false;
			}
		}
		int ox = Math.round(mat.m_dx);
		int oy = Math.round(mat.m_dy + mat.m_sy * height);
		int x0 = Math.max(0, ox);
		int y0 = Math.max(0, oy);
		int w = Math.min(bmp.getWidth(), ox + img.getWidth()) - x0;
		int h = Math.min(bmp.getHeight(), oy + img.getHeight()) - y0;
		if (w <= 0 || h <= 0)
			return true;
		int[] dst = new int[w * h];
		bmp.getPixels(dst, 0, w, x0, y0, w, h);
		int[] src = img.getRGB(x0 - ox, y0 - oy, w, h, null, 0, w);
		for (int i = 0; i < dst.length; i++)
			dst[i] = over(src[i], dst[i]);
		bmp.setPixels(dst, 0, w, x0, y0, w, h);
		return true;
	}

	private static int over(int s, int d) {
		int sa = s >>> 24;
		if (sa == 255)
			return s;
		if (sa == 0)
			return d;
		int da = (d >>> 24) * (255 - sa) / 255;
		int a = sa + da;
		int c = 0;
		for (int shift = 0; shift < 24; shift += 8)
			c |= ((((s >> shift) & 0xff) * sa + ((d >> shift) & 0xff) * da) / a) << shift;
		return (a << 24) | c;
	}

	/**
	 * Reads the page's text once; the other text calls read it when it hasn't been.
	 */
	public void ObjsStart() {
		if (m_text != null)
			return;
		synchronized (m_doc) {
			m_text = "";
			if (m_doc.m_doc == null)
				return;
			try {
				PDFTextStripper stripper = new PDFTextStripper();
				stripper.setStartPage(m_pageno + 1);
				stripper.setEndPage(m_pageno + 1);
				m_text = stripper.getText(m_doc.m_doc);
			} catch (IOException e) {
			}
		}
	}

	public int ObjsGetCharCount() {
		ObjsStart();
		return m_text.length();
	}

	/**
	 * The chars from index from up to, not including, index to.
	 */
	public String ObjsGetString(int from, int to) {
		ObjsStart();
		from = Math.max(0, from);
		to = Math.min(m_text.length(), to);
		return from < to ? m_text.substring(from, to) : "";
	}

	/**
	 * Not called by the app: the view stand-in (PDFView.vGetSel) reads a selection through it.
	 * The text inside the rectangle, in PDF units from the page's top-left.
	 */
	public String ObjsGetStringIn(float left, float top, float right, float bottom) {
		synchronized (m_doc) {
			if (m_doc.m_doc == null)
				return "";
			try {
				PDFTextStripperByArea stripper = new PDFTextStripperByArea();
				stripper.addRegion("sel", new Rectangle2D.Float(left, top, right - left, bottom - top));
				stripper.extractRegions(m_doc.m_doc.getPage(m_pageno));
				return stripper.getTextForRegion("sel").trim();
			} catch (IOException e) {
				return "";
			}
		}
	}

	/**
	 * Finds every match of key in the page's text; with whole set, a match must not touch a
	 * letter or digit on either side.
	 */
	public Finder FindOpen(String key, boolean matchCase, boolean whole) {
		ObjsStart();
		List<Integer> firsts = new ArrayList<>();
		int len = key.length();
		for (int i = 0; len > 0 && i + len <= m_text.length(); i++) {
			if (!m_text.regionMatches(!matchCase, i, key, 0, len))
				continue;
			if (whole && ((i > 0 && Character.isLetterOrDigit(m_text.charAt(i - 1)))
					|| (i + len < m_text.length() && Character.isLetterOrDigit(m_text.charAt(i + len)))))
				continue;
			firsts.add(i);
		}
		return new Finder(firsts);
	}

	/**
	 * Drops the page's text; the page can still be used and reads it again.
	 */
	public void Close() {
		m_text = null;
	}
}
