/*
 * Records pen strokes drawn over one page or a two-page spread and draws them scaled to the
 * current zoom. Each stroke is a Tratto whose points are kept in unscaled page coordinates, in
 * mTratti for the first page or mTrattiSecondPage for the second. onTouchEvent sends each gesture
 * to onTouchStart, onTouchMove and onTouchUp, which draw a new stroke, erase one, or select and
 * drag one. mTrattoActive indexes the two lists as one sequence, first page then second. onDraw
 * fills the left/top corner that isTouchInsideDeleteRange later tests, so a multi-point stroke's
 * delete mark only works after a draw pass with that stroke selected.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.util.CoordsUtil;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public class SvgDrawableView extends View {
    
        /**
         * Gates the extra logging for two-point strokes in getTrattoByPoint and
         * deleteTrattoByPoint.
         */
        private static boolean DEBUG = true;
	private static String TAG = "FLUIDPDF";
	/**
	 * DashSize
	 */
	private final float DRAWING_DASH_SIZE_SMALL = 24f;
	/**
	 * reloadSizes multiplies both sizes by mScale and uses half the size as the dash length and
	 * the full size as the gap, so at scale 2 the small pattern is 24 on and 48 off.
	 */
	private final float DRAWING_DASH_SIZE_LARGE = 32f;
	/**
	 * Tipi disegno
	 */
	public static final int DRAWING_FREE = 0;
	/**
	 * Stored on each Tratto as its type; isTwoPoints treats every value except DRAWING_FREE as a
	 * two-point stroke.
	 */
	public static final int DRAWING_HORIZONTAL = 1;
	public static final int DRAWING_VERTICAL = 2;
	public static final int DRAWING_OBLIQUE = 3;
	public static final int DRAWING_ARROW_SINGLE = 4; 
	public static final int DRAWING_ARROW_DOUBLE = 5; 
	
	/**
	 * Tipi riempimento.
	 */
	public static final int DRAWING_FILL = 0;
	/**
	 * Line types that drawPoints turns into a path effect: none for fill, a dash pattern for
	 * dotted.
	 */
	public static final int DRAWING_DOTTED = 1;	
	/**
	 * Spessore linea.
	 */
	public static final float DRAWING_SMALL = 3f;
	/**
	 * Widths are in unscaled units and drawPoints multiplies them by mScale;
	 * DRAWING_LARGE_HIGHLIGHT is also the stroke above which a dotted line switches to the large
	 * dash.
	 */
	public static final float DRAWING_LARGE = 6f;
	public static final float DRAWING_SMALL_HIGHLIGHT = 6f;
	public static final float DRAWING_LARGE_HIGHLIGHT = 12f;
	
	// current display density
	private float mDensity = 1;
	
	// pen's color
	private int mColor = Color.BLACK;
	// pen's size
	private float mSize = DRAWING_SMALL;
	// drawing type
	private int mType = DRAWING_FREE;
	// pen's alpha (transparency)
	private int mAlpha = 255;
	// line type (fill / dotted)
	private int mLineType = DRAWING_FILL;
	
	// View's scale.
	private float mScale = 1.0f;
	// is touch active?
	private boolean mTouchActive = false;
	// is in mErasingMode?
	private boolean mErasingMode = false;
	
	// trattini disegnati (Simple Paths).
	private ArrayList<Tratto> mTratti = new ArrayList<Tratto>();
	// trattini disegnati (Simple Paths). For second page
	private ArrayList<Tratto> mTrattiSecondPage  = new ArrayList<Tratto>();
	
	// handle for current drawing path
	private Path mPath = new Path();
	/**
	 * Reused each frame to draw the small circles on the endpoints of the selected two-point
	 * stroke.
	 */
	private Path mPathHandlerTop = new Path();
	private Path mPathHandlerBottom = new Path();
    
    /**
     * Holds the filled triangle heads of the stroke being drawn; drawPoints resets it at each
     * stroke's first point.
     */
    private Path mPathArrow = new Path();
    private Paint mPaintArrow;

	/**
	 * mPaint is shared by all strokes; drawPoints sets its color, width, alpha and path effect
	 * again before each stroke.
	 */
	private Paint mPaint;
	private Paint mPaintHandler;
	
	// last touch position
	private float x = 0, y = 0;
        /**
         * Touch-down x divided by mScale; when it is past mSinglePageWidth the gesture belongs to
         * the second page, which decides both the list a new stroke joins and the shift in
         * getNotScaledPoint.
         */
        private float mFirstPointXNotScaled;
	/**
	 * The touch-down point; horizontal and vertical drawing pin one axis of every move to it.
	 */
	private float mFirstPointX;
	private float mFirstPointY;
        
	/**
	 * Moves under 4 view pixels on both axes are dropped, and x/y keep their old values, so small
	 * moves add up until one passes the threshold.
	 */
	private static final float TOUCH_TOLERANCE = 4;
        
	/**
	 * Rebuilt by reloadSizes whenever the scale changes, because dash lengths are in view pixels.
	 */
	private DashPathEffect mDashPathEffectSmall;
	private DashPathEffect mDashPathEffectLarge;
	
	
	//Touch Moving
	private boolean mTouchMoving = false;
	/**
	 * Index into the combined sequence, mTratti then mTrattiSecondPage, or -1 for no selection;
	 * with 3 first-page strokes, index 4 means mTrattiSecondPage entry 1.
	 */
	private int mTrattoActive = -1;
        /**
         * 0 or 1 means the next move drags that endpoint of a two-point stroke; -1 means the whole
         * stroke is translated.
         */
        private int mTrattoIdxMoving = 1;
        
        /**
         * UUIDs of strokes removed through erasing or the delete mark, handed out by
         * getDeletedTratti.
         */
        private ArrayList<String> mDeletedTratti= new ArrayList<String>();
        
	/**
	 * The stroke being drawn in drawing mode, or the selected stroke in editing mode; onTouchMove
	 * changes its points.
	 */
	private Tratto mCurrentTratto;
	
	// contains (X-Offset position for View2 point if main pdf is two pages
	// if == 0 , it means it is not double page
	private int mSinglePageWidth = 0;
	
	// top-left corner of the active free-hand stroke, in view pixels
	private int top = -1;
	/**
	 * onDraw sets both to Integer.MAX_VALUE when it reaches the selected stroke and then lowers
	 * them to its smallest scaled x and y, so they are the view-pixel corner where the delete mark
	 * is drawn and tested.
	 */
	private int left = -1;
        
        /**
         * Told on every touch-up, after any draw, move or erase gesture.
         */
        private OnChangeableViewActionListener mOnChangeableViewActionListener;
	/**
	 * Told when a touch selects a stroke here, so other views can drop their own selection through
	 * setChangedActiveView.
	 */
	private OnResizableViewActionListener mActiveViewChangerListener; 
	
	
        public void setOnChangeActiveViewListener(OnResizableViewActionListener activeViewChanger) {
		this.mActiveViewChangerListener = activeViewChanger;
	}
        
	    
    public void setOnChangeableViewActionListener(OnChangeableViewActionListener onChangeableViewActionListener){
          this.mOnChangeableViewActionListener = onChangeableViewActionListener;
    }
	
    /**
     * The scale argument is the zoom in effect when the view is created; all constructors end in
     * the four-argument one.
     */
    public SvgDrawableView(Context context, float mcurrentScale) {
    	this(context, null, mcurrentScale);
    }
    
    public SvgDrawableView(Context context, AttributeSet attrs, float mcurrentScale) {
    	this(context, attrs, 0, mcurrentScale);
    }
    
    /**
     * Paints must exist and mDensity must be read before init, because reloadSizes uses them.
     */
    public SvgDrawableView(Context context, AttributeSet attrs, int defStyle, float mcurrentScale) {
        super(context, attrs, defStyle);
        
        
        this.mScale = mcurrentScale;
        mPaint = new Paint();
        mPaintArrow= new Paint();

        mDensity = this.getContext().getResources().getDisplayMetrics().density;
        
        
          
        mPaintHandler = new Paint();
        mPaintHandler.setColor(Color.GRAY);
        
        init();
    }

    /**
     * Initialize pen's style
     */
    public void init() {
        // Init custom pen
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Style.STROKE);
        mPaint.setStrokeJoin(Join.ROUND);
        mPaint.setStrokeCap(Cap.ROUND);

        
       
        
        // The arrow paint fills, so the closed triangle paths drawn as arrow heads come out solid.
        mPaintArrow.setAntiAlias(true);
        mPaintArrow.setDither(true);
        mPaintArrow.setStyle(Style.FILL);
        mPaintArrow.setStrokeJoin(Join.ROUND);
        mPaintArrow.setStrokeCap(Cap.ROUND);


        Log.d("calling reloadSizes from init , from constructor - mscale: "+ this.mScale);
        reloadSizes();
    }
    
 
     
  
    /**
     * Derives every scale-dependent size from mScale; drawPoints later overrides the stroke widths
     * set here with each stroke's own width.
     */
    private void reloadSizes(){
        float mDashSizeSmall = (DRAWING_DASH_SIZE_SMALL * mScale);
        float mDashSizeLarge = (DRAWING_DASH_SIZE_LARGE * mScale);
        Log.d( "mDashSizeSmall " + mDashSizeSmall);
        Log.d( "mDashSizeLarge " + mDashSizeLarge);
        Log.d( "mScale " + mScale);
        Log.d( "mDensity " + mDensity);
        // On length is half the scaled dash size and gap the full size; at scale 1.5 the large
        // pattern is 24 on, 48 off.
        mDashPathEffectSmall = new DashPathEffect(new float[]{mDashSizeSmall/2f , mDashSizeSmall}, 0);
        mDashPathEffectLarge = new DashPathEffect(new float[]{mDashSizeLarge/2f , mDashSizeLarge}, 0);
        
        mPaint.setStrokeWidth((DRAWING_SMALL * mScale));
        // One density-independent pixel times the scale, though drawPoints resets the handler
        // width to mScale before each stroke.
        mPaintHandler.setStrokeWidth( ((1* mDensity)*mScale));
        mPaintArrow.setStrokeWidth( (DRAWING_SMALL * mScale));
        
        
    }
    
    public float getScale() {
        return mScale;
    }

    /**
     * Set the view's scale
     * @param scale  new scale
     * @see #getScale()
     */
    public void setScale(float scale) {
        // Changing the scale must rebuild the dash effects and widths, and a redraw re-maps every
        // stored point.
        mScale = scale;
        Log.d("calling reloadSizes from setscale - mscale: "+ this.mScale);
        reloadSizes();

        invalidate();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // With neither drawing nor editing enabled the event is not consumed, so the parent view
        // gets it.
        if (!mTouchActive && !mTouchMoving) return false;

        final float eventX = event.getX();
        final float eventY = event.getY();
        
        int maskedAction = event.getActionMasked() & MotionEvent.ACTION_MASK;
        switch (maskedAction) {      
            
            case MotionEvent.ACTION_DOWN:
              //Se non tratto ritorno false e faccio la drag della pagina
                if (!onTouchStart(eventX, eventY)){
                    return false;                    
                }
                invalidate();
                break;                
            case MotionEvent.ACTION_MOVE:
                    if (!mTouchMoving){
                            // Horizontal keeps the touch-down y and vertical the touch-down x, so
                            // the second point stays on one axis.
                            if (mType == DRAWING_HORIZONTAL){
                                    onTouchMove(eventX, mFirstPointY);
                            }else if (mType == DRAWING_VERTICAL){
                                    onTouchMove(mFirstPointX, eventY);
                            }else if (mType == DRAWING_OBLIQUE){
                                    onTouchMove(eventX, eventY);
                            } else if (mType == DRAWING_FREE){
                                    // Free drawing replays the batched historical samples too, so
                                    // fast strokes keep their intermediate points.
                                    final int historySize = event.getHistorySize();
                                    for (int i = 0; i < historySize; i++) {
                                            final float historicalX = event.getHistoricalX(i);
                                            final float historicalY = event.getHistoricalY(i);
                                            onTouchMove(historicalX, historicalY);
                                    }
                                    onTouchMove(eventX, eventY);
                            }else if (mType == DRAWING_ARROW_SINGLE || mType == DRAWING_ARROW_DOUBLE){
                                    onTouchMove(eventX, eventY);

                            } else{
                                    Log.d("SVG","Mtype " + mType + " non gestito..");

                            }
                    }else{
                            // In editing mode a move does something only when a stroke is
                            // selected.
                            if (mTrattoActive >= 0){
                                    onTouchMove(eventX, eventY);
                            }
                    }
                    invalidate();
                break;            
            case MotionEvent.ACTION_UP:

                onTouchUp();
                invalidate();
                break;
            default:
              break;
        }
            
        // true -> indica che ho trattato i touch event dello svg
        return true;
    }
   
        /**
         * Decides what the gesture does: erase the stroke under the finger, start a new stroke,
         * or, in editing mode, pick an endpoint, the whole stroke, the delete mark or another
         * stroke. Returns true to keep the gesture and false to release it.
         */
        private boolean onTouchStart(float x, float y) {
	    Log.d(TAG, " Touched x = " +x +" y = " + y);

	    this.x = x;
	    this.y = y;

	    mFirstPointX = x;
            // Set before getNotScaledPoint is called, because that method reads it to choose the
            // page.
            mFirstPointXNotScaled = (x/this.mScale);
	    mFirstPointY = y;

            Point p = getNotScaledPoint(x, y);	
	    // Check if into erasing mode!
	    if (mErasingMode){

                // Erasing tests in unscaled coordinates with no page shift; deleteTrattoByPoint
                // applies the shift itself for second-page strokes.
                return deleteTrattoByPoint(getNotScaledPointAbsolute(x, y));


	    }                
            // Drawing mode: every touch-down starts a new stroke with the current pen settings.
            if (!mTouchMoving){
                
                // Costruisco tratto corrente
                mCurrentTratto = new Tratto();                    
                mCurrentTratto.setUUID(UUID.randomUUID().toString());
                mCurrentTratto.setColor(this.mColor);
                mCurrentTratto.setStroke(this.mSize);
                mCurrentTratto.setAlpha(this.mAlpha);
                mCurrentTratto.setType(this.mType);
                mCurrentTratto.setLinetype(this.mLineType);
                mCurrentTratto.setCreated(true);
                // Aggiungo il tratto in coda
                if(mSinglePageWidth > 0 && (this.mFirstPointXNotScaled) > mSinglePageWidth){                                  
                    mTrattiSecondPage.add(mCurrentTratto);	
                }else{
                    mTratti.add(mCurrentTratto);
                }
                mCurrentTratto.addPoint(p);
                
                // Two-point types start with the point twice, so onTouchMove can replace the
                // second one as the end follows the finger.
                if (isTwoPoints(mType)) {
                     mCurrentTratto.addPoint(p);                    
                }

                
                
                return true;
            }
            //gestione toccato tratto..
            boolean trattoHasBeenTouched = false;
            // A stroke is already selected; first check whether the touch grabs it.
            if (mTrattoActive >= 0){
                
                ArrayList<Point> points = mCurrentTratto.getPoints();
		if (points.size() == 2) {
                    //Caso 2 punti (linea retta/trattino)
                    // Sono sulle mie estremità?
                    if (isPointActive(points.get(0), p)){
                        Log.d("SVG", "Toccato linea all'estremità 2");
                        mTrattoIdxMoving = 0;
                        return true;
                    }else{
                        if (isPointActive(points.get(1), p)){
                            Log.d("SVG", "Toccato linea all'estremità 1");
                            mTrattoIdxMoving = 1;
                            return true;
                        }else{
                            // Repeats the endpoint test with x shifted back by one page width.
                            if (isPointActive(points.get(0), getTranslatedX(p))){
                                Log.d("SVG", "Toccato linea altra pagina all'estremità 2");
                                mTrattoIdxMoving = 0;
                                return true;

                            }else{
                                if (isPointActive(points.get(1), getTranslatedX(p))){
                                    Log.d("SVG", "Toccato linea altra pagina all'estremità 1");
                                    mTrattoIdxMoving = 1;
                                    return true;

                                }
                            }
                        }
                    }
                    
                    // Not on an endpoint: test the whole stroke under the touch.
                    int tIdx = getTrattoByPoint(getNotScaledPointAbsolute(x, y));
                    if (tIdx == mTrattoActive){
                        //Il punto premuto è sullo stesso tratto: lo sposto tutto
                        Log.d("SVG", "Toccato linea ma non alle estremità");
                        mTrattoIdxMoving = -1;
                        return true;
                    }else{   
                        //Qua ho toccato un altro tratto
                        mTrattoActive = tIdx;
                        trattoHasBeenTouched = true;
                    }

 		}else {
		//Caso tratto multipoints
                    if (isTouchInsideDeleteRange(x, y)){
                        //riconosco touch sull'icona di elimina
                        Log.d(TAG, "Tratto a mano libera attivo: " + mCurrentTratto.getUUID());
                        if (mCurrentTratto.getUUID() != null){
                            mDeletedTratti.add(mCurrentTratto.getUUID());
                        }
                        
                        boolean ret;
                        
                        mTrattoActive = -1;
                        if (mTratti != null){
                            for (Tratto tratto : mTratti) {
                                Log.d(TAG, tratto.getUUID());
                            }
                        }
                                                
                        // The selected stroke may be in either list, so removal tries the first
                        // page and then the second.
                        ret = mTratti.remove(mCurrentTratto);
                        Log.d(TAG, "ret: " + ret);
                        if (ret){
                            return true;
                        }else{                               
                            ret = mTrattiSecondPage.remove(mCurrentTratto);
                            Log.d(TAG, "ret: " + ret);
                            return ret;                         
                        }
                    }
                }  
            }          
            
            
            //Caso linea attiva e non toccata , se toccata una linea (anche non attiva) sarà trattoActive maggiore di -1
            if (!trattoHasBeenTouched){
                // No stroke was selected before, or the touch missed the selected multi-point
                // stroke's delete mark: select whatever is under the touch, or -1.
                int tIdx = getTrattoByPoint(getNotScaledPointAbsolute(x, y));
                mTrattoActive = tIdx;
            }
            
            
            if (mTrattoActive >= 0) {

                    if (mActiveViewChangerListener != null) {
                       // Lets other views clear their own selection so only one view shows one.
                       mActiveViewChangerListener.setChangedActiveView(this);
                    }

                    //Trovato tratto con cui interagire
                    if (this.mTrattoActive < mTratti.size()){
			mCurrentTratto = mTratti.get(mTrattoActive);
                    }else{
			mCurrentTratto = mTrattiSecondPage.get(mTrattoActive - mTratti.size());
                    }

                    mCurrentTratto.setTouched(true);
                    ArrayList<Point> points = mCurrentTratto.getPoints();

                    // Only two-point strokes get an endpoint choice; onTouchMove always translates
                    // strokes with more than two points as a whole.
                    if (points.size() == 2) {
                            setCurrentTouchPosition(points, p);
                    }
                    return true;

            } else {
			// Nothing is under the touch, so the gesture is released to the parent.
			Log.d("SVG", "Toccato nessuna linea");
                        return false;

            } 
	}

	/**
	 * Hit box around the delete mark, which is drawn from left minus 20·scale to left and from top
	 * to top plus 20·scale; the box adds 20·scale on each side, so at scale 1 with left 100 and
	 * top 50 it spans x 60 to 120 and y 30 to 90.
	 */
	private boolean isTouchInsideDeleteRange(
			float x,
			float y) {


        Log.d(TAG, "x :" + x + " left: " + this.left + " y: " + y + " top: " + this.top);	
                //click positivo dalle coords fatte di 20px..
                return ((x >= ((this.left)-40*this.mScale) && x <= this.left+(this.mScale*20)) && (y >= (this.top-(20*this.mScale)) && y <= (this.top+((this.mScale*40)))));
	
	}



	/**
	 * Picks the endpoint within isPointActive range of p, first point first; otherwise sets -1 to
	 * move the whole stroke.
	 */
	private void setCurrentTouchPosition(ArrayList<Point> points, Point p) {
		if (isPointActive(points.get(0), p)){
			Log.d("SVG", "Toccato linea all'estremità 2");
                        mTrattoIdxMoving = 0;
		}else{
			if (isPointActive(points.get(1), p)){
				Log.d("SVG", "Toccato linea all'estremità 1");
                                mTrattoIdxMoving = 1;

			}else{
				Log.d("SVG", "Toccato linea ma non alle estremità");
                                mTrattoIdxMoving = -1;
                                
			}
		}
	}

	/**
	 * Applies one move sample once it passes TOUCH_TOLERANCE: it drags an endpoint, translates the
	 * selected stroke, or extends the stroke being drawn.
	 */
	private void onTouchMove(float x, float y) {

		// Deltas are measured from the last accepted position, not the touch-down point.
		final float dx = x - this.x;
		final float dy = y - this.y;
		final float absDX = Math.abs(dx);
		final float absDY = Math.abs(dy);

		if (absDX >= TOUCH_TOLERANCE || absDY >= TOUCH_TOLERANCE) {
                    // Converted with the gesture's page, so on a second-page gesture p is relative
                    // to the second page, like the stored points.
                    Point p = getNotScaledPoint(x,y);    

                        // Check if into erasing mode
			if (mErasingMode){
				// Erasing happens only on touch-down; moves are ignored and x/y stay where they
				// were.
				return;
			}
			this.x = x;
			this.y = y;

			if (mTouchMoving){
				ArrayList<Point> points = mCurrentTratto.getPoints();
                                // Strokes with up to two points can have one point replaced; all
                                // others, or mTrattoIdxMoving of -1, shift every point.
                                if (mTrattoIdxMoving >= 0 && points.size() <=2){
					Log.d("SVG","Qui devo muovere la punta freccia..");
					mCurrentTratto.replacePoint(mTrattoIdxMoving, p);	
                                }else{                               
                                    Log.d("SVG","Muovo TUTTA la freccia..");
                                    for (int i=0; i < points.size(); i++){
                                        Point point = points.get(i);
                                        // The delta is divided by the scale and cut to int on each
                                        // step, so at scale 2 a 9-pixel move shifts the points by
                                        // 4 units.
                                        point.x += (int) (dx / mScale);
                                        point.y += (int) (dy / mScale);                                                                                

                                        mCurrentTratto.replacePoint(i, point);									
                                    }
                                }
			} else {//No touch moving...
				
                                // Two-point strokes drop their last point before adding the new
                                // one, so they stay at two points; free strokes keep growing.
                                if (isTwoPoints(mType)) {
					mCurrentTratto.deleteLastPoint();
				}

				mCurrentTratto.addPoint(p);
			}

		}
	}
	/**
	 * Return the point divided by the view's scale, shifted back onto the
	 * second page when the stroke started there.
	 * @param eventX
	 * @param eventY
	 * @return
	 */
	private Point getNotScaledPoint(float eventX, float eventY) {
            
            // Divides view pixels by the scale and, for a second-page gesture, subtracts the page
            // width.
            float calcX = eventX / this.mScale;
            float calcY = eventY / this.mScale;
            
            // With page width 500, scale 1, touch-down at 620 and event x 700, the point becomes
            // 200 on the second page.
            if (mSinglePageWidth > 0 && (mFirstPointXNotScaled) > mSinglePageWidth){  
                    return new Point((int)(calcX-mSinglePageWidth) , (int)(calcY));
            }else {
                return new Point((int)(calcX) , (int)(calcY));
            }
	}
	
        /**
	 * Return the point divided by the view's scale, without page translation
	 * @param eventX
	 * @param eventY
	 * @return
	 */
	private Point getNotScaledPointAbsolute(float eventX, float eventY) {
                // Used for hit tests that search both lists and apply the page shift themselves.
                return new Point((int)(eventX / this.mScale) , (int)(eventY / this.mScale));
	}
	
	private void onTouchUp() {
            
            	// reset mFirstPointXNotScaled to -1
            	mFirstPointXNotScaled = -1;
                
                // Tells the listener a gesture ended; the stroke lists may have changed.
                if (mOnChangeableViewActionListener != null){
                    mOnChangeableViewActionListener.onChange();
                }            

	}
	

    
    @Override
    protected void onDraw(Canvas canvas) {

            canvas.drawColor(Color.TRANSPARENT);
            
            // Counts strokes across both lists in one sequence, like mTrattoActive, so second-page
            // strokes are numbered after the first page.
            int trattoIdx = 0; 
        for (int ti=0 ; ti < mTratti.size(); ti++) {
            Tratto tratto = mTratti.get(ti);
            ArrayList<Point> points = tratto.getPoints();
            if (points != null) {
                    drawPoints(canvas,  tratto, points, trattoIdx, false);
                    trattoIdx++;
            }
        }
        
        
        //Draw second page tratti (just one page)
        for (int ti=0 ; ti < mTrattiSecondPage.size(); ti++) {
            Tratto tratto = mTrattiSecondPage.get(ti);             
       
            ArrayList<Point> points = tratto.getPoints();           
            if (points != null) {
                drawPoints(canvas, tratto, points, trattoIdx, true);
                trattoIdx++;
            }
        }
    }
    
    /**
     * Draws one stroke with its own color, width, alpha and line type, adds arrow heads for arrow
     * types and, when it is the selected stroke, draws endpoint circles or the delete mark.
     */
    private void drawPoints(Canvas canvas, Tratto tratto, ArrayList<Point> points, int trattoIdx, boolean isSecondPage) {
            float stroke = tratto.getStroke() * mScale;
            // The handler width is set to the scale here on each stroke, overriding what
            // reloadSizes set.
            mPaintHandler.setStrokeWidth((mScale));
            mPaint.setColor(tratto.getColor());
            mPaint.setStrokeWidth(stroke);
            mPaint.setAlpha(tratto.getAlpha());
            
                //paint arrow color
                mPaintArrow.setColor(tratto.getColor());
                mPaintArrow.setStrokeWidth(stroke);

            int type = tratto.getType();

            int linetype = tratto.getLinetype();
            // Any other line type keeps whatever path effect the previous stroke left on mPaint.
            switch (linetype) {

                case DRAWING_DOTTED:
                    // The test uses the unscaled width, so a stroke of 12 still gets the small
                    // dash and only wider ones get the large dash.
                    if (tratto.getStroke() > DRAWING_LARGE_HIGHLIGHT){
                        mPaint.setPathEffect(mDashPathEffectLarge);
                    }else{
                        mPaint.setPathEffect(mDashPathEffectSmall);
                    }
                    break;
                case DRAWING_FILL:
                    mPaint.setPathEffect(null);
                    break;
                default:

            } 
            // Starting values for the minimum search below, so any point lowers them.
            if (mTrattoActive == trattoIdx){	
                    top = Integer.MAX_VALUE;
                    left = Integer.MAX_VALUE;	
            }

            int startx = 0, starty = 0, destx, desty;
            for (int i = 0; i < points.size(); i++) {
                Point p = points.get(i);

                //xTranslation di 1 pagina se disegnato sulla seconda pagina
                if (isSecondPage){
                    // Second-page points are shifted one page right before scaling; with page
                    // width 500 at scale 2, x 100 is drawn at 1200.
                    destx = (int) ((p.x + mSinglePageWidth) * this.mScale);
                }else{
                    destx = (int) (p.x * this.mScale);
                }
                desty = (int) (p.y * this.mScale);

                // The first point starts the path, clears the arrow path and is kept as the start
                // for the arrow angle.
                if (i == 0) {
                    mPath.moveTo(destx, desty);
                    mPathArrow.reset();
                    startx = destx;
                    starty = desty;
                } else {
                    mPath.lineTo(destx, desty);
                }
                
                // Tracks the smallest scaled x and y of the selected stroke for the delete mark.
                if (mTrattoActive == trattoIdx){
                        if (desty < top) top = desty;
                        if (destx < left) left = destx;
                }

                if (i+1 == points.size()){
                    // Angle from the first to the last point plus a right angle; each head is a
                    // triangle three stroke widths long with sides 30 degrees off the line.
                    double radians = (Math.atan2(desty - starty, destx - startx) + (Math.PI / 2));

                    //arrow 3 time bigger
                    float stroke3 = stroke*3f;
                    // The double arrow adds a head at the start point, pointing back toward the
                    // start.
                    if (type == DRAWING_ARROW_DOUBLE) {// disegno un'altra freccia ?							
                        mPathArrow.moveTo((float) (startx + (stroke3 / 2f) * Math.sin(-radians)), (float) (starty + (stroke3 / 2f) * Math.cos(-radians)));
                        mPathArrow.lineTo((float) (startx - (stroke3 * Math.sin((-radians - (Math.PI / 6))))), (float) (starty - (stroke3 * Math.cos((-radians - (Math.PI / 6))))));											
                        mPathArrow.lineTo((float) (startx - (stroke3 * Math.sin((-radians + (Math.PI / 6))))), (float) (starty - (stroke3 * Math.cos((-radians + (Math.PI / 6))))));											
                        mPathArrow.close();										
                    }

                    if (type == DRAWING_ARROW_SINGLE || type == DRAWING_ARROW_DOUBLE) {	// disegno una freccia ?

                        mPathArrow.moveTo((float) (destx - (stroke3 / 2f) * Math.sin(-radians)), (float) (desty - (stroke3 / 2f) * Math.cos(-radians)));
                        mPathArrow.lineTo((float) (destx + (stroke3 * Math.sin((-radians - (Math.PI / 6))))), (float) (desty + (stroke3 * Math.cos((-radians - (Math.PI / 6))))));							
                        mPathArrow.lineTo((float) (destx + (stroke3 * Math.sin((-radians + (Math.PI / 6))))), (float) (desty + (stroke3 * Math.cos((-radians + (Math.PI / 6))))));							
                        mPathArrow.close();								
                        // Each arrow's heads are drawn before its line, which goes on top.
                        canvas.drawPath(mPathArrow, mPaintArrow);

                    }	
                    // The whole stroke is drawn once, after its last point has been added.
                    canvas.drawPath(mPath, mPaint);
                }
            }

            //Disegno cerchi agli estremi..
            if (mTrattoActive == trattoIdx){
                if (points.size() == 2){
                    Point p1 = points.get(0);
                    Point p2 = points.get(1);

                    if (!isSecondPage){
                        mPathHandlerTop.reset();
                        // Circle radius is a fixed 5 pixels at any scale; the stored points are
                        // scaled and, on the second page, shifted by the page width.
                        mPathHandlerTop.addCircle(p1.x*this.mScale, p1.y*this.mScale, 5, Path.Direction.CW);
                        canvas.drawPath(mPathHandlerTop, mPaintHandler);

                        mPathHandlerBottom.reset();
                        mPathHandlerBottom.addCircle(p2.x*this.mScale, p2.y*this.mScale, 5, Path.Direction.CW);
                        canvas.drawPath(mPathHandlerBottom, mPaintHandler);
                    }else{                  
                        mPathHandlerTop.reset();
                        mPathHandlerTop.addCircle((p1.x+mSinglePageWidth)*this.mScale, p1.y*this.mScale, 5, Path.Direction.CW);
                        canvas.drawPath(mPathHandlerTop, mPaintHandler);

                        mPathHandlerBottom.reset();
                        mPathHandlerBottom.addCircle((p2.x+mSinglePageWidth)*this.mScale, p2.y*this.mScale, 5, Path.Direction.CW);
                        canvas.drawPath(mPathHandlerBottom, mPaintHandler);                        
                    }
                }else{	

                    //X-DELETE
                    Paint p = new Paint();
                    p.setStrokeWidth((int)(3));
                    p.setColor(Color.GRAY);
                    p.setStyle(Style.STROKE);                        
                    float tdim = 20*this.mScale;
                    Path path = new Path();
                    path.moveTo(left, top);
                    path.lineTo(left-tdim, top+tdim);
                    path.moveTo(left-tdim, top);
                    path.lineTo(left, top+tdim);


                    canvas.drawPath(path, p);

                }
            }
            // mPath is shared by all strokes, so it must be emptied before the next one.
            mPath.reset();
    }

 
 
    public boolean isTouchActive() {
            return mTouchActive;
    }

    public void setTouchActive(boolean active) {
            this.mTouchActive = active;
            // Resets the endpoint choice so a later edit does not reuse an old value.
            mTrattoIdxMoving = 1;
    }

    public void setTouchMoving(boolean active) {
            // Entering or leaving editing mode turns off erasing, clears any selection with a
            // redraw, and sets the type to oblique.
            this.mTouchMoving = active;
            this.mErasingMode = false;
            if (this.mTrattoActive >= 0){
                    this.mTrattoActive = -1;
                    invalidate();
            }
            this.mType = DRAWING_OBLIQUE;
    }

    /**
    * Per la gomma manda color 0
    * 
    */
    public void setColor(int color) {
        // Color 0 turns erasing on and any other color turns it off; erasing or an alpha below 255
        // draws 1.5 times wider, so size 6 with alpha 128 gives 9.
        mColor = color;
        mPaint.setColor(mColor);
        mPaint.setAlpha(mAlpha);
        
        mPaintArrow.setColor(mColor);        
        mPaintArrow.setAlpha(mAlpha);
        mPaintArrow.setStrokeWidth(mSize);

        if (mColor == 0){
            setEraseMode(true);
        }else{
            setEraseMode(false);
        }

        if (mErasingMode || mAlpha < 255) {
                mPaint.setStrokeWidth(mSize * 1.5f);
        }else{
                mPaint.setStrokeWidth(mSize);
        }

    }	public void setSize(float size) {
        // Goes through setColor so the paint widths are recomputed for the new size.
        mSize = size;
        setColor(mColor);
    }
    /**
     * Affects only strokes started after the call; existing strokes keep the line type stored on
     * them.
     */
    public void setLineType(int lineType){
        mLineType = lineType;
    }
    
    /**
     * Takes effect at the next touch-down and decides how onTouchEvent constrains moves.
     */
    public void setType(int type){
        mType = type;
    }        

    public void setPenAlpha(int alpha) {
            // Goes through setColor so the paint alpha and the 1.5x width rule are recomputed.
            this.mAlpha = alpha;
            setColor(this.mColor);
    }

    public void setPenColorAlpha(int color, int alpha) {
            this.mAlpha = alpha;
            this.mColor = color;
            setColor(this.mColor);
    }

    public void setEraseMode(boolean erasingMode) {
        this.mErasingMode = erasingMode;
    }

    /**
     * Returns the list this view draws and edits, not a copy.
     */
    public ArrayList<Tratto> getTratti() {
        return mTratti;
    }

    public ArrayList<Tratto> getTrattiSecondPage() {
        return mTrattiSecondPage;
    }

    public void setTratti(ArrayList<Tratto> mTratti) {
            // Replaces the first-page list; redraws only while the view is shown.
            this.mTratti = mTratti;
            if (isShown()){
                invalidate();
            }
    }

    public int getSinglePageWidth() {
            return this.mSinglePageWidth;
    }
    
    /**
     * The page width must be set together with the second-page list, since drawing and hit tests
     * shift second-page points by it; 0 means a single page.
     */
    public void setTrattiSecondPage(int pageWidth, ArrayList<Tratto> trattiSecondPage) {
        this.mTrattiSecondPage = trattiSecondPage;
        this.mSinglePageWidth = pageWidth;
        if (isShown()){
                invalidate();
        }
    }
    
    
    private final double ARROW_RADIANS = Math.PI / 6;

    
    /**
     * Strict square of 50 unscaled units around p1; with p1 at (100, 100), (149, 100) is inside
     * and (150, 100) is not.
     */
    private boolean isPointActive(Point p1, Point pActive){
            return (
                            pActive.x > (p1.x - 50)
                            && pActive.x < (p1.x + 50)
                            && pActive.y > (p1.y - 50)
                            && pActive.y < (p1.y + 50)
                            );
    }
    
    
    
    /**
     * Returns a new point with x moved back one page width, or forward by its absolute value if
     * the width is negative; the input is not changed.
     */
    private Point getTranslatedX(Point p){
            
            Point po = new Point();
            po.y = p.y;
            
            if (this.mSinglePageWidth == 0){
                po.x = p.x;
            }else if (this.mSinglePageWidth > 0){
                po.x = p.x - mSinglePageWidth;
            }else{
                po.x = p.x + Math.abs(mSinglePageWidth);
            }		
            
            return po;
    }
    
/**
 * Trova l'indice del tratto intercettato dal tocco, o -1.
 * point è in coordinate non scalate.
 */
	private int getTrattoByPoint(Point point) {
            
            //Prima pagina
            for (int trattoIdx=0 ; trattoIdx < mTratti.size(); trattoIdx++) {
                        
                    // The first page is searched before the second, and the first stroke hit is
                    // returned.
                    Tratto tratto = mTratti.get(trattoIdx);

                    ArrayList<Point> points = tratto.getPoints();
                    if (points != null) {
                            if (points.size() == 2) {
                                if (DEBUG) Log.d("Booktab.SDV", "Tratto a 2 punti:");

                                // Two-point strokes are tested against the segment between their
                                // ends through CoordsUtil.
                                if (CoordsUtil.isPointOnLine(points.get(0), points.get(1), point)){
                                    return trattoIdx;
                                }
                            }else{
                                // Multi-point strokes count as hit when the touch is within 15
                                // units of any stored point on both axes; with a point at (50,
                                // 50), (64, 36) hits.
                                final int tolle =15;
                                Rect r = new Rect();
                                for (Point p : points) {
                                        r.set(p.x-tolle, p.y-tolle, p.x+tolle, p.y+tolle);
                                        if (r.contains(point.x, point.y)) {
                                                return trattoIdx;
                                        }
                                }

                            }
                    }
            }
            
            //Seconda pagina
            
            if (this.mSinglePageWidth == 0){
                //caso pagina singola..ritorno
                return -1;
            }else if (this.mSinglePageWidth > 0){
                // Moves the query point into second-page coordinates; this changes the caller's
                // Point in place.
                point.x = point.x - mSinglePageWidth;
            }else{
                point.x = point.x + Math.abs(mSinglePageWidth);
            }		
            
            for (int ti=0 ; ti < mTrattiSecondPage.size(); ti++) {
                        
                    Tratto tratto = mTrattiSecondPage.get(ti);

                    ArrayList<Point> points = tratto.getPoints();
                    if (points != null) {
                            if (points.size() == 2) {
                                if (DEBUG) Log.d("Booktab.SDV", "Tratto a 2 punti:");

                                if (CoordsUtil.isPointOnLine(points.get(0), points.get(1), point)){
                                    // Second-page hits are returned after all first-page indexes,
                                    // matching mTrattoActive.
                                    return (mTratti.size() + ti);
                                }
                            }else{
                                final int tolle =15;
                                Rect r = new Rect();
                                for (Point p : points) {
                                        r.set(p.x-tolle, p.y-tolle, p.x+tolle, p.y+tolle);
                                        if (r.contains(point.x, point.y)) {
                                                return (mTratti.size() + ti);
                                        }
                                }

                            }
                    }
            }
            
            return -1;
    }
    /**
     * Delete the tratto under the given point.
     * @param point
     * @return true if a tratto has been deleted
     */
    private boolean deleteTrattoByPoint(Point point) { 
            
            // Same hit tests as getTrattoByPoint; removes only the first stroke hit and records
            // its UUID if it has one.
            for (Tratto tratto : mTratti) {
              
                ArrayList<Point> points = tratto.getPoints();
                if (points == null) {
                    continue;
                }
                if (points.size() == 2) {
                        if (DEBUG) Log.d("Booktab.SDV", "Tratto a 2 punti:");

                        if (CoordsUtil.isPointOnLine(points.get(0), points.get(1), point)){
                            if (tratto.getUUID() != null){
                                mDeletedTratti.add(tratto.getUUID());
                            }
                            
                            // The method returns right after the removal, so the for-each iterator
                            // is not advanced over the changed list.
                            mTratti.remove(tratto);
                            
                            return true;
                        }
                }else{
                        final int tolle =15;
                       Rect r = new Rect();
                       for (Point p : points) {
                               r.set(p.x-tolle, p.y-tolle, p.x+tolle, p.y+tolle);
                               if (r.contains(point.x, point.y)) {
                                    if (tratto.getUUID() != null){
                                        mDeletedTratti.add(tratto.getUUID());
                                    }
                                    
                                    mTratti.remove(tratto);
                                    return true;
                               }
                       }
                }
            }
            
            if (this.mSinglePageWidth == 0){
                //caso pagina singola..ritorno
                return false;
            }else if (this.mSinglePageWidth > 0){
                // Moves the query point into second-page coordinates before the second search.
                point.x = point.x - mSinglePageWidth;
            }else{
                point.x = point.x + Math.abs(mSinglePageWidth);
            }	

            for (Tratto tratto : mTrattiSecondPage) {
              
                ArrayList<Point> points = tratto.getPoints();
                if (points == null) {
                    continue;
                }
                if (points.size() == 2) {
                        if (CoordsUtil.isPointOnLine(points.get(0), points.get(1), point)){
                            if (tratto.getUUID() != null){
                                mDeletedTratti.add(tratto.getUUID());
                            }
                            mTrattiSecondPage.remove(tratto);
                            return true;
                        }
                }else{
                        final int tolle =15;
                       Rect r = new Rect();
                       for (Point p : points) {
                               r.set(p.x-tolle, p.y-tolle, p.x+tolle, p.y+tolle);
                               if (r.contains(point.x, point.y)) {
                                    if (tratto.getUUID() != null){
                                           mDeletedTratti.add(tratto.getUUID());
                                    }
                                   mTrattiSecondPage.remove(tratto);
                                   return true;
                               }
                       }
                }
            }
            return false;
    }
    

    public ArrayList<String> getDeletedTratti(){
        // Returns the live list of deleted UUIDs.
        return this.mDeletedTratti;
    }

    public void setChangedActiveView(View view) {               
        // Called when another view takes the selection; clears this view's selection and redraws
        // without decorations.
        mTrattoActive = -1;
        invalidate();
    }

    /**
     * Every type except free drawing keeps exactly two points: start and end.
     */
    private boolean isTwoPoints(int type) {	
        return type != DRAWING_FREE;
    }
}
