/*
 * Shows text that, while active, draws a border, a close handle in the top-right and a resize
 * triangle in the bottom-right. gestureHandler clears any drag on each down press and starts one
 * when the press lands in the lower-right 50 px corner. A press in the upper-right 50 px strip
 * instead asks the listener to remove the item. During a drag, move events set width and height
 * directly from the touch point. Each side is clamped to at least 40 px on its own, with no tie
 * between them.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.zanichelli.core.NoteItem;

public class ResizableTextView extends TextView implements Resizable {

    /**
     * Base unit for the handles: the close square and the resize triangle both span 3 units (30
     * px). The 50 px touch regions do not use it.
     */
    private static final int K_HANDLER_SIZE = 10;

    private static final int K_BR = 4;
    private static final int K_MIN_SIZE = 40;

    private Paint mPaint;
    private Paint mPaintBorder;
    private Paint mPaintWhite;

    private Path mTriangleBR;

    private Path mBorder;

    private Path mRectTR;
    private Path mRectOutTR;

    private boolean mActive;

    private OnResizableViewActionListener mActiveViewChangerListener;
    /**
     * This is cleared on every DOWN and set to K_BR when the DOWN hits the resize corner, so MOVE
     * events resize only while the field keeps that value.
     */
    private int mTouchedId = -1;

    public ResizableTextView(Context context) {
        this(context, null);
    }

    public ResizableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPainters();
    }

    @Override
    public void setOnChangeActiveViewListener(OnResizableViewActionListener mActiveViewChangerListener) {
        this.mActiveViewChangerListener = mActiveViewChangerListener;
    }

    private void initPainters() {
        mPaint = new Paint();
        mPaint.setColor(BooktabApplication.GRAY);

        mPaintBorder = new Paint();
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setStrokeJoin(Paint.Join.ROUND);
        mPaintBorder.setStrokeCap(Paint.Cap.ROUND);

        mPaintBorder.setStrokeWidth(2);
        mPaintBorder.setColor(BooktabApplication.GRAY);

        mPaintWhite = new Paint();
        mPaintWhite.setColor(Color.WHITE);

        mTriangleBR = new Path();
        mRectTR = new Path();
        mRectOutTR = new Path();

        mBorder = new Path();
    }


    @Override
    public void setActive(boolean active) {
        this.mActive = active;
    }

    public void toggle() {
        mActive = !mActive;
    }

    public boolean isActive() {
        return mActive;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The close handle, border and triangle are drawn over the text after the base class draws
        // it.
        if (mActive) {
            fixPaths();
            canvas.drawPath(mRectOutTR, mPaintWhite);
            canvas.drawPath(mRectTR, mPaintBorder);

            canvas.drawPath(mBorder, mPaintBorder);

            canvas.drawPath(mTriangleBR, mPaint);
        }
    }

    /**
     * Rebuilds the paths from the current size. For 200 x 100, the close square spans x 170..200
     * and y 0..30, with its cross 5 px inside it. The triangle is (200,100), (200,70), (170,100),
     * and the border traces the full outline.
     */
    private void fixPaths() {
        final int layoutWidth = getWidth();
        final int br1 = layoutWidth - 3 * K_HANDLER_SIZE;

        final int layoutHeight = getHeight();
        final int bb1 = layoutHeight - 3 * K_HANDLER_SIZE;

        // CLOSE
        mRectOutTR.reset();
        mRectOutTR.moveTo(layoutWidth, 0);
        mRectOutTR.lineTo(layoutWidth, 3*K_HANDLER_SIZE);
        mRectOutTR.lineTo(layoutWidth - 3 * K_HANDLER_SIZE, 3*K_HANDLER_SIZE);
        mRectOutTR.lineTo(layoutWidth - 3 * K_HANDLER_SIZE, 0);
        mRectOutTR.close();

        mRectTR.reset();
        mRectTR.moveTo(layoutWidth - 5, 5);
        mRectTR.lineTo(layoutWidth - 3 * K_HANDLER_SIZE + 5, 3*K_HANDLER_SIZE - 5);
        mRectTR.moveTo(layoutWidth - 3 * K_HANDLER_SIZE + 5, 5);
        mRectTR.lineTo(layoutWidth - 5, 3*K_HANDLER_SIZE - 5);


        // RESIZE
        mTriangleBR.reset();
        mTriangleBR.moveTo(layoutWidth, layoutHeight);
        mTriangleBR.lineTo(layoutWidth, bb1);
        mTriangleBR.lineTo(br1, layoutHeight);
        mTriangleBR.close();

        // BORDER
        mBorder.reset();
        mBorder.moveTo(0, 0);
        mBorder.lineTo(layoutWidth, 0);
        mBorder.lineTo(layoutWidth, layoutHeight);
        mBorder.lineTo(0, layoutHeight);
        mBorder.close();
    }


    @Override
    public boolean gestureHandler(MotionEvent event) {
        final int X = (int) event.getX();
        final int Y = (int) event.getY();

        final int eventaction = event.getAction() & MotionEvent.ACTION_MASK;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

        int newWidth, newHeight;

        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:
                fixPaths();
                mTouchedId = -1;
                if (isResizing(X, Y)) {
                    mTouchedId = K_BR;
                    return true;
                } else if (isClosing(X, Y)) {
                    // Consumed only when a listener is set. For the cast, the tag must be a
                    // NoteItem or null.
                    if (mActiveViewChangerListener != null) {
                        mActiveViewChangerListener.removeItem(this, (NoteItem) getTag());
                        return true;
                    }
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mTouchedId == K_BR) {
                    // X and Y become the width and height, clamped separately: a touch at (25,120)
                    // gives 40 x 120. MOVE is consumed even when no drag is active.
                    newWidth = (X < K_MIN_SIZE) ? K_MIN_SIZE : X;
                    newHeight = (Y < K_MIN_SIZE) ? K_MIN_SIZE : Y;
                    layoutParams.width = newWidth;
                    layoutParams.height = newHeight;
                    setLayoutParams(layoutParams);
                    invalidate();
                }
                return true;
            // These actions leave mTouchedId as it is, and the next DOWN clears it. The event is
            // not consumed.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        return false;
    }

    /**
     * True in the last 50 px on both axes, which reaches past the 30 px triangle.
     */
    private boolean isResizing(int eventX, int eventY) {
        final int layoutWidth = getWidth();
        final int layoutHeight = getHeight();

        if (eventX > (layoutWidth - 50) && eventY > (layoutHeight - 50)) {
            return true;
        }

        return false;
    }

    /**
     * True within 50 px left of the right edge and above y 50. Each call logs which way the check
     * went.
     */
    private boolean isClosing(int eventX, int eventY) {
        final int layoutWidth = getWidth();
        if (eventX > (layoutWidth - 50)&& eventX < layoutWidth && eventY < 50) {
            Log.d("RTV", "Cliccato su closing");
            return true;
        }

        Log.d("RTV", "Cliccato NON su closing");
        return false;
    }
}
