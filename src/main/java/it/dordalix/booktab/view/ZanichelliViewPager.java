/*
 * A ViewPager whose swiping mStopped turns off, and mStopped starts true. While it is set, both
 * touch methods return false, so the pager neither intercepts nor handles touches.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ZanichelliViewPager extends ViewPager {

	private boolean mStopped = true;
	
	public ZanichelliViewPager(Context context) {
		this(context, null);
	}

	public ZanichelliViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	
	@Override    
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	        return mStopped?false:super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mStopped?false:super.onTouchEvent(ev);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
        // The pager's own SavedState is unwrapped and only the parent's state inside it is
        // restored, so ViewPager's own restore of that state is skipped; any other state goes to
        // ViewPager unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());  
	}	
	
	public boolean isStopped() {
		return mStopped;
	}

	public void setStopped(boolean stopped) {
		
	}
}
