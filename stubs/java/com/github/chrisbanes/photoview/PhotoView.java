/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview.PhotoView), which no registry here
 * serves: a small zoomable ImageView. The image is fitted to the view and centred; a pinch zooms
 * it (up to MAX_ZOOM times), a drag moves it while it is larger than the view, a double tap
 * zooms in at the tap or back out to the fit.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	private static final float MAX_ZOOM = 3;
	private static final float DOUBLE_TAP_ZOOM = 2;

	private final Matrix mMatrix = new Matrix();
	private float mZoom = 1;
	private final ScaleGestureDetector mScaler;
	private final GestureDetector mGestures;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				return true;
			}
		});
		// No fling here, unlike the real PhotoView, which keeps the image moving after a swipe.
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				mMatrix.postTranslate(-dx, -dy);
				apply();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// This toggles between the fit and 2x. The real PhotoView steps through its medium
				// (1.75) and maximum (3) scales before going back.
				if (mZoom > 1)
					zoomBy(1 / mZoom, e.getX(), e.getY());
				else
					zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaler.onTouchEvent(event);
		if (!mScaler.isInProgress())
			mGestures.onTouchEvent(event);
		return true;
	}

	/**
	 * Scales the image to fit the view and centres it; the zoom starts again from there.
	 */
	private void fit() {
		// the ImageView constructor can set a drawable before the fields exist
		if (mMatrix == null)
			return;
		Drawable d = getDrawable();
		mMatrix.reset();
		mZoom = 1;
		if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(mMatrix);
	}

	private void zoomBy(float factor, float fx, float fy) {
		float zoom = Math.max(1, Math.min(MAX_ZOOM, mZoom * factor));
		mMatrix.postScale(zoom / mZoom, zoom / mZoom, fx, fy);
		mZoom = zoom;
		apply();
	}

	/**
	 * Keeps the image on the view: centred along a side where it is smaller than the view,
	 * else with no gap at its edges.
	 */
	private void apply() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		mMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
