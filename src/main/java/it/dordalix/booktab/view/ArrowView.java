package it.dordalix.booktab.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Disegna una freccia al centro della vista. La freccia può essere 
 * semplice oppure doppia ({@link ArrowView#SINGLE}, {@link ArrowView#DOUBLE})
 */

public class ArrowView extends View {
	
	public static final int SINGLE = 0;
	public static final int DOUBLE = 1;
	
	private Paint mPaint;
	private Paint mPaintArrow;

	private float mStroke = 2;
	private int mColor = Color.BLACK;
	
	private int mStyle = SINGLE;
	
	private Path mPathArrow;
	private Path mPathArrowDouble;
	
	private float mDegrees = 0f;
	
	public Context mContext;
	
	private boolean mRotating = false;
	
	private float mPivotX = -1f;
	private float mPivotY = -1f;

	public ArrowView(Context context) {
		super(context);
		mContext = context;
		mPaint = new Paint();
		mPaintArrow = new Paint();
		
		init();
		
		initArrow();
		
		mPaint.setColor(mColor);
		mPaintArrow.setColor(mColor);
	}

	public void init() {
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(mStroke);

		mPaintArrow.setAntiAlias(true);
		mPaintArrow.setDither(true);
		mPaintArrow.setStyle(Paint.Style.FILL);
		mPaintArrow.setStrokeJoin(Paint.Join.ROUND);
		mPaintArrow.setStrokeCap(Paint.Cap.ROUND);
		mPaintArrow.setStrokeWidth(mStroke);
	}

	/**
	 * Setta lo stile della freccia tra 
	 * un  {@link ArrowView#SINGLE} o 
	 * una {@link ArrowView#DOUBLE}
	 */
	public void setStyle(int style) {
		
		mStyle = style;
	}

	/**
	 * Setta il colore per la freccia
	 */
	public void setColor(int color) {
		mColor = color;
		mPaint.setColor(mColor);
		mPaintArrow.setColor(mColor);
	}

	/**
	 * Setta l'ampiezza del tratto
	 */
	public void setStroke(float stroke) {
		mStroke = stroke;
		mPaint.setStrokeWidth(mStroke);
	}
	
	private void initArrow() {
		mPathArrow = new Path();
		mPathArrowDouble = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Coordinates are in view pixels, measured from the top-left corner of the view.
		int W = this.getWidth();
		int H = this.getHeight();

		// The shaft leaves 20 px at each end for the heads; a view 100 px tall draws from y=20 to
		// y=80.
		int X = W / 2;
		canvas.drawLine(X, 20, X, H - 20, mPaint);

		// The path is never reset before drawing, so each onDraw adds another identical triangle
		// to it.
		mPathArrow.moveTo(X, 10);
		mPathArrow.lineTo(X - 5, 20);
		mPathArrow.lineTo(X + 5, 20);
		mPathArrow.close();

		canvas.drawPath(mPathArrow, mPaintArrow);
		
		if (mStyle == ArrowView.DOUBLE) {
			
			// Reset so the bottom head is rebuilt from the current height rather than adding to
			// the previous outline.
			mPathArrowDouble.reset();
			mPathArrowDouble.moveTo(X, H - 10);
			mPathArrowDouble.lineTo(X - 5, H - 20);
			mPathArrowDouble.lineTo(X + 5, H - 20);
			mPathArrowDouble.close();

			canvas.drawPath(mPathArrowDouble, mPaintArrow);
		}

	}

	/**
	 * Returns true only while a rotation is under way, so the caller keeps sending the rest of the
	 * gesture here.
	 */
	public boolean gestureHandler(MotionEvent event) {

		float []gestureValues = new float[2];
		gestureValues[0] = event.getX();
		gestureValues[1] = event.getY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
		{
			int x = (int) gestureValues[0];
			int y = (int) gestureValues[1];

			if (isOnArrow(x, y)) {
				
				// The pivot is the bottom centre, so the arrow swings around its base like a clock
				// hand.
				mPivotX = getWidth()/2;
				mPivotY = getHeight();
				
				setPivotX(mPivotX);
				setPivotY(mPivotY);
			}
		}
		break;

		case MotionEvent.ACTION_MOVE:
		{

			//Se la freccia ha iniziato a ruotare
			if (mRotating) {

				// Each move adds the absolute angle of the touch to the running total rather than
				// replacing it.
				mDegrees += getDegreesFromTouchEvent(gestureValues[0], gestureValues[1]);

				this.setRotation(mDegrees);
				invalidate();
				return true; //Perché la vista rimanga sui binari di questa rotazione
			}
		}
		break;

		case MotionEvent.ACTION_UP:
		{

			if (mRotating) {
				mRotating = false; //La rotazione della freccia è finita
			}

		}
		break;
		}

		return false;
	}

	/**
	 * The touch region is the head's bounds grown by 20 px on each side.
	 */
	private boolean isOnArrow(int x, int y) {

		int padding = 20;

		Region r = new Region();
	    RectF rectF = new RectF();
	    mPathArrow.computeBounds(rectF, true);
	    r.set((int)rectF.left - padding, 
	    		(int)rectF.top - padding, 
	    		(int)rectF.right + padding, 
	    		(int)rectF.bottom + padding);
		
	    if (r.contains(x, y)) {
	    	mRotating = true;
	    	Toast.makeText(mContext, "Trascina per ruotare!", Toast.LENGTH_SHORT).show();
	        return true;
	    }
			
		return false;
	}

	//Restituisce l'angolo di rotazione dato il punto d'arrivo; l'angolo di rotazione 
	//dipendente dal punto di rotazione della freccia
	private float getDegreesFromTouchEvent(float x, float y) {

		// The +90 puts 0 degrees straight up: a touch directly above the pivot gives atan2 = -90,
		// so the result is 0.
		float degrees = (float) Math.toDegrees(
				Math.atan2(y - mPivotY, x - mPivotX)) + 90;

		// atan2 stays within [-180, 180], so the value stays within [-90, 270] and this branch
		// never runs.
		return degrees > 360 ? degrees-360: degrees;
	}
}
