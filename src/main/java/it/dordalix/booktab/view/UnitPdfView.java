/*
 * Wraps a Radaee PDFView inside an Android View so a PDF Document can be shown, paged, searched
 * and text-selected. The Document must come from openFile or setDoc before init runs. init builds
 * a PDFViewBooktab with a side-by-side or single-page layout, opens it on the Document and sizes
 * it to the view. Drawing, touch and scroll calls go to the PDFView. The PDFView calls back
 * through the PDFViewListener methods, which pass long presses, page changes, page drawing and
 * selection on to the UnitCommonViewListener. A page jump asked for before the view has a size
 * waits in m_goto_pageno until onSizeChanged, and doPDFClose releases both objects.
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
import com.radaee.pdf.Global;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewBooktab;

import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.util.BasePageUtil;

import java.io.File;

public class UnitPdfView extends View implements PDFView.PDFViewListener, UnitCommonView {

	/**
	 * Null until init and again after doPDFClose; the draw, touch, scroll, resize and goto methods
	 * return early while it is null.
	 */
	private PDFView m_view = null;
    private Document m_doc = null;
    /**
     * Pending page and scale that onSizeChanged applies and then resets to -1; a negative value
     * means nothing is pending.
     */
    private int m_goto_pageno = -1;
    private float m_scale = -1.0f;
    private boolean mSideBySide = false;
    
    private UnitCommonViewListener mListener;
    
    /**
     * Selection modes that PDFSetSelect switches between.
     */
    final static int STA_NORMAL = 0;
    final static int STA_SELECT = 1;
    
    private int m_status = STA_NORMAL;
	private boolean m_scrolllocked = false;
	/**
	 * Set only while the listener draws over a page in OnPDFPageDisplayed, so onTouchEvent refuses
	 * touches that arrive then.
	 */
	private boolean m_touch_lock = false;
	
	
	public UnitPdfView(Context context) {
		super(context);
	}

	public UnitPdfView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	@Override
	public void openFile(File file) {
		// Opens the file with a null password and a cache file under Global.tmp_path; the result
		// of Open is not read here, and isReady tells whether the document ended up opened.
		m_doc = new Document();
		m_doc.SetCache(Global.tmp_path + "/temp.dat");
		m_doc.Open(file.getAbsolutePath(), null);
	}
	
	public void setDoc(Document doc) {
		m_doc = doc;	
	}
	
	public void init(UnitCommonViewListener list, 
			UnitCommonListener unitListener,
			boolean sidebyside, 
			boolean fitwidth, 
			boolean forceScaleWidth, 
			boolean sidebysideFirstonly,
			int pageno,
			BasePageUtil pageUtil) {
		this.mListener = list; 
		this.mSideBySide = sidebyside;
		// These are 0 if the view has not been laid out yet; if the PDFView window is then empty,
		// gotoPDFPage stores the page for onSizeChanged instead of jumping.
		int W = getWidth();
		int H = getHeight();
		PDFViewBooktab v = new PDFViewBooktab(getContext());
		if( sidebyside ){
			if( sidebysideFirstonly )
				v.vSetLayoutPara(null, new boolean[]{false}, false);
			else
				v.vSetLayoutPara(null, null, false);			
		}
		else {
			// Forced width fill applies only in single-page layout and only when both flags are
			// set.
			if( fitwidth && forceScaleWidth )
				v.vSetForceWidthFill(true);
			// One false flag per page, so m_doc must already be set; a 3-page document passes
			// {false, false, false}.
			boolean b[] = new boolean[ m_doc.GetPageCount() ];
			for(int i=0;i<b.length;i++)
				b[i] = false;
			v.vSetLayoutPara(null, b, false);
		}
		m_view = v;
		m_view.vOpen(m_doc, 0, 0, this);
		m_view.vResize(W, H);
		gotoPDFPage(pageno);
	}
	
	public boolean isReady() {
		if( m_doc == null )
			return false;
		return m_doc.IsOpened();
	}
	
	/**
	 * Each of these getters needs m_doc set and returns -1 when the document is not opened.
	 */
	public float GetPageWidth(int page) {
		if (m_doc.IsOpened()) {
			return m_doc.GetPageWidth(page);			
		}
		return -1f;
	}
	
	public float GetPageHeight(int page) {
		if (m_doc.IsOpened()) {
			return m_doc.GetPageHeight(page);						
		}
		return -1f;
	}
	
	public int GetPageCount() {
		if (m_doc.IsOpened()) {
			return m_doc.GetPageCount();
		}
		return -1;
	}
	
	public void lockZoom() {
		m_view.vSetLock(5);
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before init there is no PDFView to resize, and pending values stay queued.
        if( m_view == null ) return;
        m_view.vResize(w, h);
        // The page is applied first, then the scale; each is cleared after use so a later resize
        // does not repeat it.
        if( m_goto_pageno >= 0 ){
        	m_view.vGotoPage(m_goto_pageno);
        	m_goto_pageno = -1;
        }
        if( m_scale >= 0 ){
        	m_view.vSetScale(m_scale, 0, 0);
        	m_scale = -1;
        }
    }
	
	@Override
	public void resetScaleScroll() {
		// Zooms out to the smallest scale the PDFView allows, anchored at 0,0.
		m_view.vSetScale(m_view.vGetMinScale(), 0, 0);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent evt)
    {
        if( m_view == null ) return false;
        if( m_touch_lock ) return false;
        return m_view.vTouchEvent(evt);
    }
	
	@Override
	public void computeScroll() {
		if( m_view == null ) return;
		m_view.vComputeScroll();
	}
	
	@Override
    protected void onDraw(Canvas canvas)
    {
        if( m_view == null ) return;
        m_view.vDraw(canvas);
    }

	public void PDFClearSelect() {
		m_view.vClearSel();
	}
	
	@Override
	public void PDFSetSelect() {
		// Each call flips between normal and select mode and sets the PDFView's selection status
		// to match.
		if (m_status == STA_SELECT) {
			m_status = STA_NORMAL;
			m_view.vSetSelStatus(false);
		} else {
			m_status = STA_SELECT;
			m_view.vSetSelStatus(true);
		}
	}
	
	@Override
	public void doPDFClose() {
		// The view is closed before the document it renders; nulling both makes a second call do
		// nothing.
		if (m_view != null)	{
			m_view.vClose();
			m_view = null;
		}		
		if (m_doc != null) {
			m_doc.Close();
			m_doc = null;
		}
	}
	
	public void gotoPDFPage(int pageno)
	{
		if( m_view == null ) return;
        // Jumps at once only when the PDFView window has a non-zero size; otherwise the page waits
        // for onSizeChanged, and only the latest such request is kept.
        if( m_view.vGetWinH() > 0 && m_view.vGetWinW() > 0){
            m_view.vGotoPage(pageno);
            invalidate();
        }else{
        	m_goto_pageno = pageno;
        }
	}
	
	public void PDFFindStart(String key, boolean bMatchCase, boolean bWholeWord){
		m_view.vFindStart(key, bMatchCase, bWholeWord);
	}
	
	public void PDFFind(int dir){
		m_view.vFind(dir);
	}
	
	/**
	 * Called after a search step; a miss shows a short toast, and a hit does nothing here.
	 */
	public void OnPDFFound(boolean bFound){
		if( !bFound)
			Toast.makeText(getContext(), "no more found", Toast.LENGTH_SHORT).show();
	}	
	
	/**
	 * Returning false reports the tap as not handled here.
	 */
	public boolean OnPDFSingleTapped(float x, float y){
		return false;
	}
	
	public boolean OnPDFDoubleTapped(float x, float y){
		return false;
	}
	
	public void OnPDFLongPressed(float x, float y){
		if (mListener != null) {
			mListener.OnLongPress();
		}
	}
	
	public void OnPDFShowPressed(float x, float y){
		
	}
	
	public void OnPDFZoomStart(){
		
	}
	
	public void OnPDFZoomEnd(){
		
	}
	
	public void OnPDFInvalidate(boolean bClear){
		// postInvalidate lets the redraw be requested from a thread other than the UI thread;
		// bClear is not used.
		postInvalidate();
	}
	
	public void OnPDFPageChanged(int pageno){
		if (mListener != null) {
			mListener.OnPageChanged(pageno);
		}
	}

	@Override
	public void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage) {
		// The PDFView scroll offsets, the page position and the current scale are read before the
		// listener call and passed to it unchanged with the page number.
		int sx = m_view.vGetX();
		int sy = m_view.vGetY();
		int dx = vpage.GetX();
		int dy = vpage.GetY();
		float scale = m_view.vGetScale();

		if (mListener != null) {
			// Touch is blocked for the length of the listener call; any exception it throws is
			// swallowed, and the finally block always lifts the lock.
			m_touch_lock = true;
			
			int pageno = vpage.GetPageNo();
			try {
				mListener.OnPageDisplayed(canvas, pageno, sx, sy, dx, dy, scale);				
			} catch (Exception e) {
			} finally {
				m_touch_lock = false;
			}
						
		}
	}

	
	@Override
	public void OnPDFSelectEnd() {
		if (mListener != null) {
			mListener.OnSelectEnd(m_view.vGetSel());			
		}
	}
	
	@Override
	public void OnPDFSelecting(Canvas canvas, int[] beg, int[] end) {
		Paint paint = new Paint();
        paint.setARGB(128, 0, 0, 128);
        // beg and end each hold two x,y points. With beg {10,20,50,30} and end {60,40,90,50}, 40 >
        // 30, so markers go at (10,20) and (90,50); otherwise end's first point and beg's second
        // are used.
        if( end[1] > beg[3] ){
	        canvas.drawCircle(beg[0], beg[1], 5, paint);
	        canvas.drawCircle(end[2], end[3], 5, paint);
        }else{
	        canvas.drawCircle(end[0], end[1], 5, paint);
	        canvas.drawCircle(beg[2], beg[3], 5, paint);
        }
        
        if (mListener != null) {
        	mListener.OnSelecting();
        }
	}

	@Override
	public void setVolume(VolumeBase vol) {
	}

	@Override
	public float getMinScale() {
		return m_view.vGetMinScale();
	}

	@Override
	public void setScrollLocked(boolean b) {
		m_scrolllocked = b;
		if (b) {
			// Locking applies four lock codes in turn and unlocking sets code 0; m_scrolllocked
			// only records the last request.
			m_view.vSetLock(1);
			m_view.vSetLock(2);
			m_view.vSetLock(4);
			m_view.vSetLock(5);
		} else {
			m_view.vSetLock(0);
		}
	}

	public boolean isScrollLocked() {
		return m_scrolllocked;
	}

	public boolean isSideBySide() {
		return mSideBySide;
	}
	
}
