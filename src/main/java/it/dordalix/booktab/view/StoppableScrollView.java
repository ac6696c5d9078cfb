/*
 * Vertical scroll view that can be frozen from code. While the stopped flag is set, both touch
 * interception and touch handling return false, so drags neither scroll it nor get taken from its
 * children. Clearing the flag restores normal ScrollView behaviour.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * @see StoppableHorizontalScroll
 */
public class StoppableScrollView extends ScrollView {

    private boolean mStopped = false;

    public StoppableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StoppableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoppableScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here leaves the gesture with the child views instead of the scroll view.
        if (mStopped) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mStopped) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    public void setStopped(boolean stopped) {
        this.mStopped = stopped;
    }

    public boolean isStopped() {
        return mStopped;
    }
}
