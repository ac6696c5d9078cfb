/*
 * A rotatable, resizable view that strokes a square or an ellipse inside its bounds, with a
 * settable color, stroke width and solid or dashed line. The shape is drawn after ResizableView's
 * handles and is sized from the layout params, so it follows a resize drag.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ShapeView extends ResizableView {

    public static final int SQUARE = 0;
    public static final int CIRCLE = 1;

    public static final int SOLID = 0;
    public static final int DOTTED = 1;

    private float mStroke = 5;
    private int mColor = Color.BLACK;
    private int mShape = SQUARE;
    private int mStyle = SOLID;

    private Paint mPaint;
    private RectF mRect;

    public ShapeView(Context context) {
        this(context, null);
    }

    public ShapeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShapeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Turns on the rotate handles in the two left corners.
        setRotatable(true);

        mPaint = new Paint();
        mPaint.setColor(mColor);
        // Field initializers run right after the super call, so init reads a stroke width of 5
        // here.
        init();
        mRect = new RectF();
        // The oval bounds start 4 px in; right and bottom are set 10 px in at each draw.
        mRect.top = 4;
        mRect.left = 4;
    }

    /**
     * Re-applies the stroke style, join, cap and width. Color and dash effect are left as they
     * are.
     */
    public void init() {
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mStroke);
    }

    public void setShape(int shape) {
        this.mShape = shape;
    }

    public void setStyle(int style) {
        this.mStyle = style;
        // DOTTED sets a dash effect. Setting SOLID afterwards removes it.
        if (mStyle == DOTTED) {
            // Dashes 10 px long with 10 px gaps.
            mPaint.setPathEffect(new DashPathEffect(new float[] {10, 10}, 0));
        } else {
            mPaint.setPathEffect(null);
        }
    }

    public void setColor(int color) {
        mColor = color;
        mPaint.setColor(mColor);
    }

    public void setStroke(float stroke) {
        this.mStroke = stroke;
        mPaint.setStrokeWidth(mStroke);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

        final int width = layoutParams.width;
        final int height = layoutParams.height;

        // A shape value other than SQUARE or CIRCLE draws nothing beyond the handles. The square
        // is inset 10 px on every side, so 200 x 150 gives (10,10)..(190,140).
        switch (mShape) {
            case SQUARE:
                canvas.drawRect(10, 10, width-10, height-10, mPaint);
                break;

            case CIRCLE:
                mRect.right = width - 10;
                mRect.bottom = height - 10;
                canvas.drawOval(mRect, mPaint);
                break;
        }
    }
}
