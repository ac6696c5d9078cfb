package it.dordalix.booktab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid that, once expanded, is as tall as all its rows instead of scrolling by itself, so it can sit
 * inside a scrolling container beside other views.
 */
public class ExpandableHeightGridView extends GridView {

    /**
     * A new grid scrolls by itself until setExpanded(true) is called.
     */
    private boolean mExpanded = false;

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No new layout is requested here. The change takes effect at the next measure pass.
     */
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mExpanded) {
            // The largest height a spec can carry, so every row is measured and the grid takes
            // their full height.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            // When not expanded, the parent's spec is used and the grid scrolls inside its own
            // height.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
