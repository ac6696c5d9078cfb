/*
 * Plain stand-in for Radaee PDF's page view (com.radaee.view.PDFView), which no registry serves.
 * The host View hands it size, touches, scrolling and drawing; it lays the document's pages out
 * left to right in spreads (see PDFViewBooktab), draws them through Document and Page, scrolls,
 * flings from spread to spread, zooms, selects and finds as the calls ask, and calls back the
 * listener: OnPDFPageChanged when another spread comes to the window's centre,
 * OnPDFPageDisplayed for each page drawn, OnPDFLongPressed / OnPDFShowPressed /
 * OnPDFSingleTapped / OnPDFDoubleTapped on those gestures, OnPDFZoomStart / OnPDFZoomEnd around
 * a pinch, OnPDFSelecting while a selection is drawn and OnPDFSelectEnd when it is lifted,
 * OnPDFFound after vFind, OnPDFInvalidate when the view has to be drawn again.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Scroller;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class PDFView {

	public interface PDFViewListener {
		void OnPDFPageChanged(int pageno);

		boolean OnPDFSingleTapped(float x, float y);

		boolean OnPDFDoubleTapped(float x, float y);

		void OnPDFLongPressed(float x, float y);

		void OnPDFShowPressed(float x, float y);

		void OnPDFSelectEnd();

		void OnPDFFound(boolean found);

		void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage);

		/**
		 * box1 and box2 are {left, top, right, bottom} in window pixels, around the points
		 * where the selection starts and where it ends.
		 */
		void OnPDFSelecting(Canvas canvas, int[] box1, int[] box2);

		void OnPDFZoomStart();

		void OnPDFZoomEnd();

		void OnPDFInvalidate(boolean erase);
	}

	// vSetLock codes: each call adds one lock, 0 lifts them all
	private static final int LOCK_HORZ = 1;
	private static final int LOCK_VERT = 2;
	private static final int LOCK_FLING = 4;
	private static final int LOCK_ZOOM = 5;
	private static final float MAX_ZOOM = 4;
	private static final float MAX_PIXELS = 2048 * 2048;

	boolean[] m_pairs;
	boolean m_fill_width;

	private final GestureDetector m_gesture;
	private final ScaleGestureDetector m_scaler;
	private final Scroller m_scroller;
	private final Paint m_paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private Document m_doc;
	private PDFViewListener m_listener;
	private int m_gap;
	private int m_back;
	private PDFVPage[] m_pages;
	private int[] m_cells_x;
	private Bitmap[] m_bmps;
	private float[] m_bmp_scales;
	private int m_doc_w;
	private int m_doc_h;
	private int m_w;
	private int m_h;
	private float m_scale;
	private float m_min_scale;
	private int m_x;
	private int m_y;
	private int m_cur;
	private int m_locks;
	private boolean m_zooming;
	private boolean m_sel_mode;
	private int[] m_sel;
	private String m_find_key;
	private boolean m_find_case;
	private boolean m_find_whole;
	private int m_find_page;
	private int m_find_index;

	PDFView(Context context) {
		m_scroller = new Scroller(context);
		m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				m_scroller.forceFinished(true);
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				m_listener.OnPDFShowPressed(e.getX(), e.getY());
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return m_listener.OnPDFSingleTapped(e.getX(), e.getY());
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return m_listener.OnPDFDoubleTapped(e.getX(), e.getY());
			}

			@Override
			public void onLongPress(MotionEvent e) {
				m_listener.OnPDFLongPressed(e.getX(), e.getY());
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (m_zooming)
					return false;
				scrollTo(locked(LOCK_HORZ) ? m_x : m_x + Math.round(dx), locked(LOCK_VERT) ? m_y : m_y + Math.round(dy));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (m_zooming || locked(LOCK_FLING))
					return false;
				if (atMinScale()) {
					// a sideways fling turns to the next spread starting right of the window's
					// left edge, or the previous one left of it
					if (locked(LOCK_HORZ) || Math.abs(vx) < Math.abs(vy))
						return false;
					int cell = 0;
					while (cell + 1 < m_cells_x.length && (vx < 0 ? m_cells_x[cell] <= m_x : m_cells_x[cell + 1] < m_x))
						cell++;
					m_scroller.startScroll(m_x, m_y, Math.min(m_cells_x[cell], m_doc_w - m_w) - m_x, 0);
				} else {
					m_scroller.fling(m_x, m_y, locked(LOCK_HORZ) ? 0 : Math.round(-vx), locked(LOCK_VERT) ? 0 : Math.round(-vy),
							0, m_doc_w - m_w, 0, m_doc_h - m_h);
				}
				m_listener.OnPDFInvalidate(false);
				return true;
			}
		});
		m_scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				m_zooming = true;
				m_listener.OnPDFZoomStart();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector d) {
				vSetScale(m_scale * d.getScaleFactor(), Math.round(d.getFocusX()), Math.round(d.getFocusY()));
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector d) {
				m_zooming = false;
				m_listener.OnPDFZoomEnd();
				m_listener.OnPDFInvalidate(false);
			}
		});
	}

	/**
	 * page_gap is the space in pixels between spreads, back_color the colour drawn behind the
	 * pages (0 draws none).
	 */
	public void vOpen(Document doc, int page_gap, int back_color, PDFViewListener listener) {
		m_doc = doc;
		m_gap = page_gap;
		m_back = back_color;
		m_listener = listener;
		m_pages = null;
		m_cur = 0;
		relayout();
	}

	public void vClose() {
		m_doc = null;
		m_pages = null;
		m_cells_x = null;
		m_bmps = null;
	}

	public void vResize(int w, int h) {
		if (w == m_w && h == m_h)
			return;
		m_w = w;
		m_h = h;
		relayout();
		vGotoPage(m_cur);
	}

	public int vGetWinW() {
		return m_w;
	}

	public int vGetWinH() {
		return m_h;
	}

	public int vGetX() {
		return m_x;
	}

	public int vGetY() {
		return m_y;
	}

	public float vGetScale() {
		return m_scale;
	}

	/**
	 * The scale at which the largest spread fits the window (its width only, with
	 * vSetForceWidthFill); 0 before the view has a size.
	 */
	public float vGetMinScale() {
		return m_min_scale;
	}

	/**
	 * Brings the page's spread to the window's left edge, at the top.
	 */
	public void vGotoPage(int pageno) {
		if (m_cells_x == null)
			return;
		pageno = Math.max(0, Math.min(m_pages.length - 1, pageno));
		m_scroller.forceFinished(true);
		scrollTo(m_cells_x[m_pages[pageno].m_cell], 0);
	}

	/**
	 * Sets the scale, kept between the smallest and MAX_ZOOM times it, holding the page point
	 * under the window point (fx, fy) where it is.
	 */
	public void vSetScale(float scale, int fx, int fy) {
		if (m_cells_x == null)
			return;
		PDFVPage pg = pageAt(fx, fy);
		if (pg == null)
			pg = m_pages[m_cur];
		float px = (m_x + fx - pg.m_x) / m_scale;
		float py = (m_y + fy - pg.m_y) / m_scale;
		m_scale = scale;
		relayout();
		scrollTo(pg.m_x + Math.round(px * m_scale) - fx, pg.m_y + Math.round(py * m_scale) - fy);
	}

	/**
	 * Codes 1 and 2 stop dragging sideways and up-down, 4 stops flings, 5 stops pinch zoom;
	 * 0 lifts every lock.
	 */
	public void vSetLock(int lock) {
		m_locks = lock == 0 ? 0 : m_locks | (1 << lock);
	}

	/**
	 * In selection mode a drag draws the selection rectangle, lifting ends it; with the mode
	 * off, touches scroll, fling, zoom and report taps and presses.
	 */
	public void vSetSelStatus(boolean on) {
		m_sel_mode = on;
		m_sel = null;
		if (m_listener != null)
			m_listener.OnPDFInvalidate(false);
	}

	public void vClearSel() {
		m_sel = null;
		if (m_listener != null)
			m_listener.OnPDFInvalidate(false);
	}

	/**
	 * The text inside the selection rectangle, on the page where it starts; null when nothing
	 * is selected.
	 */
	public String vGetSel() {
		if (m_sel == null || m_cells_x == null)
			return null;
		PDFVPage pg = pageAt(m_sel[0], m_sel[1]);
		if (pg == null)
			return null;
		Page page = m_doc.GetPage(pg.m_pageno);
		String text = page.ObjsGetStringIn((Math.min(m_sel[0], m_sel[2]) + m_x - pg.m_x) / m_scale,
				(Math.min(m_sel[1], m_sel[3]) + m_y - pg.m_y) / m_scale,
				(Math.max(m_sel[0], m_sel[2]) + m_x - pg.m_x) / m_scale,
				(Math.max(m_sel[1], m_sel[3]) + m_y - pg.m_y) / m_scale);
		page.Close();
		return text;
	}

	public void vFindStart(String key, boolean matchCase, boolean whole) {
		m_find_key = key;
		m_find_case = matchCase;
		m_find_whole = whole;
		m_find_page = m_cur;
		m_find_index = -1;
	}

	/**
	 * Goes to the next match (dir 1) or the previous one (dir -1), turning to its page, and
	 * tells OnPDFFound whether there was one.
	 */
	public void vFind(int dir) {
		if (m_pages == null || m_find_key == null || m_find_key.isEmpty()) {
			m_listener.OnPDFFound(false);
			return;
		}
		int step = dir < 0 ? -1 : 1;
		int pageno = m_find_page;
		int index = m_find_index < 0 ? (step > 0 ? 0 : Integer.MAX_VALUE) : m_find_index + step;
		while (pageno >= 0 && pageno < m_pages.length) {
			Page page = m_doc.GetPage(pageno);
			int count = page.FindOpen(m_find_key, m_find_case, m_find_whole).GetCount();
			page.Close();
			if (index == Integer.MAX_VALUE)
				index = count - 1;
			if (index >= 0 && index < count) {
				m_find_page = pageno;
				m_find_index = index;
				if (m_pages[pageno].m_cell != m_pages[m_cur].m_cell)
					vGotoPage(pageno);
				m_listener.OnPDFFound(true);
				return;
			}
			pageno += step;
			index = step > 0 ? 0 : Integer.MAX_VALUE;
		}
		m_listener.OnPDFFound(false);
	}

	public boolean vTouchEvent(MotionEvent e) {
		if (m_cells_x == null)
			return false;
		if (m_sel_mode)
			return selTouch(e);
		if (!locked(LOCK_ZOOM))
			m_scaler.onTouchEvent(e);
		m_gesture.onTouchEvent(e);
		// a drag that ends at the smallest scale settles on the spread at the centre
		if (e.getActionMasked() == MotionEvent.ACTION_UP && m_scroller.isFinished() && atMinScale()) {
			m_scroller.startScroll(m_x, m_y, Math.min(m_cells_x[m_pages[m_cur].m_cell], m_doc_w - m_w) - m_x, 0);
			m_listener.OnPDFInvalidate(false);
		}
		return true;
	}

	public void vComputeScroll() {
		if (m_cells_x != null && m_scroller.computeScrollOffset())
			scrollTo(m_scroller.getCurrX(), m_scroller.getCurrY());
	}

	/**
	 * Draws the pages in the window, each followed by OnPDFPageDisplayed, then the selection.
	 * A page is rendered when it comes into view or the scale has changed (during a pinch the
	 * last rendering is stretched); pages out of view are dropped.
	 */
	public void vDraw(Canvas canvas) {
		if (m_cells_x == null)
			return;
		if (m_back != 0)
			canvas.drawColor(m_back);
		for (PDFVPage pg : m_pages) {
			int x = pg.m_x - m_x;
			int y = pg.m_y - m_y;
			if (x >= m_w || y >= m_h || x + pg.m_w <= 0 || y + pg.m_h <= 0) {
				m_bmps[pg.m_pageno] = null;
				continue;
			}
			canvas.drawBitmap(bitmap(pg), null, new Rect(x, y, x + pg.m_w, y + pg.m_h), m_paint);
			m_listener.OnPDFPageDisplayed(canvas, pg);
		}
		if (m_sel_mode && m_sel != null) {
			Paint paint = new Paint();
			paint.setARGB(64, 0, 0, 255);
			canvas.drawRect(Math.min(m_sel[0], m_sel[2]), Math.min(m_sel[1], m_sel[3]),
					Math.max(m_sel[0], m_sel[2]), Math.max(m_sel[1], m_sel[3]), paint);
			m_listener.OnPDFSelecting(canvas, new int[] {m_sel[0], m_sel[1], m_sel[0], m_sel[1]},
					new int[] {m_sel[2], m_sel[3], m_sel[2], m_sel[3]});
		}
	}

	/**
	 * Groups the pages in spreads, finds the smallest scale and places each page: spreads side
	 * by side, each at least the window's size, its pages centred in it.
	 */
	void relayout() {
		if (m_doc == null)
			return;
		int n = m_doc.GetPageCount();
		if (m_pages == null || m_pages.length != n) {
			m_pages = new PDFVPage[n];
			for (int i = 0; i < n; i++)
				m_pages[i] = new PDFVPage(i);
			m_bmps = new Bitmap[n];
			m_bmp_scales = new float[n];
		}
		int cells = 0;
		for (int p = 0; p < n; cells++) {
			boolean two = (m_pairs == null || cells >= m_pairs.length || m_pairs[cells]) && p + 1 < n;
			m_pages[p++].m_cell = cells;
			if (two)
				m_pages[p++].m_cell = cells;
		}
		if (n == 0 || m_w <= 0 || m_h <= 0) {
			m_cells_x = null;
			return;
		}
		float[] cw = new float[cells];
		float[] ch = new float[cells];
		for (PDFVPage pg : m_pages) {
			cw[pg.m_cell] += m_doc.GetPageWidth(pg.m_pageno);
			ch[pg.m_cell] = Math.max(ch[pg.m_cell], m_doc.GetPageHeight(pg.m_pageno));
		}
		float min = Float.MAX_VALUE;
		for (int c = 0; c < cells; c++)
			min = Math.min(min, m_fill_width ? m_w / cw[c] : Math.min(m_w / cw[c], m_h / ch[c]));
		m_min_scale = min;
		m_scale = Math.max(min, Math.min(m_scale, min * MAX_ZOOM));

		m_cells_x = new int[cells];
		int[] cellw = new int[cells];
		int x = 0;
		m_doc_h = m_h;
		for (int c = 0; c < cells; c++) {
			m_cells_x[c] = x;
			cellw[c] = Math.max(m_w, Math.round(cw[c] * m_scale));
			x += cellw[c] + m_gap;
			m_doc_h = Math.max(m_doc_h, Math.round(ch[c] * m_scale));
		}
		m_doc_w = x - m_gap;
		float[] left = new float[cells];
		for (PDFVPage pg : m_pages) {
			int c = pg.m_cell;
			pg.m_w = Math.round(m_doc.GetPageWidth(pg.m_pageno) * m_scale);
			pg.m_h = Math.round(m_doc.GetPageHeight(pg.m_pageno) * m_scale);
			pg.m_x = m_cells_x[c] + Math.round((cellw[c] - cw[c] * m_scale) / 2 + left[c] * m_scale);
			pg.m_y = (m_doc_h - pg.m_h) / 2;
			left[c] += m_doc.GetPageWidth(pg.m_pageno);
		}
	}

	private Bitmap bitmap(PDFVPage pg) {
		int i = pg.m_pageno;
		if (m_bmps[i] != null && (m_zooming || m_bmp_scales[i] == m_scale))
			return m_bmps[i];
		float pixels = (float) pg.m_w * pg.m_h;
		float rs = pixels > MAX_PIXELS ? m_scale * (float) Math.sqrt(MAX_PIXELS / pixels) : m_scale;
		int bw = Math.max(1, Math.round(m_doc.GetPageWidth(i) * rs));
		int bh = Math.max(1, Math.round(m_doc.GetPageHeight(i) * rs));
		Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		Page page = m_doc.GetPage(i);
		Matrix mat = new Matrix(rs, -rs, 0, bh);
		page.RenderToBmp(bmp, mat);
		mat.Destroy();
		page.Close();
		m_bmps[i] = bmp;
		m_bmp_scales[i] = m_scale;
		return bmp;
	}

	private boolean selTouch(MotionEvent e) {
		int x = Math.round(e.getX());
		int y = Math.round(e.getY());
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			m_sel = new int[] {x, y, x, y};
		else if (m_sel == null)
			return true;
		m_sel[2] = x;
		m_sel[3] = y;
		m_listener.OnPDFInvalidate(false);
		if (action == MotionEvent.ACTION_UP)
			m_listener.OnPDFSelectEnd();
		return true;
	}

	/**
	 * Moves the window to (x, y) in the layout, kept inside it; the page of the spread now at
	 * the window's centre becomes the current page.
	 */
	private void scrollTo(int x, int y) {
		m_x = Math.max(0, Math.min(m_doc_w - m_w, x));
		m_y = Math.max(0, Math.min(m_doc_h - m_h, y));
		int cell = 0;
		while (cell + 1 < m_cells_x.length && m_cells_x[cell + 1] <= m_x + m_w / 2)
			cell++;
		int page = 0;
		while (m_pages[page].m_cell != cell)
			page++;
		if (page != m_cur) {
			m_cur = page;
			m_listener.OnPDFPageChanged(page);
		}
		m_listener.OnPDFInvalidate(false);
	}

	private PDFVPage pageAt(int wx, int wy) {
		for (PDFVPage pg : m_pages) {
			int x = wx + m_x - pg.m_x;
			int y = wy + m_y - pg.m_y;
			if (x >= 0 && y >= 0 && x < pg.m_w && y < pg.m_h)
				return pg;
		}
		return null;
	}

	private boolean atMinScale() {
		return m_scale <= m_min_scale * 1.001f;
	}

	private boolean locked(int code) {
		return (m_locks & (1 << code)) != 0;
	}
}
