/*
 * Places its children left to right in rows, wrapping to a new row when the next child would pass
 * the measured width. Layout first scans the visible children for the tallest one and uses that
 * height for every row and every child frame. It then walks them again in order, placing each
 * after the previous one plus the margin from setMarginOut. There is no vertical gap between rows.
 */
package it.dordalix.booktab.playspan.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.dordalix.booktab.util.Log;

public class FillerLayout extends ViewGroup {

    /**
     * Row height shared by every child; it is never reset, so it only grows across layout passes.
     */
    private int mChildSide = 0;
    /**
     * Horizontal gap in pixels added after each placed child.
     */
    private int mMarginOut = 0;

    public FillerLayout(Context ctx) {
        super(ctx);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutRows();
    }

    public void setMarginOut(int marginPx) {
        mMarginOut = marginPx;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            measureChild(child, MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST),
                    heightMeasureSpec);
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    private void layoutRows() {
        final int count = getChildCount();
        final int myWidth = getMeasuredWidth();

        // Se prendo la width e mi restituisce zero vuol dire che in realtà ha
        // intenzione di espandere quindi non va bene.
        if (myWidth == 0) {
            // A zero width leaves nothing to wrap against, so layout refuses to run.
            throw new RuntimeException("Ho bisogno di una dimensione fissa");
        }

        Log.d("FillerLayout", "myWidth: " + myWidth);

        // Determine the row height (tallest visible child)
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child != null && child.getVisibility() != GONE) {
                final int childMeasuredH = child.getMeasuredHeight();
                final int childH = child.getHeight();
                final LayoutParams lp = child.getLayoutParams();
                // Prefers a positive layout-param height, then the measured height, then the
                // current height.
                final int childH_Layout = (lp.height > 0) ? lp.height : (childMeasuredH > 0 ? childMeasuredH
                        : childH);
                if (childH_Layout > mChildSide) {
                    mChildSide = childH_Layout;
                }
            }
        }

        Log.d("FillerLayout", "mChildSide: " + mChildSide);

        int curW = 0;
        int curH = 0;
        // Create one row per visual row.
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Bail if gone.
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }

            final int childMeasuredW = child.getMeasuredWidth();
            final int childMeasuredH = child.getMeasuredHeight();
            final int childW = child.getWidth();
            final int childH = child.getHeight();
            final LayoutParams lp = child.getLayoutParams();
            final int childW_Layout = (lp.width > 0) ? lp.width : (childMeasuredW > 0 ? childMeasuredW : childW);
            final int childH_Layout = (lp.height > 0) ? lp.height : (childMeasuredH > 0 ? childMeasuredH : childH);

            // Children whose resolved width or height is not positive are skipped.
            if (childH_Layout > 0 && childW_Layout > 0) {
                // Margins are not part of this check. E.g. width 300, margin 10, children 100
                // wide: x = 0, 110, 220; the fourth would end at 430, so it wraps. A child wider
                // than the layout wraps even at curW 0, leaving an empty row above it.
                if (curW + childW_Layout > myWidth) {
                    // Too far to fit on this row, move to next row
                    curW = 0;
                    curH += mChildSide;

                }
                // Height is the shared row height, not the child's own, so shorter children are
                // stretched.
                setChildFrame(child, curW, curH, childW_Layout, mChildSide);
                curW += (childW_Layout + mMarginOut);
            }
        }
    }

    private void setChildFrame(View child, int left, int top, int width, int height) {
        Log.d("FillerLayout", "Aggiungo child: " + left + " , " + top + " , " + width + " , " + height);
        child.layout(left, top, left + width, top + height);
    }

}
