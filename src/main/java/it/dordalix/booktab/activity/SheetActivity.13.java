package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.OptionAdapter;
import it.dordalix.booktab.element.DraggableElement;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.Option;
import it.dordalix.booktab.element.Target;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.FlowLayout;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.Resizable;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.SvgDrawableView;
import java.lang.ref.WeakReference;

public class SheetActivity extends Activity
implements
OnResizableViewActionListener,
OnVideoPlayerActionListener,
ResourceMissingInterface,
ReloadSheetInterface,
PDFReader.PDFReaderListener, MenuFragmentInterface
{


    private RelativeLayout mRelativeLayout;

    private boolean mDoubleTouch = false;
    private View mTouchedView;

    private boolean mDraggableChanged = false;
    private boolean mReadOnly = false;

	private int mMultiSheetId = 0;
	private SparseArray<LinkTarget> mSheets;
	
    private int mMinScaledFlingVelocity;
    private GestureDetector mFlingDetector;    

    private Activity mContext;
    
    private float mScaleFactor = 1.0f;

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		
	}

	/**
	 * Moves and selects resizable shapes. The first touch on a view makes it the active one; a
	 * later touch on the same view first lets the view handle the gesture itself and falls back to
	 * moving it.
	 */
	class ShapeMoverTouchListener implements View.OnTouchListener 
    {

	    @Override
	    public boolean onTouch(View view, MotionEvent event) 
	    {
	        RelativeLayout pv = (RelativeLayout)view.getParent();
	        
	        if (pv == null)
	        {
	        	Log.e("BOOKTAB", "Il parent della view toccata è nulla!?");
	        	return false;
	        }

	        switch (event.getAction() & android.view.MotionEvent.ACTION_MASK)
	        {

	        case android.view.MotionEvent.ACTION_DOWN:

	            mDoubleTouch = false;

	            // A touch on a different view deactivates the previous one before the new view is
	            // taken up.
	            if (mTouchedView != null) 
	            {
	            	
	                if (mTouchedView != view) 
	                {

	                	if (mTouchedView instanceof Resizable)
	                    {
	                        ((Resizable)mTouchedView).setActive(false);	                    	
	                        mTouchedView.invalidate();
	                    }
	                	
	                	mTouchedView = null;

	                }
	                else
	                {
	                	_startX = (int) event.getRawX();
	                    _startY = (int) event.getRawY();
	                	if (view instanceof Resizable)
		                {
	    	                // When the view consumes the gesture, the following MOVE events go
	    	                // straight to its handler until UP or POINTER_UP.
	    	                mViewConsumer = ((Resizable)view).gestureHandler(event);
	    	                if (mViewConsumer)
	    	                {
	    	                    return true;
	    	                }	                	
		                }
	                }
	            }

	            // When the user touch a view
	            if (mTouchedView == null)
	            {
	            	if (view instanceof Resizable)
	            	{
		                mTouchedView = view;
		                
		                mTouchedView.bringToFront();
		                
		                ((Resizable)(mTouchedView)).setActive(true);

	                    _startX = (int) event.getRawX();
	                    _startY = (int) event.getRawY();
	                    
    					SvgDrawableView drawView = (SvgDrawableView) SheetActivity.this.findViewById(R.id.drw_id_prefix);

						if (drawView !=  null){
	                        drawView.setChangedActiveView(view);
                        } 
	            	}
	            }
	            break;

	        case android.view.MotionEvent.ACTION_UP:
	        	
	            mViewConsumer = false;
	            break;
	            
	        case android.view.MotionEvent.ACTION_MOVE:

	            // Once a second finger is down, moves are ignored until the next DOWN, so a pinch
	            // does not drag the shape.
	            if (mDoubleTouch) break;

        		if (mViewConsumer  && view instanceof Resizable)
        		{
                    return ((Resizable)view).gestureHandler(event);
        		}

	        	if (view instanceof ShapeView)
	        	{
	        		  ((ShapeView)view).setTouched(true);
	        	}
	        	
	            // The deltas are start minus current, so the new margin is old margin minus delta;
	            // e.g. start 200, now 230 gives x = -30 and the left margin grows by 30.
	            int     x = _startX - (int) event.getRawX();
	            int     y = _startY - (int) event.getRawY();
	            
	            if (view instanceof View) 
	            {
	                RelativeLayout.LayoutParams    params = (RelativeLayout.LayoutParams)view.getLayoutParams();
	                
	                int l = params.leftMargin;
	                int t = params.topMargin;
	                
	                int w = pv.getWidth();
	                int h = pv.getHeight(); 
	                
	                // Each axis is clamped on its own: a step that would leave the parent is
	                // dropped, and its start point is kept, so the offset keeps adding up until a
	                // move fits again.
	                if (  (l-x) >= 0 
	                   && (l-x + view.getWidth() <= w)
	                   ) 
	                {
	                	l = l-x;

	                    _startX = (int) event.getRawX();
	                } 
	                if (  (t-y) >= 0 
	                   && (t-y + view.getHeight() <= h)
	                   ) 
	                {
	                	t = t-y;
	                	
	                    _startY = (int) event.getRawY();
	                }
	                params.leftMargin = l;
	                params.topMargin  = t;
	                
	                view.setLayoutParams(params);
	            }
	            break;
	        case android.view.MotionEvent.ACTION_POINTER_DOWN:
	            mDoubleTouch = true;
	            break;

	        case android.view.MotionEvent.ACTION_POINTER_UP:
	            mViewConsumer = false;
	            break;
	        }

	        view.invalidate();
	        return true;
	    }

	    private int     _startX;
	    private int     _startY;
	    private boolean mViewConsumer = false;
    }

	class ShapeTouchListener implements View.OnTouchListener 
    {
	
		@Override
	    public boolean onTouch(View view, MotionEvent event) 
	    {
			
			// Touch coordinates are divided by the zoom to give sheet coordinates, e.g. 300 px at
			// scale 1.5 becomes 200.
			float scaleFactor = mScaleFactor;

        	int x = (int) ((event.getX())/scaleFactor);
        	int y = (int) ((event.getY())/scaleFactor);

    		SheetActivity.this.addShape (x, y);
    		
	        return true;
	        
		}
		
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener 
    {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			// A fling counts only when it is mostly horizontal: horizontal speed above the minimum
			// and vertical speed below twice that minimum.
			if  (Math.abs(velocityX) > mMinScaledFlingVelocity 
				&&
				 Math.abs(velocityY) < mMinScaledFlingVelocity *2
				)
			{
	    		boolean next = false;
	    		
	    		// A negative horizontal velocity is a right-to-left swipe, which goes to the next
	    		// sheet.
	    		if (velocityX < 0)
	    		{
	    			next = true;
	    		}
				
	    		// From the first sheet there is nothing before it, so a backward fling is not
	    		// consumed.
	    		if (mMultiSheetId == 0 && !next) 
	    		{
	    			return false;
	    		
	    		}
	    		
	    		// A forward fling is accepted only while a further sheet exists in mSheets.
	    		if (!next 
	    				|| 
	    				(next && 
	    					(
	    					  mMultiSheetId+1 < mSheets.size()
	    					)
	    				)
	    		  )
	    		{
		    		int position = (next) ? mMultiSheetId + 1 : mMultiSheetId - 1;
		    		
		    		changeMultiSheet(position);
			    	return true;
	
	    		}
			}
			return false;
		}
    }

    private class SlideTouchListener implements View.OnTouchListener
    {
		@Override
		public boolean onTouch(View view, MotionEvent event) 
		{
			return mFlingDetector.onTouchEvent(event);			
		}
    }
	
	private class SelectableFeedback 
	implements AdapterView.OnItemSelectedListener 
	{
		private boolean mFeedback = false;
		private String mExerciseBtbid = null;
		
		public SelectableFeedback(boolean feedback, String exercise_btbid)
		{
			mFeedback = feedback;
			mExerciseBtbid = exercise_btbid;
		}
		
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	    {
	    	
	    	// In read-only mode the selection is left without any effect on the adapter or the
	    	// saved state.
	    	if (mReadOnly) return;
	    	
	    	Spinner spinner = (Spinner) parent;
	    	
			OptionAdapter adapter = (OptionAdapter)spinner.getAdapter();
			
			adapter.setCurrentPosition(position);
	    	
	    	if (mFeedback)
	    	{

	    		Option option = (Option) adapter.getItem(position);
	    		
	    		// With feedback on, a wrong option is reported and the spinner goes back to
	    		// position 0, which calls this listener again.
	    		if (!option.isCorrect()) 

	    		{
	    			Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();
	    			spinner.setSelection(0);
	    		} 
	    	}

	    	if (mExerciseBtbid != null)
	    	{
		    	// The first selection event only arms the reset flag; the state is saved as
		    	// "normal" only on later selections.
		    	if (adapter.isResetToNormal())
		    	{
		    		SharedPreferences.Editor editor = getEditorNew();
			    	
			    	if (editor != null)
		        	{
	    				editor.putString
		        		(
		        			mExerciseBtbid,		        			
		        				"{\"exercise_btbid\":\""+mExerciseBtbid+"\",\"type\": \"exercise_status\", \"status\": \"normal\"}"
	                		);
		    		
	    				// commit writes the value synchronously before returning.
	    				editor.commit();
		    		}
		    	}
		    	else
		    	{
		    		adapter.setResetToNormal(true);
		    	}
	    	}
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) 
	    {}
	    
	    	
	}	
	
	class MyDragListener implements View.OnDragListener
	{

		private boolean feedback;
		private boolean multiple;
		private DraggableExercise draggableExercise;
		private boolean catchAll = false;
		
		public MyDragListener(
								DraggableExercise draggableExercise, 
								Target target
							 )
		{
			
			this.draggableExercise = draggableExercise;
			this.feedback = this.draggableExercise.isFeedback();
			this.multiple = target.isMultiple();
			

		}
		
		public MyDragListener(
								DraggableExercise draggableExercise, 
								boolean multiple
							 )
		{
			
			this.draggableExercise = draggableExercise;
			this.feedback = this.draggableExercise.isFeedback();
			this.multiple = multiple;
			

		}
		
		/**
		 * @param catchAll puts any dropped element back at its original position in the sheet
		 */
		public MyDragListener(boolean catchAll)
		{
			
			this.catchAll = catchAll;

		}


		@Override
		public boolean onDrag(final View v, DragEvent event) 
		{
			int action = event.getAction();
			
			final View view = (View) event.getLocalState();
			
			switch (action) 
			{
			
				// A target that takes a single element refuses the whole drag while it already has
				// a child, so a second element can never be dropped into it.
				case DragEvent.ACTION_DRAG_STARTED:

					Log.d("BOOKTAB", "onDrag"+v.getClass().getCanonicalName());
					
					if (v instanceof LinearLayout) 
					{
						LinearLayout l = (LinearLayout)v;
						
						if (!multiple)
						{
							if (l.getChildCount() > 0)
							{
								return false;
							}
						}


					}

					if (v instanceof FlowLayout) 
					{
						FlowLayout l = (FlowLayout)v;
						if (!multiple)
						{
							if (l.getChildCount() > 0)
							{
								return false;
							}
						}
					}					

					break;
					
				case DragEvent.ACTION_DROP:
					

					// The catch-all listener puts the element back on the base sheet at its stored
					// position scaled by the current zoom, e.g. x 100 at scale 1.5 gives a left
					// margin of 150.
					if (catchAll)
					{
						DraggableElement element = (DraggableElement)view.getTag();
						
						if (element == null) return false;
						
						// Prima dobbiamo rimuovere la view dal suo eventuale padre
						ViewGroup parentView = (ViewGroup) view.getParent();
						
						// A view whose parent is already the base RelativeLayout is refused, so a
						// drop on the sheet only moves elements that sit inside a target.
						if (parentView instanceof RelativeLayout)
						{
							// Se è nella view di base allora non deve essere movibile
							return false;
						}
						parentView.removeView(view);

						int leftMargin = (int) (element.getX()*mScaleFactor);
						int topMargin  = (int) (element.getY()*mScaleFactor);

						int w =  LinearLayout.LayoutParams.WRAP_CONTENT;
						int h =  LinearLayout.LayoutParams.WRAP_CONTENT;

						RelativeLayout.LayoutParams layoutParams;

						// questo lo facciamo per recuperare le misure della immagine 
						if (view instanceof ImageView)
						{
							int ow = (Integer) view.getTag(R.id.original_w_pos);
							int oh = (Integer) view.getTag(R.id.original_h_pos);

							w = ow;
							h = oh;
							
							layoutParams = new RelativeLayout.LayoutParams(w,h);
						}
						else
						{
							layoutParams = new RelativeLayout.LayoutParams(w,h);
						}
					
						layoutParams.leftMargin = leftMargin;
						layoutParams.topMargin  = topMargin;

						mRelativeLayout.addView(view,layoutParams);

						view.setVisibility(View.VISIBLE);

						mDraggableChanged = true;

						return true;

					}

					// abbiamo dei controli aggiuntivi se c'è feedback
					if(this.feedback) 
					{
						
						// Version 1 compares the string tags of the dragged view and the target;
						// version 2 checks whether the target id is among the element's allowed
						// targets.
						if (this.draggableExercise.getVersion() == 1) 
						{
								if( !( (String)(view.getTag()) ).equals( 
										( (String)v.getTag() )
									)
								) 
								{
									Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();
									return false;
								} 
								else 
								{
									mDraggableChanged = true;
									
								}
						} 
						else 
						{
							if ( this.draggableExercise.getVersion() == 2) 
							{
		
								Target currentTarget = (Target)v.getTag();

								DraggableElement element = (DraggableElement)view.getTag();
								
								boolean targetFit = false;
								
								for (Integer target : element.getTargets())
								{
									if (currentTarget.getId() == target.intValue())
									{
										targetFit = true;
										break;
									}
								}
									
								if(!targetFit) 
								{
									Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();
									return false;
								} 
								else 
								{
									mDraggableChanged = true;
									
								}
							}
						}
					}

					// Prima dobbiamo rimuovere la view dal suo eventuale padre
					ViewGroup parentView = (ViewGroup) view.getParent();
					parentView.removeView(view);

					view.setVisibility(View.VISIBLE);
					
					final ViewGroup viewTargetParent = (ViewGroup) v;

					viewTargetParent.addView(view, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));					
					
					viewTargetParent.invalidate();

					mDraggableChanged = true;
					
					break;
				
				// Drag ended also reaches every listener, so the visibility is restored at most
				// once per view through the isShown check; the update is posted to run after the
				// drag has finished.
				case DragEvent.ACTION_DRAG_ENDED:

					// A drop that was not accepted shows the dragged view again
					if (!event.getResult() && !view.isShown()) 
					{
						view.post
						(
								new Runnable() 
								{
									@Override
									public void run() 
									{
										view.setVisibility(View.VISIBLE);									
									}
								}		
						);
					}

				
				// Drag ended falls through to default on purpose, both cases just break.
				default:
					break;
			}
			
			return true;

		}
		
	}

	private final class ItemDraggableListener implements View.OnTouchListener 
	{
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
		    // The view is hidden once the drag starts so that only the drag shadow is seen;
		    // ACTION_DRAG_ENDED shows it again if the drop is not accepted.
		    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
		        // The clip data is empty because the dragged view itself travels as the local
		        // state.
		        ClipData data = ClipData.newPlainText("", "");

		        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
		        view.startDrag(data, shadowBuilder, view, 0);
		        view.setVisibility(View.INVISIBLE);
		        return true;
		    } else {
		        return false;
		    }
		}

	}	
	
	
    /**
     * Holds the activity only through a weak reference, so a pending message cannot keep a
     * finished activity in memory.
     */
    static class PageHandler extends Handler 
    {
        static final int	MSG_SPINNER_RESET	= 1;
        static final int	MSG_EMAIL_SENT      = 2;
        static final int	MSG_EMAIL_FAILED    = 3;
        
        static final int    MSG_CURRENT_STATE   = 4;
        private final WeakReference<SheetActivity> mTarget;

        PageHandler(SheetActivity target) 
        {
            mTarget = new WeakReference<SheetActivity>(target);
        }

        @Override
        public void handleMessage(Message msg)
        {
            SheetActivity    target = mTarget.get();
            Bundle          data = msg.getData();
            
            // The activity may already have been collected
            if (target == null) return;
            
            switch (msg.what)
            {
            case MSG_SPINNER_RESET:
            	
            	// The two spinner positions travel in arg1 and arg2, and the reset flag in the
            	// bundle.
            	if (data.getBoolean("reset", false))
            	{
                	target.setSpinnerPosition(msg.arg1, msg.arg2, true);
            	}
            	else
            	{
                	target.setSpinnerPosition(msg.arg1, msg.arg2, false);            		
            	}
            	break;

            case MSG_EMAIL_SENT:

            	target.onEmailSent();
            	break;

            case MSG_EMAIL_FAILED:

            	// msg.obj must be a String, as emailFailed sets it.
            	target.onEmailError((String) msg.obj);
            	break;

            case MSG_CURRENT_STATE:

            	target.setCurrentState();
            	break;

            default:
                break;
            }
        }

        public void sendSpinnerPosition(int position_0, int position_1, boolean reset)
        {
            Message   msg   = new Message();
            
            msg.what = MSG_SPINNER_RESET;
            
            msg.arg1 = position_0;
            msg.arg2 = position_1;

            Bundle data = new Bundle();
            data.putBoolean("reset", reset);
            
            msg.setData(data);
            
            sendMessage(msg);
            
        }        
        
        public void emailSent()
        {
            Message   msg   = new Message();
            
            msg.what = MSG_EMAIL_SENT;
            
            sendMessage(msg);
        	
        }

        public void emailFailed(String message)
        {
            Message   msg   = new Message();
            
            msg.what = MSG_EMAIL_FAILED;
            
            msg.obj = message;
            
            sendMessage(msg);
        	
        }

        void sendGetCurrentState() 
        {
            Message   msg   = new Message();
            
            msg.what = MSG_CURRENT_STATE;
            
            sendMessage(msg);
        	
        }
    }

	@Override
	public boolean onOpenQuadernoPlus() {
		return false;
	}

	@Override
	public boolean onOpenVolumesMaps(){
		return false;
	}
	@Override
	public boolean onOpenMaps() {
		return false;
	}

	@Override
	public boolean onOpenSegnalibri() {
		return false;
	}

	@Override
	public boolean onOpenSettings() {
		return false;
	}

	@Override
	public boolean onOpenFragment(Fragment fragment, String tag) {
		return false;
	}

	@Override
	public void setVirtualClassId(String mClassToken, String name) {
		
	}

	@Override
	public void onOpenUnit(String id, String cover, String title) {
		
	}

	@Override
	public void onOpenUnit(String id, String cover, int session) {
		
	}

	@Override
	public void terminateMediaPlayer() {
		
	}

}
