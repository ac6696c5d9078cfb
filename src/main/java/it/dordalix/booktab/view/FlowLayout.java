package it.dordalix.booktab.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.dordalix.booktab.util.Log;

/**
 * Places children left to right and wraps to a new row when the next child would cross the
 * measured width. Every row is as tall as the tallest visible child.
 */
public class FlowLayout extends ViewGroup {

    private int mChildSide = 0;
    private int mMarginOut = 0;

    public FlowLayout(Context context) {
        super(context);
      
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutRows();
    }

    public void setMarginOut(int margin)
    {
        mMarginOut = margin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        for (int i = 0; i < getChildCount(); i++) {


            final View child = getChildAt(i);

            // The raw width spec value is wrapped again as a new size, and the parent's specs are
            // reported as this view's own size (its height only when exact). The layout therefore
            // relies on being given an exact width.
            measureChild(
                child,
                MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST),
                heightMeasureSpec);

        }


        // Use the given specs as they are
        int width = widthMeasureSpec;
        int height = heightMeasureSpec;
        // Not given a height (the words and the sources of a QTI drag and drop), it is as tall as its rows
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
            height = rowsHeight(MeasureSpec.getSize(widthMeasureSpec));

        setMeasuredDimension(width, height);

    }

    /** The height of the rows that layoutRows makes in this width, from the children's measured sizes. */
    private int rowsHeight(int myWidth) {
        int x = 0, rows = 1, side = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE || child.getMeasuredWidth() <= 0 || child.getMeasuredHeight() <= 0)
                continue;
            side = Math.max(side, child.getMeasuredHeight());
            if (x + child.getMeasuredWidth() > myWidth) {
                x = 0;
                rows++;
            }
            x += child.getMeasuredWidth() + mMarginOut;
        }
        return rows * side;
    }

    private void layoutRows() {
        int childCount = getChildCount();
        final int myWidth = getMeasuredWidth();

        // A measured width of 0 is rejected with an exception, because wrapping could not happen.
        if (myWidth == 0)
        {
            throw new RuntimeException("Ho bisogno di una dimensione fissa");
        }
        else {
            Log.d("FillerLayout", "myWidth: " + myWidth);
        }

        // every row is as tall as the tallest child
        mChildSide = 0;
        for (int i = 0; i < childCount; i++) {

            final View child = getChildAt(i);

            if (child != null && child.getVisibility() != GONE) {

                int measureHeight = child.getMeasuredHeight();

                int height = child.getHeight();

                ViewGroup.LayoutParams params = child.getLayoutParams();

                if (params.height > 0)
                    height = params.height;
                else if (measureHeight > 0)
                    height = measureHeight;


                // mChildSide is reset on each pass, so the row height follows the current children.
                if (height > mChildSide)
                    mChildSide = height;
            }
        }


        int x = 0;
        int y = 0;

        for (int i = 0; i < childCount; i++) {

            final View child = getChildAt(i);

            if (child != null && child.getVisibility() != GONE) {

                int measureWidth = child.getMeasuredWidth();
                int measureHeight = child.getMeasuredHeight();

                int width = child.getWidth();
                int height = child.getHeight();


                ViewGroup.LayoutParams params = child.getLayoutParams();

                if (params.width > 0)
                    width = params.width;
                else if (measureWidth > 0)
                    width = measureWidth;


                if (params.height > 0)
                    height = params.height;
                else if (measureHeight > 0)
                    height = measureHeight;


                // Children without a usable size are skipped and take no space.
                if (height <= 0 || width <= 0)
                    continue;

                // A child wider than the whole row still starts a new row and is placed there
                // anyway. The first child of a row can therefore start at y = mChildSide with x =
                // 0.
                if (x + width > myWidth) {
                    x = 0;
                    y += mChildSide;
                }


                setChildFrame(child, x, y, width, mChildSide);

                // mMarginOut separates children within a row only. Rows have no gap between them.
                x += width + mMarginOut;
            }
        }
    }

    private void setChildFrame(View child, int left, int top, int width, int height) {
        child.layout(left, top, left + width, top + height);
    }

    /**
     * Layout params of the children; their margins are not read by the rows layout.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
