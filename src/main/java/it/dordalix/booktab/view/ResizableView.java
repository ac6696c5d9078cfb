/*
 * A plain view that, while active, draws a close cross in the top-right and a resize triangle in
 * the bottom-right. Once made rotatable, it also draws round rotate handles in the two left
 * corners. On a down press, gestureHandler marks the view touched, then tries the rotate corners,
 * the close strip and the resize corner in that order, storing the handle hit in mTouchedId. Later
 * move events either rotate the view about its on-screen centre to follow the finger, or set width
 * and height from the touch point within the parent's bounds. Handle paths read the layout params'
 * size, while hit tests read the laid-out size.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.util.CoordsUtil;
import it.dordalix.booktab.util.Log;

public class ResizableView extends View implements Resizable {

    /**
     * Size in px of the close cross, and half the leg of the resize triangle.
     */
    private static final int K_HANDLER_SIZE = 20;

    /**
     * Handle markers stored in mTouchedId. isRotating only produces K_TL and K_BL, and a press in
     * the resize corner gives K_BR.
     */
    private static final int K_TL = 1;
    private static final int K_TR = 2;
    private static final int K_BL = 3;
    private static final int K_BR = 4;

    /**
     * Smallest side a resize drag writes. When the height is at least 100, the top and bottom 50
     * px regions cannot overlap.
     */
    private static final int K_MIN_SIZE = 100;

    private Paint mPaint;
    private Paint mPaintCross;

    private Path mRectTL;
    private Path mRectTR;
    private Path mRectBL;

    private Path mTriangleBR;

    private boolean mActive;
    /**
     * The rotate paths exist only after setRotatable(true). While it is false, only the close and
     * resize handles are drawn when the view is active.
     */
    private boolean mRotatable = false;

    private OnResizableViewActionListener mActiveViewChangerListener;
    /**
     * Handle picked by the last down press that hit one; it stays -1 until then.
     */
    private int mTouchedId = -1;

    /**
     * Set on the first gestureHandler call and cleared only through setTouched.
     */
    private boolean mTouched = false;
    /**
     * Used for the Toast shown when a rotate handle is pressed.
     */
    private Context mContext;

    public boolean isTouched() {
        return mTouched;
    }

    public void setTouched(boolean mTouched) {
        this.mTouched = mTouched;
    }

    public ResizableView(Context context) {
        this(context, null);
    }

    public ResizableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initPainters();
    }

    @Override
    public void setOnChangeActiveViewListener(OnResizableViewActionListener mActiveViewChangerListener) {
        this.mActiveViewChangerListener = mActiveViewChangerListener;
    }

    /**
     * The top-left circle is fixed at (10,10) with radius 10. The bottom-left path starts empty
     * and fixPaths rebuilds it from the height. Passing false keeps any paths already built but
     * stops them being drawn.
     */
    protected void setRotatable(boolean rotatable) {
        this.mRotatable = rotatable;
        if (mRotatable) {
            mRectTL = new Path();
            mRectTL.addCircle(10, 10, 10, Path.Direction.CW);

            mRectBL = new Path();
        }
    }

    /**
     * mPaint keeps the default fill style, so the triangle and circles are filled. mPaintCross
     * strokes the cross 3 px wide.
     */
    private void initPainters() {
        mPaintCross = new Paint();
        mPaintCross.setStrokeWidth(3);
        mPaintCross.setColor(BooktabApplication.GRAY);
        mPaintCross.setStyle(Paint.Style.STROKE);

        mPaint = new Paint();
        mPaint.setStrokeWidth(1);
        mPaint.setColor(BooktabApplication.GRAY);

        mRectTR = new Path();
        mTriangleBR = new Path();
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

        if (mActive) {
            fixPaths();
            if (mRotatable) {
                canvas.drawPath(mRectTL, mPaint);
                canvas.drawPath(mRectBL, mPaint);
            }
            canvas.drawPath(mRectTR, mPaintCross);
            canvas.drawPath(mTriangleBR, mPaint);
        }
    }

    /**
     * Reads the layout params' width and height, so a size just written by a drag shows here
     * before the next layout pass. For 200 x 150, the cross spans x 180..200 and y 0..20, and the
     * triangle is (200,150), (200,110), (160,150).
     */
    private void fixPaths() {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        final int layoutWidth = layoutParams.width;
        final int layoutHeight = layoutParams.height;


        final int br1 = layoutWidth - 2*K_HANDLER_SIZE;
        final int bb1 = layoutHeight - 2*K_HANDLER_SIZE;

        mRectTR.reset();
        mRectTR.moveTo(layoutWidth, 0);
        mRectTR.lineTo(layoutWidth - K_HANDLER_SIZE, K_HANDLER_SIZE);
        mRectTR.moveTo(layoutWidth - K_HANDLER_SIZE, 0);
        mRectTR.lineTo(layoutWidth, K_HANDLER_SIZE);

        if (mRotatable) {
            mRectBL.reset();
            // Circle of radius 10, centred 10 px from the left and bottom edges, mirroring the
            // top-left one.
            mRectBL.addCircle(10f, layoutHeight - 10, 10f, Path.Direction.CW);
        }


        // RESIZE
        mTriangleBR.reset();
        mTriangleBR.moveTo(layoutWidth, layoutHeight);
        mTriangleBR.lineTo(layoutWidth, bb1);
        mTriangleBR.lineTo(br1, layoutHeight);
        mTriangleBR.close();
    }


    @Override
    public boolean gestureHandler(MotionEvent event) {
        if (!mTouched) {
            Log.d("BOOKTAB", "Toccata!");
            mTouched = true;
        }

        final int X = (int) event.getX();
        final int Y = (int) event.getY();
        final int rawX = (int) event.getRawX();
        final int rawY = (int) event.getRawY();

        final int eventaction = event.getAction() & MotionEvent.ACTION_MASK;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

        int newWidth, newHeight;

        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:
                fixPaths();
                int resizingOption = -1;
                // Rotation is checked first, so when the view is narrower than 100 px and a left
                // and right region share a touch, the rotate handle wins. The assignment inside
                // the condition keeps the handle that was found.
                if (mRotatable && (resizingOption = isRotating(X, Y)) > 0) {
                    Toast.makeText(mContext, "Trascina per ruotare!", Toast.LENGTH_SHORT).show();
                    mTouchedId = resizingOption;
                    return true;
                } else if (isClosing(X, Y)) {
                    Log.d("BOOKTAB", "isClosing");
                    if (mActiveViewChangerListener != null) {
                        mActiveViewChangerListener.removeItem(this, getTag());
                        return true;
                    } else {
                        Log.d("BOOKTAB", "Non c'è il listener per chiudere...");
                    }
                }


                // Reached for presses outside the rotate and close regions, and for close presses
                // that have no listener.
                if (isResizing(X, Y)) {
                    mTouchedId = K_BR;
                    return true;
                }

                return false;

            case MotionEvent.ACTION_MOVE:
                if (mTouchedId == K_TL || mTouchedId == K_TR || mTouchedId == K_BL) {
                    // The centre is taken from the margins, offset by the parent's position on
                    // screen, so it matches the finger's screen coordinates.
                    final int[] parentLocation = new int[2];
                    ((View) getParent()).getLocationOnScreen(parentLocation);
                    final int centerX = parentLocation[0] + layoutParams.leftMargin + (getWidth() / 2);
                    final int centerY = parentLocation[1] + layoutParams.topMargin + (getHeight() / 2);
                    // The angle from the centre to the raw touch point is shifted by +135 degrees
                    // for the top-left handle and by -135 for the bottom-left handle. K_TR keeps
                    // it as is. The result is applied as the view's rotation.
                    double currentDegrees = CoordsUtil.getDegrees(new Point(centerX, centerY), new Point(rawX, rawY));

                    switch (mTouchedId) {
                        case K_TL:
                            currentDegrees += 90 + 45;
                            break;
                        case K_TR:
                            break;
                        case K_BL:
                            currentDegrees -= 90 + 45;
                            break;
                    }

                    setRotation((float) currentDegrees);
                    invalidate();
                } else if (mTouchedId == K_BR) {
                    // The cast needs a RelativeLayout parent, whose size bounds the resize.
                    RelativeLayout father = (RelativeLayout) getParent();
                    final int LW = father.getWidth();
                    final int LH = father.getHeight();

                    // Each side follows the touch point with a floor of 100, and is applied only
                    // if margin plus size stays under the parent's size. Example: with a parent
                    // 800 wide, leftMargin 650 and touch X 160, the sum is 810, so the width stays
                    // while the height may still change.
                    newWidth = (X < K_MIN_SIZE) ? K_MIN_SIZE : X;
                    newHeight = (Y < K_MIN_SIZE) ? K_MIN_SIZE : Y;

                    if ((layoutParams.leftMargin + newWidth) < LW) {
                        layoutParams.width = newWidth;
                    }

                    if ((layoutParams.topMargin + newHeight) < LH) {
                        layoutParams.height = newHeight;
                    }

                    setLayoutParams(layoutParams);
                    invalidate();
                }
                // MOVE is consumed whether or not a handle is being dragged.
                return true;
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
     * Returns K_TL for the top-left 50 px square and K_BL for the bottom-left one, otherwise -1. A
     * touch on the left strip between them hits neither.
     */
    private int isRotating(int eventX, int eventY) {
        final int layoutHeight = getHeight();

        if (eventX < 50) {
            if (eventY < 50) {
                return K_TL;
            } else if (eventY > layoutHeight - 50) {
                return K_BL;
            }
        }

        return -1;
    }

    private boolean isResizing(int eventX, int eventY) {
        final int layoutWidth = getWidth();
        final int layoutHeight = getHeight();

        if (eventX > (layoutWidth - 50) && eventY > (layoutHeight - 50)) {
            return true;
        }

        return false;
    }

    /**
     * True within 50 px left of the right edge and above y 50, a region larger than the 20 px
     * cross.
     */
    private boolean isClosing(int eventX, int eventY) {
        final int layoutWidth = getWidth();
        return  (eventX > (layoutWidth - 50) && eventX < layoutWidth && eventY < 50);
    }
}
