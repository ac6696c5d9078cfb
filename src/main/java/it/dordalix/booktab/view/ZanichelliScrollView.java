/*
 * A ScrollView that setStopped can freeze and that reports scrolling to a ScrollViewListener.
 * Every scroll position change is forwarded to it. When the finger lifts, it also gets the last
 * clear drag direction and the vertical distance covered since the finger went down.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import it.dordalix.booktab.util.Log;

public class ZanichelliScrollView extends ScrollView {

	private boolean mStopped = false;
	private ScrollViewListener mScrollViewListener = null;
	private int direction = 0;
	
	public ZanichelliScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ZanichelliScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ZanichelliScrollView(Context context) {
		super(context);
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mStopped?false:super.onInterceptTouchEvent(ev);
    }
	
	/**
	 * starty is the Y at ACTION_DOWN and my the latest Y seen; both change only when the
	 * ScrollView itself handled the event.
	 */
	private float starty;
	private float my = 0;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
		if (mStopped) {
			return false;
		}
		
		if (super.onTouchEvent(ev)) {
			
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					my = ev.getY();
					starty = my;
					break;
					
				case MotionEvent.ACTION_MOVE: 
				
					float curY = ev.getY();
					
					// Steps under 10 pixels leave the direction unchanged but still move my. With
					// the finger down at 100, a move to 105 is ignored, a move to 130 gives
					// direction 0 (finger moving down), and a later move to 90 gives 1.
					if (Math.abs(curY - my) < 10) {
						Log.d("BOOKTAB", " ignoro movimento: my " + my + " curY = " + curY);
					} else if (my < curY) {
						direction = 0;
					} else {
						direction = 1;
					}
					
					my = curY;		

					break;
					
				case MotionEvent.ACTION_UP:
					
					if (mScrollViewListener != null) {
						// The distance runs from the down Y to the last move Y, not the up event's
						// Y; direction keeps its earlier value, starting at 0, if no move passed
						// the threshold.
						mScrollViewListener.onScrollComplete(this, direction, Math.abs(starty - my));
					}
			}
			
			return true;
		} else {
			return false;
		}
	}
		
		
    
	
	public void setStopped(boolean stopped) {
		mStopped = stopped;
	}
	
	public boolean isStopped() {
		return mStopped;
	}
	
	public void setScrollViewListener(ScrollViewListener l) {
		mScrollViewListener = l;
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
	
}
