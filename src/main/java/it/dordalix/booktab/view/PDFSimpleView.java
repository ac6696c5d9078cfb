/*
 * Shows one PDF page without interaction. init opens the document at a given size, applies lock
 * code 5 and jumps to the page. Draw, scroll and resize calls are forwarded to the inner view. Of
 * the listener callbacks, only OnPDFInvalidate does anything, by scheduling a redraw; the others
 * are empty or return false. With no onTouchEvent override, touches get default View handling.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewBooktab;

public class PDFSimpleView extends View implements PDFView.PDFViewListener {
	
	private PDFView m_view = null;
	private Document m_doc = null;

	public PDFSimpleView(Context context) {
		super(context);
	}
	
	public PDFSimpleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Size is passed in, not read from the view, so the page jump works before layout; the same
	 * all-false array is given for both layout arrays.
	 */
	public void init(Document doc, int pageno, int w, int h) {
		m_doc = doc;
		m_view = new PDFViewBooktab(getContext());
		boolean[] unused = null;
		unused = new boolean[m_doc.GetPageCount()];
		for(int i = 0; i < unused.length; i++) {
			unused[i] = false;
		}
		((PDFViewBooktab) m_view).vSetLayoutPara(unused, unused, false);
		m_view.vOpen(m_doc, 0, 0, this);
		m_view.vResize(w, h);
		m_view.vSetLock(5);
		m_view.vGotoPage(pageno);
	}
	
	/**
	 * Requires init, since m_view is used without a null check.
	 */
	public void vGotoPage(int pageno) {
		m_view.vGotoPage(pageno);
		this.invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		if (m_view == null)
			return;
		// Later size changes resize the inner view but do not jump to a page again.
		m_view.vResize(w, h);
	}
	
	@Override
	public void computeScroll() {
		if( m_view == null )
			return;
		m_view.vComputeScroll();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if( m_view == null )
			return;
		m_view.vDraw(canvas);
	}

	@Override
	public void OnPDFInvalidate(boolean erase) {
		// The only callback that acts: it schedules a redraw.
		postInvalidate();
	}

	@Override
	public void OnPDFFound(boolean found) {
		
	}

	@Override
	public void OnPDFLongPressed(float x, float y) {
		
	}

	@Override
	public void OnPDFPageChanged(int pageno) {
	}

	@Override
	public void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage) {
		
	}

	@Override
	public void OnPDFZoomEnd() {
		
	}
	@Override
	public void OnPDFZoomStart() {
		
		
	}

	@Override
	public boolean OnPDFDoubleTapped(float x, float y) {
		return false;
	}

	@Override
	public void OnPDFSelectEnd() {
		
	}

	@Override
	public void OnPDFSelecting(Canvas canvas, int[] box1, int[] box2) {
		
	}

	@Override
	public void OnPDFShowPressed(float x, float y) {
		
	}

	@Override
	public boolean OnPDFSingleTapped(float x, float y) {
		return false;
	}
}
