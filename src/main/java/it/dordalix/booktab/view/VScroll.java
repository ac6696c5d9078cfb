/*
 * A ScrollView whose touch handling two flags can switch off: with mStopped set it neither
 * intercepts nor handles touches. With mScrollMode clear it may still intercept but never handles
 * its own touch events, so finger scrolling needs scroll mode on and not stopped.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VScroll extends ScrollView {

	private boolean mStopped = false;
	private boolean mScrollMode = false;
	
	
	public VScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public VScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VScroll(Context context) {
		super(context);
	}

	@Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if (mScrollMode) {
    		return mStopped ? false : super.onTouchEvent(ev);
    	} else {
    		return false;
    	}
    }
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	return mStopped ? false : super.onInterceptTouchEvent(ev);
    }
	
	public void setStopped(boolean stopped) {
		mStopped = stopped;
	}
	
	public boolean isStopped() {
		return mStopped;
	}
	
	public void setScrollMode(boolean sm) {
		mScrollMode = sm;
	}
}
