/*
 * Hosts a Radaee PDFViewBooktab. init configures its layout from the flags, opens the document,
 * sizes it and jumps to the start page. Touch, scroll and draw calls are forwarded to it. It calls
 * back through PDFViewListener, and those calls are relayed to a PDFReaderListener. A page jump
 * asked for before the inner view has a size is stored and applied in onSizeChanged. Methods
 * without a null check use m_view directly, so they need init first and must not run after
 * doPDFClose.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewBooktab;

public class PDFReader extends View implements PDFView.PDFViewListener {

	private PDFView m_view = null;
	private Document m_doc = null;
	/**
	 * Pending page jump, -1 for none; set by gotoPDFPage while the inner view has no size, applied
	 * and reset in onSizeChanged.
	 */
	private int m_goto_pageno = -1;
	/**
	 * Pending scale with the same -1 convention, consumed in onSizeChanged.
	 */
	private float m_scale = -1;
	private boolean mSideBySide = false;
	public interface PDFReaderListener {
		void OnPageChanged(int pageno);
		void OnPageDisplayed(Canvas canvas, int pageno, int winx, int winy, int winw, int winh, float scale);
		void OnLongPress();
		void OnSelectEnd(String text);
		void OnSelecting();
	}

	/**
	 * Selection states, toggled together with the view's selection mode by PDFSetSelect.
	 */
	static final int STA_NORMAL = 0;
	static final int STA_SELECT = 1;
	private int m_status = STA_NORMAL;
	private PDFReaderListener mListener;
	
	private boolean m_scrolllocked = false;

	/**
	 * private display lock
	 * should be set to true when rendering a page in listener
	 * should be set to false after rendering finished
	 */
	private boolean m_touch_lock = false;


	/**
	 * w and h may still be 0 if layout has not happened; gotoPDFPage then defers the jump. Width
	 * fill is forced only when forceWidth and pageFit are both set.
	 */
	public void init(Document doc, PDFReaderListener listener,  boolean sideBySide, boolean forceWidth, 
			boolean pageFit, boolean continuousReading, int startingPage) {
		m_doc = doc;
		mListener = listener;
		mSideBySide = sideBySide;
		int w = this.getWidth();
		int h = this.getHeight();
		m_view = new PDFViewBooktab(getContext());

		if(mSideBySide) {
			if(continuousReading) {
				((PDFViewBooktab) m_view).vSetLayoutPara(null, new boolean[]{false}, false);
			} else
				((PDFViewBooktab) m_view).vSetLayoutPara(null, null, false);
		} else {
			if(forceWidth && pageFit) {
				((PDFViewBooktab) m_view).vSetForceWidthFill(true);
			}
			// One false entry per page, e.g. 120 entries for a 120-page document.
			boolean[] unused = new boolean[m_doc.GetPageCount()];
			for(int i = 0; i < unused.length; i++) {
				unused[i] = false;
			}
			((PDFViewBooktab) m_view).vSetLayoutPara(null, unused, false);
		}
		// Open, then resize, then jump: gotoPDFPage checks the window size that vResize sets.
		m_view.vOpen(m_doc, 0, 0, this);
		m_view.vResize(w, h);
		this.gotoPDFPage(startingPage);
	}

	public void lockZoom(){
		m_view.vSetLock(5);
	}

	public PDFReader(Context context) {
		super(context);
	}

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		if( m_view == null )
			return;
		// Resizes before applying the pending page and scale so they use the new size.
		m_view.vResize(w, h);
		if(m_goto_pageno >= 0)
		{
			m_view.vGotoPage(m_goto_pageno);
			m_goto_pageno = -1;
		}
		if(m_scale >= 0)
		{
			m_view.vSetScale(m_scale, 0, 0);
			m_scale = -1;
		}
	}
	
	public void resetScaleScroll() {
		m_view.vSetScale(m_view.vGetMinScale(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(m_view == null)
			return false;

		// Touches are refused while the listener paints over a page in OnPDFPageDisplayed.
		if (m_touch_lock)
			return false;
		return m_view.vTouchEvent(event);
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

	public void PDFClearSelect() {
		m_view.vClearSel();
	}

	/**
	 * Flips the local state and the view's selection mode in one step so they stay in step.
	 */
	public void PDFSetSelect() {
		if(m_status == STA_SELECT) {
			m_status = STA_NORMAL;
			m_view.vSetSelStatus(false);
		}
		else {
			m_status = STA_SELECT;
			m_view.vSetSelStatus(true);
		}
	}

	/**
	 * Nulling m_view makes the draw, touch, scroll and resize guards skip it afterwards.
	 */
	public void doPDFClose() {
		if( m_view != null )
		{
			m_view.vClose();
			m_view = null;
		}
		if( m_doc != null )
			m_doc = null;
	}

	public void gotoPDFPage(int pageno){
		if( m_view == null )
			return;
		// A zero window size means vResize has not happened yet, so the page is saved for
		// onSizeChanged.
		if(m_view.vGetWinH() > 0 && m_view.vGetWinW() > 0)
		{
			this.m_view.vGotoPage(pageno);
			invalidate();
		}
		else m_goto_pageno = pageno;
	}

	public void PDFFindStart(String str, boolean case_sensitive, boolean whole_word) {
		m_view.vFindStart(str, case_sensitive, whole_word);
	}

	public void PDFFind(int direction) {
		m_view.vFind(direction);
	}

	@Override
	public void OnPDFFound(boolean found) {
		if( !found )
			Toast.makeText(getContext(), "no more found", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnPDFInvalidate(boolean erase) {
		// postInvalidate can be called from any thread, unlike invalidate.
		postInvalidate();
	}

	@Override
	public void OnPDFLongPressed(float x, float y) {
		if( mListener != null )
		{
			mListener.OnLongPress();
		}
	}

	@Override
	public void OnPDFPageChanged(int pageno) {
		if( mListener != null )
			mListener.OnPageChanged(pageno);
	}

	@Override
	public void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage) {
		// Hands over the view's x/y, the page's GetX/GetY as winw/winh, and the current scale. The
		// touch lock is held during the call; the finally block clears it even when the listener
		// throws, and that exception is swallowed.
		int winx = m_view.vGetX();
		int winy = m_view.vGetY();
		int winw = vpage.GetX();
		int winh = vpage.GetY();
		float scale = m_view.vGetScale();
		if( mListener != null ) {
			m_touch_lock = true;
			try {
				mListener.OnPageDisplayed(canvas, vpage.GetPageNo(), winx, winy, winw, winh, scale);
			} catch(Exception e) {

			} finally {
				m_touch_lock = false;
			}
		}
	}

	@Override
	public boolean OnPDFSingleTapped(float x, float y) {
		return false;
	}

	@Override
	public void OnPDFShowPressed(float x, float y) {

	}

	@Override
	public boolean OnPDFDoubleTapped(float x, float y) {
		return false;
	}

	@Override
	public void OnPDFSelectEnd() {
		if(mListener != null)
			mListener.OnSelectEnd(m_view.vGetSel());
	}

	@Override
	public void OnPDFSelecting(Canvas canvas, int[] box1, int[] box2) {
		// Half-transparent blue dots mark the two ends of the selection.
		Paint paint = new Paint();
		paint.setARGB(128, 0, 0, 128);
		// Picks which box comes first by comparing box2[1] with box1[3], then marks the first
		// box's 0/1 corner and the other box's 2/3 corner.
		if(box2[1] > box1[3])
		{
			canvas.drawCircle(box1[0], box1[1], 5, paint);
			canvas.drawCircle(box2[2], box2[3], 5, paint);
		}
		else
		{
			canvas.drawCircle(box2[0], box2[1], 5, paint);
			canvas.drawCircle(box1[2], box1[3], 5, paint);
		}
		if(mListener != null)
			mListener.OnSelecting();
	}

	@Override
	public void OnPDFZoomStart() {

	}

	@Override
	public void OnPDFZoomEnd() {

	}

	public float getMinScale() {
		return m_view.vGetMinScale();
	}

	/**
	 * Locking applies codes 1, 2, 4 and 5 in that order; unlocking passes 0. The flag is kept
	 * because isScrollLocked does not query the view.
	 */
	public void setScrollLocked(boolean scrolllocked) {
		m_scrolllocked = scrolllocked;
		if(scrolllocked) {
			m_view.vSetLock(1);
			m_view.vSetLock(2);
			m_view.vSetLock(4);
			m_view.vSetLock(5);
		} else
			m_view.vSetLock(0);
	}

	public boolean isScrollLocked() {
		return m_scrolllocked;
	}

	public boolean isSideBySide() {
		return mSideBySide;
	}
}
