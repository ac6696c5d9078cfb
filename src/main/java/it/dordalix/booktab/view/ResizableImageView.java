/*
 * Draws an image that, while active, shows a close handle in the top-right corner and a resize
 * handle in the bottom-right corner. gestureHandler receives the touches. A down press in the
 * lower-right 50 px corner starts a drag, and a press in the upper-right 50 px strip asks the
 * listener to remove the item. Move events during a drag set a new layout width and height, with
 * the height scaled from the size recorded by setImageBitmap. Up or cancel ends the drag.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.util.MathUtil;
import it.dordalix.booktab.zanichelli.core.NoteItem;

public class ResizableImageView extends ImageView implements Resizable {

    /**
     * Base unit for drawing the handles. The close square spans 3 units (60 px), and the resize
     * triangles have legs of 2 and 4 units (40 and 80 px). Hit tests ignore it and use fixed 50 px
     * regions.
     */
    private static final int K_HANDLER_SIZE = 20;
    /**
     * Marker stored in mTouchedId for the bottom-right resize handle.
     */
    private static final int K_BR = 4;

    private static final int K_MIN_SIZE = 40;

    private Paint mPaint;
    private Paint mPaintBorder;
    private Paint mPaintWhite;
    private Path mTriangleBR;
    private Path mTriangleOutBR;

    private Path mRectTR;
    private Path mRectOutTR;

    private boolean mActive;

    private OnResizableViewActionListener mActiveViewChangerListener;
    /**
     * Holds K_BR only while a drag began on the resize corner. It is reset to -1 when the gesture
     * ends, so only MOVE events of that drag resize the view.
     */
    private int mTouchedId = -1;
    /**
     * A drag starts with the touch point here. Each accepted move then stores the applied width
     * and height, not the touch point.
     */
    private int mPreviousX;
    private int mPreviousY;

    /**
     * Pixel size of the bitmap last passed to setImageBitmap, used as the base for the
     * proportional height during a drag. Both stay 0 until that call.
     */
    private int mOriginalWidth;
    private int mOriginalHeight;

    public ResizableImageView(Context context) {
        this(context, null);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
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

        mPaintBorder.setStrokeWidth(3);
        mPaintBorder.setColor(BooktabApplication.GRAY);

        mPaintWhite = new Paint();
        mPaintWhite.setColor(Color.WHITE);

        mTriangleBR = new Path();
        mTriangleOutBR = new Path();
        mRectTR = new Path();
        mRectOutTR = new Path();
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

    /**
     * Handles are drawn over the image. Each white shape is drawn first, as a backing for the gray
     * one on top.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mActive) {
            fixPaths();
            canvas.drawPath(mTriangleOutBR, mPaintWhite);
            canvas.drawPath(mTriangleBR, mPaint);

            canvas.drawPath(mRectOutTR, mPaintWhite);
            canvas.drawPath(mRectTR, mPaintBorder);
        }
    }

    /**
     * Rebuilds the paths from the current size. For a 300 x 200 view, the close square spans x
     * 240..300 and y 0..60, with its cross 10 px inside it. The gray triangle is (300,200),
     * (300,160), (260,200), and the white one is (300,200), (300,120), (220,200).
     */
    private void fixPaths() {
        final int layoutWidth = getWidth();
        final int br1 = layoutWidth - 2 * K_HANDLER_SIZE;
        final int br2 = layoutWidth - 4 * K_HANDLER_SIZE;

        final int layoutHeight = getHeight();
        final int bb1 = layoutHeight - 2 * K_HANDLER_SIZE;
        final int bb2 = layoutHeight - 4 * K_HANDLER_SIZE;

        // CLOSE
        mRectOutTR.reset();
        mRectOutTR.moveTo(layoutWidth, 0);
        mRectOutTR.lineTo(layoutWidth, 3*K_HANDLER_SIZE);
        mRectOutTR.lineTo(layoutWidth - 3 * K_HANDLER_SIZE, 3*K_HANDLER_SIZE);
        mRectOutTR.lineTo(layoutWidth - 3 * K_HANDLER_SIZE, 0);
        mRectOutTR.close();

        mRectTR.reset();
        mRectTR.moveTo(layoutWidth - K_HANDLER_SIZE/2, K_HANDLER_SIZE/2);
        mRectTR.lineTo(layoutWidth - 3 * K_HANDLER_SIZE + K_HANDLER_SIZE/2, 3*K_HANDLER_SIZE - K_HANDLER_SIZE/2);
        mRectTR.moveTo(layoutWidth - 3 * K_HANDLER_SIZE + K_HANDLER_SIZE/2, K_HANDLER_SIZE/2);
        mRectTR.lineTo(layoutWidth - K_HANDLER_SIZE/2, 3*K_HANDLER_SIZE - K_HANDLER_SIZE/2);


        // RESIZE
        mTriangleBR.reset();
        mTriangleBR.moveTo(layoutWidth, layoutHeight);
        mTriangleBR.lineTo(layoutWidth, bb1);
        mTriangleBR.lineTo(br1, layoutHeight);
        mTriangleBR.close();

        mTriangleOutBR.reset();
        mTriangleOutBR.moveTo(layoutWidth, layoutHeight);
        mTriangleOutBR.lineTo(layoutWidth, bb2);
        mTriangleOutBR.lineTo(br2, layoutHeight);
        mTriangleOutBR.close();
    }


    @Override
    public boolean gestureHandler(MotionEvent event) {
        // The code treats X and Y as offsets from the view's top-left, so during a drag X becomes
        // the new width.
        final int X = (int) event.getX();
        final int Y = (int) event.getY();

        final int eventaction = event.getAction() & MotionEvent.ACTION_MASK;

        // The cast needs a RelativeLayout parent. MOVE writes the new size into these params.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

        int newWidth, newHeight;

        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:
                fixPaths();
                if (isResizing(X, Y)) {
                    mTouchedId = K_BR;
                    mPreviousX = X;
                    mPreviousY = Y;
                    return true;
                } else if (isClosing(X, Y)) {
                    if (mActiveViewChangerListener != null) {
                        mActiveViewChangerListener.removeItem(this, (NoteItem) getTag());
                        return true;
                    }
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mTouchedId == K_BR) {
                    // A move is accepted when X and Y both grow or both shrink against the last
                    // size, or when X grows alone. Example: with a last size of 200 x 150, a touch
                    // at (220,170) or (220,140) gives width 220, while (190,160) is ignored but
                    // still consumed.
                    if ((X < mPreviousX && Y < mPreviousY) || (X > mPreviousX && Y > mPreviousY)) {
                        newWidth = X;
                        newHeight = MathUtil.getProportionalLength(mOriginalWidth, mOriginalHeight, X);
                    } else if (X > mPreviousX) {
                        newWidth = X;
                        newHeight = MathUtil.getProportionalLength(mOriginalWidth, mOriginalHeight, X);
                    } else {
                        return true;
                    }

                    // Raises the too-small side to 40 and rescales the other side from the pair.
                    // Only the first failing side is adjusted.
                    if (newWidth < K_MIN_SIZE) {
                        newHeight = MathUtil.getProportionalLength(newWidth, newHeight, K_MIN_SIZE);
                        newWidth = K_MIN_SIZE;
                    } else if (newHeight < K_MIN_SIZE) {
                        newWidth = MathUtil.getProportionalLength(newHeight, newWidth, K_MIN_SIZE);
                        newHeight = K_MIN_SIZE;
                    }

                    // If the rescaled side still ends below 40, this move is dropped.
                    if (newWidth >= K_MIN_SIZE && newHeight >= K_MIN_SIZE) {
                        mPreviousX = newWidth;
                        mPreviousY = newHeight;

                        layoutParams.width = newWidth;
                        layoutParams.height = newHeight;
                        setLayoutParams(layoutParams);
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchedId = -1;
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        // Up, cancel and the other listed actions leave the event unconsumed.
        return false;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        mOriginalWidth = bitmap.getWidth();
        mOriginalHeight = bitmap.getHeight();
    }

    /**
     * True in the last 50 px on both axes, which reaches past the drawn gray triangle.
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
     * True within 50 px left of the right edge and above y 50.
     */
    private boolean isClosing(int eventX, int eventY) {
        final int layoutWidth = getWidth();
        return  (eventX > (layoutWidth - 50) && eventX < layoutWidth && eventY < 50);
    }
}
