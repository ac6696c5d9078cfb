/*
 * A horizontal scroll view whose own touch handling always returns false, so it never scrolls from
 * touches it receives directly; setStopped(true) also stops it intercepting child touches, which
 * then reach the children whole.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HScroll extends HorizontalScrollView {

    private boolean mStopped = false;

    public HScroll(Context context) {
        super(context);
    }

    public HScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mStopped)
            return false;

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void setStopped(boolean stopped) {
        mStopped = stopped;
    }

    public boolean isStopped() {
        return mStopped;
    }

}
