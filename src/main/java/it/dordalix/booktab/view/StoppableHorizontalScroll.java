package it.dordalix.booktab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 *
 * ScrollView with the property of being stoppable via program.
 *
 */
public class StoppableHorizontalScroll extends HorizontalScrollView {

    /**
     * While true, touches are neither intercepted nor consumed, so the view cannot be dragged by
     * the user; programmatic scrolling is not blocked.
     */
    private boolean mStopped = false;

    public StoppableHorizontalScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public StoppableHorizontalScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoppableHorizontalScroll(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mStopped) {
            return false;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets child views receive the gesture instead of the scroll view stealing
        // it.
        if (mStopped) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Stops the scrolling
     * @param stopped whether or not we want the view to be locked
     */
    public void setStopped(boolean stopped) {
        mStopped = stopped;
    }

    public boolean isStopped() {
        return mStopped;
    }
}
