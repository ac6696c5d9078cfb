/*
 * Shows a bitmap with a crop rectangle on top and dims everything outside it with half-transparent
 * black bands. A pinch sets the rectangle's size from the finger span and its centre from the
 * pinch focus. A one-finger drag that starts inside the rectangle moves it. The shared state is
 * the centre (mFocusX/Y) and size (mSpanX/Y); onDraw derives the corner mLeft/mTop from them, and
 * onDown and crop read that corner, so crop relies on at least one draw having happened after the
 * last change.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import it.dordalix.booktab.util.Log;

public class ImageCroppableView extends ImageView {
	private static final String TAG = "Booktab.ICV";
	/**
	 * Smallest crop width and height in pixels; a pinch narrower than this is raised to it, not
	 * rejected.
	 */
	private final static float K_MIN_SIZE = 50;
	
	private ScaleGestureDetector mGestureDetector;
	private GestureDetector mFlingDetector;
	/**
	 * Both spans zero means no rectangle yet; onDraw then builds the default one once the view has
	 * a size.
	 */
	private float mSpanX = 0;
	private float mSpanY = 0;
	private float mFocusX = 0;
	private float mFocusY = 0;
	private Paint mPaint;
	/**
	 * Reused on every draw so no Rect is allocated per frame; any edge onDraw does not set stays
	 * 0.
	 */
	private Rect mRectAbove = new Rect(0, 0, 0, 0); 
	private Rect mRectLeft = new Rect(0, 0, 0, 0); 
	private Rect mRectRight = new Rect(0, 0, 0, 0);
	private Rect mRectBottom = new Rect(0, 0, 0, 0);
	private Bitmap mOriginalBitmap;
	/**
	 * Corner of the crop rectangle in view pixels, written by onDraw and read by onDown and crop.
	 */
	private int mTop = 0;
	private int mLeft = 0;
	/**
	 * Set on each down event: true only if the touch started inside the rectangle, and only then
	 * does onScroll move it.
	 */
	private boolean mScrolling = false;
	
	public ImageCroppableView(Context context) {
		this(context, null);
	}
	
	public ImageCroppableView(Context context, AttributeSet attrs) {
		super(context, attrs);
        mGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        mFlingDetector = new GestureDetector(context, new AFlingListener());
        mPaint = new Paint();
        // Alpha 0x7F is about half opaque, so the image still shows through the dimmed area.
        mPaint.setARGB(0x7F, 0x00, 0x00, 0x00);
   	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    @Override
	    public boolean onScaleBegin(ScaleGestureDetector detector) {
	        // Begin and each step apply the span directly; returning false from onScaleBegin, for
	        // example when the pinch is wider than the view, makes the detector drop the gesture.
	        return scale(detector);
	    }

	    // Tells us if we are done with the scale, so when we can get the event back
	    @Override
	    public void onScaleEnd(ScaleGestureDetector detector) {
	        Log.d(TAG, "onScaleEnd");
	    }

	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        return scale(detector);
	    }
	}

	private class AFlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Uses the corner from the last draw, e.g. mLeft 100, mTop 50, spans 200x150 give
			// 100..300 by 50..200, so a touch at (150,100) starts a move.
			Rect tempFocus = new Rect(mLeft, mTop, (int)(mLeft + mSpanX), (int)(mTop + mSpanY));
			mScrolling = tempFocus.contains((int)e.getX(), (int)e.getY());
			return super.onDown(e);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Multi-finger moves belong to the scale detector, so they are ignored here.
			if (e1 == null || e2 == null || e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
				return false;
			if (!mScrolling)
				return false;
			// distance is previous minus current position, so subtracting follows the finger:
			// moving right 10 px gives distanceX -10 and the centre moves +10.
			float tempFocusX = mFocusX - distanceX;
			float tempFocusY = mFocusY - distanceY;

			int w = getWidth();
			// Keeps the whole rectangle on screen: width 800 and span 200 limit the centre to
			// 100..700.
			if(w < tempFocusX + mSpanX/2) {
				tempFocusX = w - mSpanX/2; 
			 } else if(0 > tempFocusX - mSpanX/2) {
 				tempFocusX = mSpanX/2; 
			 }
 			
			int h = getHeight();
			if(h < tempFocusY + mSpanY/2) {
				tempFocusY = h - mSpanY/2; 
			 } else if(0 > tempFocusY - mSpanY/2) {
 				tempFocusY = mSpanY/2; 
			 }
			
			mFocusX = tempFocusX;
			mFocusY = tempFocusY;
			invalidate();
			
			return true;
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first, and while a pinch runs the drag detector is
		// skipped, so the rectangle cannot be dragged mid-pinch; returning true keeps the rest of
		// the gesture coming.
		mGestureDetector.onTouchEvent(event);
        if(mGestureDetector.isInProgress())
        	return true;
        mFlingDetector.onTouchEvent(event);
        return true;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// First draw: a rectangle half the view's size, centred, e.g. an 800x600 view gives
		// 400x300 centred at (400,300), corner (200,150).
		if(mSpanX == 0 && mSpanY == 0) {
			int h = getHeight();
			int w = getWidth();
			mFocusX = w/2;
			mFocusY = h/2;
			mSpanX = w/2;
			mSpanY = h/2;
		}
		canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
		canvas.drawPoint(0, 0, mPaint);
		// Clamps the corner to zero and shrinks any span that runs past the canvas edge; the
		// shrunk spans are stored, not just drawn.
		mTop = (int) (mFocusY - mSpanY / 2);
		mLeft = (int) (mFocusX - mSpanX / 2);
		if (mTop < 0)
			mTop = 0;
		if (mLeft < 0)
			mLeft = 0;
		if(mLeft + mSpanX > canvas.getWidth())
			mSpanX = canvas.getWidth() - mLeft;
		if(mTop + mSpanY > canvas.getHeight())
			mSpanY = canvas.getHeight() - mTop;
		
		// Four bands cover everything outside the rectangle: full width above, left and right
		// strips below its top, and a strip under it between its side edges.
		mRectAbove.right = canvas.getWidth();
		mRectAbove.bottom = mTop;
		canvas.drawRect(mRectAbove, mPaint);
		mRectLeft.top = mTop;
		mRectLeft.right = mLeft;
		mRectLeft.bottom = canvas.getHeight();
		canvas.drawRect(mRectLeft, mPaint);
		mRectRight.top = mTop;
		mRectRight.left = (int) (mFocusX + mSpanX / 2);
		mRectRight.right = canvas.getWidth();
		mRectRight.bottom = canvas.getHeight();
		canvas.drawRect(mRectRight, mPaint);
		mRectBottom.top = (int) (mFocusY + mSpanY / 2);
		mRectBottom.left = mLeft;
		mRectBottom.bottom = canvas.getHeight();
		mRectBottom.right = (int) (mFocusX + mSpanX / 2);
		canvas.drawRect(mRectBottom, mPaint);
	}

	/**
	 * Negative spans are made positive. The step is rejected without changes when a span exceeds
	 * the view or the rectangle would cross an edge, e.g. width 800, span 300, focus x 100:
	 * 100-150 < 0.
	 */
	private boolean scale(ScaleGestureDetector scale) {
		float tempSpanX = scale.getCurrentSpanX();
		float tempSpanY = scale.getCurrentSpanY();
		if(tempSpanX < 0)
			tempSpanX = Math.abs(tempSpanX);
		if(tempSpanY < 0)
			tempSpanY = Math.abs(tempSpanY);
		
		int h = getHeight();
		int	w = getWidth();
		
		if (tempSpanX < K_MIN_SIZE) {
			tempSpanX = K_MIN_SIZE;
		} else if (tempSpanX > w) {
			return false;
		}
		if (tempSpanY < K_MIN_SIZE) {
			tempSpanY = K_MIN_SIZE;
		} else if (tempSpanY > h) {
			return false;
		}
		float tempFocusX = scale.getFocusX();
		if(w < tempFocusX + tempSpanX/2 || 0 > tempFocusX - tempSpanX/2) 
			return false;
		float tempFocusY = scale.getFocusY();
		if(h < tempFocusY + tempSpanY/2 || 0 > tempFocusY - tempSpanY/2) 
			return false;
		
		mSpanX = tempSpanX;
		mSpanY = tempSpanY;
		
		mFocusX = tempFocusX;
		mFocusY = tempFocusY;
		
		invalidate();
		return true;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Kept so crop and freeBitmap act on the bitmap that was set.
		mOriginalBitmap = bm;
	}
	
	/**
	 * View-space corner and spans are passed unchanged as bitmap pixel coordinates, clamped again
	 * to the view size; Bitmap.createBitmap throws if the region falls outside the bitmap.
	 */
	public Bitmap crop() {
		int left = (mLeft < 0) ? 0 : mLeft;
		int top = (mTop < 0) ? 0 : mTop;
		int width = (int) (mSpanX);
		if(left + mSpanX > getWidth())
			width = getWidth() - left;
		int height = (int) (mSpanY);
		if(top + mSpanY > getHeight())
			height = getHeight() - top;
		Log.d("BOOKTAB", "Croppo da " + left + "," + top + " per " +
				width + "," + height);
	    return Bitmap.createBitmap(mOriginalBitmap, left, top, width, height);
	}
	
	/**
	 * The reference is kept after recycle, so the bitmap must not be cropped again afterwards.
	 */
	public void freeBitmap() {
		if(mOriginalBitmap != null)
			mOriginalBitmap.recycle();
	}
}
