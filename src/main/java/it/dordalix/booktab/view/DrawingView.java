/*
 * Keeps an editable bitmap of one page, or of two pages side by side, lets the user draw or erase
 * on it by touch, and writes it back to PNG at the page's recorded size. setBitmap or setBitmaps
 * scale the incoming pages to the view's layout size and create mCanvas over that bitmap. Touches
 * then paint into mCanvas: with a smoothed Path that is committed on release, or, in erase mode,
 * by stamping lines and circles straight into the bitmap. onDraw shows the bitmap plus any path in
 * progress, and the save methods scale back using the size the setters recorded.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import it.dordalix.booktab.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DrawingView extends ImageView {

	private static final String	TAG				= "Booktab.DV";

	/**
	 * Stroke paint shared by both touch handlers and by onDraw for the live path; setColor
	 * rewrites its colour, alpha, width and xfermode.
	 */
	private final Paint mPaint;

	/**
	 * mBitmap and mCanvas are always replaced together, so a non-null mCanvas always draws into
	 * the current mBitmap.
	 */
	private Bitmap				mBitmap;
	private Canvas				mCanvas;
	/**
	 * Stroke in progress outside erase mode; onDraw paints it over the bitmap until onTouchUp
	 * commits it to mCanvas and resets it.
	 */
	private Path				path;
	private Paint				bitmapPaint;

	/**
	 * Size of the page given to setBitmap, or of bitmapDx for setBitmaps; -1 until one of them
	 * runs.
	 */
	private int					mOriginalWidth	= -1;
	private int					mOriginalHeight	= -1;
	/**
	 * Reused dirty rectangle, set on every drawPoint call.
	 */
	private final Rect			mRect			= new Rect();

	/**
	 * A value of exactly 0x00000000 makes setColor switch to erase mode.
	 */
	private int					mColor			= 0xff000000;
	private float				mSize			= DRAWING_SMALL;
	private int					mType			= DRAWING_FREE;
	/**
	 * Applied after the colour in setColor, so it overrides the colour's own alpha.
	 */
	private int					mAlpha			= 0xff;

	/**
	 * Set by setBitmaps and never cleared in this class; while true, saveAsPNG refuses to save.
	 */
	private boolean				mDoubleImage	= false;

	private boolean				mTouchActive	= false;
	private boolean				mErasingMode	= false;
	/**
	 * Set by clear so the next onDraw paints only the bitmap and skips the path, then cleared
	 * there.
	 */
	private boolean				mReset			= false;

	/**
	 * HORIZONTAL pins y to the first touch's y and VERTICAL pins x to the first touch's x; any
	 * other value draws freely.
	 */
	public final static int		DRAWING_FREE		= 0;
	public final static int		DRAWING_HORIZONTAL	= 1;
	public final static int		DRAWING_VERTICAL	= 2;

	public final static float	DRAWING_SMALL	= 2.5f;
	public final static float	DRAWING_LARGE	= 5f;

	// fields for old drawing code
	private float				mCurX;
	private float				mCurY;
	/**
	 * -1 means no previous point; drawPoint connects only when both values are above 0.
	 */
	private float				mPrevPointX		= -1;
	private float				mPrevPointY		= -1;
	/**
	 * Set on touch down by both handlers and read by the horizontal and vertical locks.
	 */
	private float				mFirstPointX	= -1;
	private float				mFirstPointY	= -1;

	//
	// fields for new drawing code
	//
	private static final float	TOUCH_TOLERANCE	= 4;
	/**
	 * Last point added to the path.
	 */
	private float				x, y;

	public DrawingView(Context context) {
		super(context);

		setFocusable(true);
		mPaint = new Paint();
		init();
	}

	public DrawingView(Context c, AttributeSet attrs) {
		super(c, attrs);
		mPaint = new Paint();
		init();
	}

	public DrawingView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		mPaint = new Paint();
		init();
	}

	/**
	 * Called from each constructor after mPaint is assigned, since it configures mPaint.
	 */
	public void init() {
		path = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(DRAWING_SMALL);

	}

	/**
	 * Needs layout params with a pixel width and height, because the pages are scaled to them.
	 * Both input bitmaps are recycled, so callers must not use them afterwards.
	 */
	public void setBitmaps(Bitmap bitmapDx, Bitmap bitmapSx)
	{
		mDoubleImage = true;

		int canvasHeight = getLayoutParams().height;
		int canvasWidth = getLayoutParams().width;

		mOriginalHeight = bitmapDx.getHeight();
		mOriginalWidth = bitmapDx.getWidth();

		Log.d(TAG, "Canvas: " + canvasWidth + "x" + canvasHeight + " | bitmap " + mOriginalWidth + "x" + mOriginalHeight);

		Bitmap newBitmap;
		Canvas newCanvas;

		// For example, an 800x1000 page on a 1600x1000 canvas is combined without scaling.
		if ((canvasHeight == mOriginalHeight) && (canvasWidth == 2 * mOriginalWidth)) {
			newBitmap = combineImages(bitmapDx, bitmapSx);
			newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
		} else {
			// With an odd width such as 1601, each half is 800 wide and the combined bitmap is
			// 1600 wide.
			int sizeMedioX = canvasWidth / 2;
			int sizeY = canvasHeight;
			Bitmap b2 = Bitmap.createScaledBitmap(bitmapDx, sizeMedioX, sizeY, true);
			Bitmap b3 = Bitmap.createScaledBitmap(bitmapSx, sizeMedioX, sizeY, true);

			newBitmap = combineImages(b2, b3);

			b2.recycle();
			b3.recycle();
			newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
		}

		bitmapDx.recycle();
		bitmapSx.recycle();
		mBitmap = newBitmap;
		mCanvas = newCanvas;
		invalidate();
	}

	/**
	 * Draws the second bitmap starting at the first one's width; the height comes from the first
	 * bitmap.
	 */
	private Bitmap combineImages(Bitmap bitmapDx, Bitmap bitmapSx) {

		int sizeX, sizeY;

		if (bitmapDx.getWidth() > bitmapSx.getWidth()) {
			sizeX = bitmapDx.getWidth() + bitmapSx.getWidth();
			sizeY = bitmapDx.getHeight();
		} else {
			sizeX = bitmapSx.getWidth() + bitmapSx.getWidth();
			sizeY = bitmapDx.getHeight();
		}

		Bitmap combined = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);

		Canvas comboImage = new Canvas(combined);

		comboImage.drawBitmap(bitmapDx, 0f, 0f, null);

		comboImage.drawBitmap(bitmapSx, bitmapDx.getWidth(), 0f, null);

		return combined;
	}

	/**
	 * copy with true gives a mutable bitmap, which a Canvas needs. mDoubleImage is left as it was.
	 */
	public void setBitmap(Bitmap bitmap) {
		int canvasHeight = getLayoutParams().height;
		int canvasWidth = getLayoutParams().width;

		mOriginalHeight = bitmap.getHeight();
		mOriginalWidth = bitmap.getWidth();

		Bitmap newBitmap;
		Canvas newCanvas;

		if ((canvasHeight == mOriginalHeight) && (canvasWidth == mOriginalWidth)) {
			newBitmap = bitmap.copy(bitmap.getConfig(), true);
			newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
		} else {
			newBitmap = Bitmap.createScaledBitmap(bitmap, canvasWidth, canvasHeight, true);
			newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
		}

		mBitmap = newBitmap;
		mCanvas = newCanvas;
		invalidate();

	}

	/**
	 * Builds a same-size ARGB_8888 bitmap and draws the old one with a paint whose colour has
	 * alpha 0; drawBitmap applies the paint's alpha, so the old content lands fully transparent
	 * and the result is empty.
	 */
	public void clear() {
		if (mCanvas != null) {

			// mBitmap is read before its null check; this holds because mCanvas is only non-null
			// alongside mBitmap.
			Bitmap newBitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);

			if (mBitmap != null) {
				Paint paint = new Paint();
				paint.setColor(0x00000000);

				newCanvas.drawBitmap(mBitmap, 0, 0, paint);
			}

			mBitmap = newBitmap;
			mCanvas = newCanvas;

			mReset = true;
			Log.d(TAG, "Chiamo invalidate()");
			invalidate();
		}
	}

	//
	// setter
	//

	public void setColor(int color) {

		// Each pen change runs through here in order: colour, then mAlpha, then erase mode chosen
		// from the colour, then stroke width.
		mColor = color;
		mPaint.setColor(mColor);
		mPaint.setAlpha(mAlpha);

		// Only fully transparent black erases; a transparent colour with non-zero RGB still
		// paints. A later call with any other colour ends erase mode.
		if (mColor == 0x00000000)
			setEraseMode(true);
		else
			setEraseMode(false);

		// Eraser and translucent pens are 1.5 times wider: size 2.5 gives 3.75, size 5 gives 7.5.
		if (mErasingMode || mAlpha < 0xff)
			mPaint.setStrokeWidth(mSize * 1.5f);
		else
			mPaint.setStrokeWidth(mSize);
	}

	/**
	 * Calls setColor again so the width rule is recomputed.
	 */
	public void setSize(float size) {
		mSize = size;
		setColor(mColor);
	}

	public void setType(int type) {
		mType = type;
	}

	public void setPenAlpha(int alpha) {
		mAlpha = alpha;
		setColor(mColor);
	}

	public void setPenColorAlpha(int color, int alpha) {
		mAlpha = alpha;
		mColor = color;
		setColor(mColor);
	}

	/**
	 * CLEAR makes strokes set bitmap pixels to transparent, and the flag routes onTouchEvent to
	 * the point-based handler. A direct call leaves the stroke width unchanged.
	 */
	public void setEraseMode(boolean m) {

		mErasingMode = m;

		if (mErasingMode)
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		else
			mPaint.setXfermode(null);
	}

	//
	// on-event methods
	//
	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		// Grows the bitmap to cover the new size and keeps its content at the top left; it never
		// shrinks. For example, 800x600 resized to 1000x500 becomes 1000x600.
		Log.i("DrawingView", "onSizeChanged ");

		int oldwidth = mBitmap != null ? mBitmap.getWidth() : 0;
		int oldheight = mBitmap != null ? mBitmap.getHeight() : 0;

		if (oldwidth >= w && oldheight >= h)
			return;

		if (oldwidth < w)
			oldwidth = w;

		if (oldheight < h)
			oldheight = h;

		Bitmap newBitmap = Bitmap.createBitmap(oldwidth, oldheight, Bitmap.Config.ARGB_8888);
		Canvas newCanvas = new Canvas();
		newCanvas.setBitmap(newBitmap);
		if (mBitmap != null) {
			Paint paint = new Paint();
			// Opaque black has alpha 255, so the old content is copied unchanged.
			paint.setColor(0xff000000);
			newCanvas.drawBitmap(mBitmap, 0, 0, paint);
		}
		mBitmap = newBitmap;
		mCanvas = newCanvas;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// When mReset is set, the path is not drawn and the bitmap is drawn without bitmapPaint.
		if (mBitmap != null) {
			if (mReset) {
				canvas.drawBitmap(mBitmap, 0, 0, null);
				mReset = false;
			} else {
				canvas.drawColor(0x0);
				canvas.drawBitmap(mBitmap, 0, 0, bitmapPaint);
				canvas.drawPath(path, mPaint);
			}
		}

	}

	//
	// save
	//
	public boolean saveAsPNGs(File fileDx, File fileSx) throws IOException {

		// Returns false and writes nothing when there is no bitmap; otherwise the left half goes
		// to fileDx and the right half to fileSx.
		if (mBitmap == null) {
			return false;
		}

		Log.d(TAG, "mBitmap.getWidth() " + mBitmap.getWidth() + " mOriginalWidth " + mOriginalWidth);

		if ((mOriginalHeight == mBitmap.getHeight()) && (mOriginalWidth == mBitmap.getWidth() / 2))
		{
			Log.d(DrawingView.class.getSimpleName(), "Saving original to " + fileDx.getAbsolutePath());
			// Each half here is mOriginalWidth wide, so each whole page is written out.
			Bitmap toBeSavedDx = Bitmap.createBitmap(mBitmap, 0, 0, mOriginalWidth, mOriginalHeight);
			save(toBeSavedDx, fileDx);
			toBeSavedDx.recycle();

			Log.d(DrawingView.class.getSimpleName(), "Saving original to " + fileSx.getAbsolutePath());
			Bitmap toBeSavedSx = Bitmap.createBitmap(mBitmap, mOriginalWidth, 0, mOriginalWidth, mOriginalHeight);
			save(toBeSavedSx, fileSx);
			toBeSavedSx.recycle();

		} else {
			// rescale before saving
			Log.d(TAG, "Resizzo");
			// Scales the drawing to two page widths, so each saved half is one page wide.
			// For example, 800-wide pages give two 800-wide files.
			Bitmap toBeSaved = Bitmap.createScaledBitmap(mBitmap, 2 * mOriginalWidth, mOriginalHeight, true);

			Bitmap imageA = Bitmap.createBitmap(toBeSaved, 0, 0, mOriginalWidth, mOriginalHeight);
			save(imageA, fileDx);
			imageA.recycle();

			Bitmap imageB = Bitmap.createBitmap(toBeSaved, mOriginalWidth, 0, mOriginalWidth, mOriginalHeight);
			save(imageB, fileSx);
			imageB.recycle();
		}

		return true;
	}

	/**
	 * PNG is lossless, so the quality value of 100 has no effect on the output.
	 */
	private void save(Bitmap bitmap, File file) throws IOException {
		OutputStream stream = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
	}

	public boolean saveAsPNG(File file) throws IOException {

		if (mBitmap == null) {
			return false;
		}

		// A two-page bitmap can only be saved with saveAsPNGs.
		if (mDoubleImage) {
			Log.d(TAG, "Immagine doppia ma richiesto salvataggio come singola!");
			throw new IOException("Immagine doppia ma richiesto salvataggio come singola!");
		}

		// A bitmap already at the recorded size is written as is; otherwise it is scaled back, so
		// a 1200x900 view from an 800x600 page is saved as 800x600.
		if ((mOriginalHeight == mBitmap.getHeight()) && (mOriginalWidth == mBitmap.getWidth())) {
			Log.d(DrawingView.class.getSimpleName(), "Saving original to " + file.getAbsolutePath());
			OutputStream stream = new FileOutputStream(file);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();

		} else {

			Bitmap toBeSaved = Bitmap.createScaledBitmap(mBitmap, mOriginalWidth, mOriginalHeight, true);

			Log.d(DrawingView.class.getSimpleName(), "Saving to " + file.getAbsolutePath());
			OutputStream stream = new FileOutputStream(file);
			toBeSaved.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
		}

		return true;
	}

	//
	// on-touch
	//

	public void setTouchActive(boolean on) {
		mTouchActive = on;
	}

	/**
	 * Used only in erase mode. Every pointer's samples go through drawPoint, and each one connects
	 * to the last point drawn.
	 */
	private boolean onTouchEventOld(MotionEvent event) {

		if (!mTouchActive) {
			return false;
		}

		// get masked (not specific to a pointer) action
		int maskedAction = event.getActionMasked();

		switch (maskedAction) {

		case MotionEvent.ACTION_DOWN:

			mFirstPointX = event.getX();
			mFirstPointY = event.getY();
			drawPoint(mFirstPointX, mFirstPointY, event.getTouchMajor());
			break;

		case MotionEvent.ACTION_MOVE:

			int numPointers = event.getPointerCount();

			// Historical samples are drawn before the current ones, so the line follows the
			// batched positions in order.
			for (int historyIndex = 0, historyLen = event.getHistorySize(); historyIndex < historyLen; historyIndex++) {

				for (int i = 0; i < numPointers; i++) {

					mCurX = event.getHistoricalX(i, historyIndex);
					mCurY = event.getHistoricalY(i, historyIndex);

					if (mType == DRAWING_HORIZONTAL) {
						mCurY = mFirstPointY;
					} else if (mType == DRAWING_VERTICAL) {
						mCurX = mFirstPointX;
					}
					drawPoint(mCurX, mCurY, event.getHistoricalTouchMajor(i, historyIndex));
				}
			}

			for (int i = 0; i < numPointers; i++) {
				mCurX = event.getX(i);
				mCurY = event.getY(i);

				if (mType == DRAWING_HORIZONTAL) {
					mCurY = mFirstPointY;
				} else if (mType == DRAWING_VERTICAL) {
					mCurX = mFirstPointX;
				}

				drawPoint(mCurX, mCurY, event.getTouchMajor(i));

			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Clearing the previous point makes the next touch start a new stroke with no
			// connecting line.
			mPrevPointX = -1;
			mPrevPointY = -1;
			mFirstPointX = -1;
			mFirstPointY = -1;

			break;
		default:
			Log.i(TAG, "action id NON GESTITO " + maskedAction);
			break;
		}

		return true;
	}

	/**
	 * Draws a line from the previous point, then a circle at this point, and redraws only the
	 * dirty rectangle.
	 */
	private void drawPoint(float x, float y, float pressure) {

		int pressureInt = pressure < 1 ? -1 : pressure == 1 ? 0 : 1;

		if (mBitmap != null) {
			float radius = mSize * (1 + pressureInt * 0);

			if (mPrevPointX > 0 && mPrevPointY > 0) {

				mCanvas.drawLine(mPrevPointX, mPrevPointY, x, y, mPaint);

				// The rectangle below covers the segment with a 2px margin.
				int maxX = x < mPrevPointX ? (int) mPrevPointX : (int) x;
				int minX = x < mPrevPointX ? (int) x : (int) mPrevPointX;
				int maxY = y < mPrevPointY ? (int) mPrevPointY : (int) y;
				int minY = y < mPrevPointY ? (int) y : (int) mPrevPointY;

				mRect.set(minX - 2, minY - 2, maxX + 2, maxY + 2);
			}
			else
			{
				// Box around the circle with a 2px margin: at (100,50) with radius 2.5 it becomes
				// (95,45)-(104,54).
				mRect.set((int) (x - radius - 2), (int) (y - radius - 2), (int) (x + radius + 2), (int) (y + radius + 2));
			}

			// draw circle
			mCanvas.drawCircle(x, y, mSize, mPaint);

			// redraw only the touched area
			invalidate(mRect);
			
			mPrevPointX = x;
			mPrevPointY = y;
		} else
		{
			Log.d(TAG, "mBitmap \u00e8 nulla!!");
		}

	}

	/**
	 * Also records the first point, which the horizontal and vertical locks use in onTouchEvent.
	 */
	private void onTouchStart(float x, float y) {
		path.reset();
		path.moveTo(x, y);
		this.x = x;
		this.y = y;
		
		mFirstPointX = x;
		mFirstPointY = y;
	}

	/**
	 * Uses the last point as the control point and ends at the midpoint: from (0,0) to (10,0) it
	 * adds quadTo(0,0,5,0). Smaller moves are ignored and leave the last point unchanged.
	 */
	private void onTouchMove(float x, float y) {
		float dx = Math.abs(x - this.x);
		float dy = Math.abs(y - this.y);

		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			path.quadTo(this.x, this.y, (x + this.x) / 2, (y + this.y) / 2);
			this.x = x;
			this.y = y;
		}
	}

	private void onTouchUp() {
		// Finishes at the last accepted point, then commits to mCanvas, which must exist by then.
		path.lineTo(this.x, this.y);
		// commit the path to our offscreen
		mCanvas.drawPath(path, mPaint);
		// kill this so we don't double draw
		path.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when touch is off lets the event go to other views.
		if (!mTouchActive) {
			return false;
		}

		if (mErasingMode)
			return onTouchEventOld(event);
		else {

			float x = event.getX();
			float y = event.getY();

			switch (event.getActionMasked() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				onTouchStart(x, y);
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:

				// The lock applies only to moves, using the first point from onTouchStart.
				if (mType == DRAWING_HORIZONTAL) {
					y = mFirstPointY;
				} else if (mType == DRAWING_VERTICAL) {
					x = mFirstPointX;
				}

				onTouchMove(x, y);
				invalidate();
				break;

			case MotionEvent.ACTION_UP:

				onTouchUp();
				invalidate();

				break;
			}
			return true;
		}

	}

}
