package it.dordalix.booktab.playspan.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows layout of it.dordalix.booktab.view.FlowLayout, with its own LayoutParams so a caller can
 * ask for a gap beside each child: the horizontal margins of the children become the gap between
 * them in a row.
 */
public class FlowLayout extends it.dordalix.booktab.view.FlowLayout {

    private int mGap = 0;

    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (params instanceof LayoutParams) {
            LayoutParams lp = (LayoutParams) params;
            int gap = lp.leftMargin + lp.rightMargin;
            if (gap > mGap) {
                mGap = gap;
                setMarginOut(gap);
            }
        }
        super.addView(child, index, params);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
