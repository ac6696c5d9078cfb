package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.fragments.DictionaryFragment;
import it.dordalix.booktab.fragments.ResourceDownloadingFragment;
import it.dordalix.booktab.fragments.VideoPlayerFragment;
import it.dordalix.booktab.handler.DownloadingHandlerThread;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.service.ResourceDownloaderService;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.Resizable;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.StoppableScrollView;
import it.dordalix.booktab.view.SvgDrawableView;
import java.util.UUID;

public class SheetActivity extends Activity 
	implements
		OnResizableViewActionListener,
		OnVideoPlayerActionListener,
		ResourceMissingInterface,
		ReloadSheetInterface,
		PDFReader.PDFReaderListener,
		MenuFragmentInterface {

	private String 			mVolumeId;
	private Activity 		mContext;
	private float 			mScaleFactor	= 1.0f;
	private Sheet 			mSheet;
	private Unit			mUnit;
	private SparseArray<LinkTarget> 			mSheets;
	private RelativeLayout  	mRelativeLayout;
	private StoppableScrollView mScrollView;
	private VideoPlayerFragment mVideoPlayerFragment;
	private SlideTouchListener mSlideTouchListener;
	private ShapeMoverTouchListener mShapeMoverTouchListener;
	private ShapeTouchListener mShapeTouchListener;
	private View mTouchedView;
    PageHandler mDelayedRenderer = new PageHandler(this);
    
    private ShapeManager mShapeManager = new ShapeManager(this);
    private boolean mMovingObject = false;
    private String mCurrentState = null;
	private StateQueueManager mStateQueueManager = null;
	private boolean mBtbidEnable = false;
	
	//video
	private boolean mVideoSubtitle = false;
	private int mVideoPosition = 0;
	private boolean mVideoPlaying = false;
	
	//dictionary
	private FragmentManager mFragmentManager;
	
	private String mPlusbookIsbn = "";
	
	private String mVirtualClassId = "";

	private Volume mVolume;
	
	Messenger mResourceService = null;
	
	class ShapeTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent arg1) {
			// Touch coordinates are divided by the scale factor so shapes are stored in unscaled
			// sheet units; addShape multiplies them back for layout. At scale 2.0 a touch at x=300
			// is stored as 150 and placed at leftMargin 300.
			float scaleFactor = mScaleFactor;
			int x = (int)(arg1.getX() / scaleFactor);
			int y = (int)(arg1.getY() / scaleFactor);
			addShape(x, y);
			return true;
		}
		
	}

	
	/**
	 * Passing true makes taps on the shapes layer create shapes; false stops that, as the drawing
	 * tools do before enabling the drawing area.
	 */
	private void attachShapeListener(boolean u) {
		int id = R.id.shape_id_prefix;
		
		View shapeLayer = findViewById(id);
		if(shapeLayer == null) {
			Log.e("BOOKTAB", "shapeLayer per sheet  nullo");
			return;
		}
		if(u) {
			if(mShapeTouchListener == null) {
				mShapeTouchListener = new ShapeTouchListener();
			}
			shapeLayer.setOnTouchListener(mShapeTouchListener);
		} else {
			shapeLayer.setOnTouchListener(null);
		}
	}
	
	/**
	 * The three arrow tools differ only in type and line type; each first turns off shape creation
	 * so a tap draws instead of adding a shape.
	 */
	public void onDrawArrowDoubleClicked(View v) {
		attachShapeListener(false);
		doActivateDrawableArea(Color.BLACK, 255);
		int id = R.id.drw_id_prefix;
		SvgDrawableView drawableArea = (SvgDrawableView) findViewById(id);
		
		if(drawableArea != null) {
			drawableArea.setSize(6.0f);
			drawableArea.setType(5);
			drawableArea.setLineType(0);
		}
	}
	
	public void onDrawArrowDottedClicked(View v) {
		attachShapeListener(false);
		doActivateDrawableArea(Color.BLACK, 255);
		int id = R.id.drw_id_prefix;
		SvgDrawableView drawableArea = (SvgDrawableView) findViewById(id);
		
		if(drawableArea != null) {
			drawableArea.setSize(6.0f);
			drawableArea.setType(4);
			drawableArea.setLineType(1);
		}
	}
	
	public void onDrawArrowDoubleDottedClicked(View v) {
		attachShapeListener(false);
		doActivateDrawableArea(Color.BLACK, 255);
		int id = R.id.drw_id_prefix;
		SvgDrawableView drawableArea = (SvgDrawableView) findViewById(id);
		
		if(drawableArea != null) {
			drawableArea.setSize(6.0f);
			drawableArea.setType(5);
			drawableArea.setLineType(1);
		}
	}
	
	/**
	 * Only the square and circle radio buttons create a shape; any other selection, or none, adds
	 * nothing.
	 */
	private void addShape(int x, int y) {
		RadioGroup group = (RadioGroup) findViewById(R.id.shapeType);
		int selectedId = group.getCheckedRadioButtonId();
		switch(selectedId) {
		case R.id.shapeSquare:
			addShape(x, y, 0);
			break;
		case R.id.shapeCircle:
			addShape(x, y, 1);
			break;
		}
		
	}

	/**
	 * Shape size in unscaled sheet units; at scale 1.5 the view is (int)(150 * 1.5) = 225 pixels
	 * wide and tall.
	 */
	private static final int shapeDim = 150;
	
	/**
	 * Questo metodo crea un oggetto shape sulla base dei dati forniti come parametri.
	 * Crea anche una vista per la shape e la aggiunge al layout
	 * 
	 * @param x
	 * @param y
	 * @param shapeType
	 */
	private void addShape(int x, int y, int shapeType) {

		// Id
		UUID uuid = UUID.randomUUID();
		
		// BTBID PER STATE QUEUE MANAGER
		String btbid = getBtbid();

		// Save su database
		// Metadati sulla shape
		Shape shape = new Shape();
		shape.setBTBID(btbid);
		shape.setUUID(uuid.toString());
		shape.setX(x);
		shape.setY(y);
		shape.setW(shapeDim);
		shape.setH(shapeDim);
		shape.setRotation(0f);
		shape.setType(shapeType);
		
		// summary
		String summaryId = mUnit.getBtbid();
		// Shapes are saved under the unit's btbid, or under mUnitId when the unit has no btbid.
		if(summaryId == null) {
			summaryId = mUnitId;
		}
		mShapeManager.save(mVirtualClassId, btbid, mVolumeId, summaryId, shape);
		
		// Crea la view in base al tipo di shape
		
		RelativeLayout shapesLayer = (RelativeLayout) findViewById(R.id.shape_id_prefix);
		int width = (int) (shapeDim * mScaleFactor);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
		params.topMargin = (int) (y * mScaleFactor);
		params.leftMargin = (int) (x * mScaleFactor);
		
		ShapeView shapeView = new ShapeView(this);
		shapeView.setShape(shape.getType());
		shapeView.setRotation(shape.getRotation());
		shapeView.setTag(shape);
		// The starting offset tag begins at 0 for a new shape.
		shapeView.setTag(R.id.shape_starting_offset, 0);
		shapeView.setOnChangeActiveViewListener(this);
		
		shapesLayer.addView(shapeView, params);
		
		// Così come avviene con il manina-done anche in questo caso clicco sul pulsante done della barra delle shape
		LinearLayout ll = (LinearLayout) findViewById(R.id.shapesbar);
		if(ll != null) {
			Button bt = (Button) ll.findViewById(R.id.btn_done);
			bt.performClick();
		}
		View v = findViewById(R.id.manina);
		if(v != null) {
			this.onManinaClicked(v);
			shapeView.setActive(true);
			mTouchedView = shapeView;
		}
		// Sync events are queued only when btbid is enabled, a current state exists and a queue
		// manager is set; otherwise the change stays local.
		if(mBtbidEnable && mCurrentState != null && mStateQueueManager != null) {				
			Log.d("BOOKTAB","SYNC shape " + uuid.toString() + " creato");
			mStateQueueManager.queue(mCurrentState,uuid.toString(),"create","annotation",mVolumeId,mUnitBtbid,"shape");
		}
	}
	
	/**
	 * The slide listener is attached or removed only when mSheets holds at least one entry; with
	 * an empty mSheets the scroll view's touch listener is left as it is.
	 */
	private void changeStopScrollStatus(boolean status) {
		if(status) {
			mScrollView.setStopped(true);
			if(mSheets.size() > 0) {
				mScrollView.setOnTouchListener(null);
			}
		} else {
			mScrollView.setStopped(false);
			if(mSheets.size() > 0) {
				mScrollView.setOnTouchListener(mSlideTouchListener);
			}
		}
	
	}
	

	public void onManinaDoneClicked(View v) {
		View barra = findViewById(R.id.maninabar);
		View toolbar = findViewById(R.id.toolsbar);
		toolbar.setVisibility(View.VISIBLE);
		barra.setVisibility(View.GONE);
		View manina = findViewById(R.id.manina);
		
		if(manina != null) {
			onManinaClicked(manina);
		}
	}
	
	/**
	 * Toggles move mode. Entering it swaps the tools bar for the move bar, stops the scroll view
	 * and puts the mover listener on every ShapeView. Leaving it deactivates the touched view,
	 * saves shapes and drawings and removes those listeners.
	 */
	public void onManinaClicked(View v) {
		// Sibling toggle buttons are switched off first by clicking them, so their handlers run
		// before this mode starts.
		untoggleBrothers(v);
		mMovingObject = !mMovingObject;
		if(mMovingObject) {
			View barra = findViewById(R.id.maninabar);
			View toolbar = findViewById(R.id.toolsbar);
			toolbar.setVisibility(View.GONE);
			barra.setVisibility(View.VISIBLE);
		}
		// The toggled tag is read back by untoggleBrothers; without it this button would never be
		// switched off by a sibling.
		v.setTag(R.id.imagebutton_toggled, mMovingObject);
		ImageButton ib = (ImageButton) v;
		if(mMovingObject) {
			ib.setImageResource(R.drawable.qz2_move);
		} else {
			ib.setImageResource(R.drawable.qz2_move);
		}
		
		// Se la manina è stoppata devo anche stoppare lo scrollview
		changeStopScrollStatus(mMovingObject);
		
		SvgDrawableView drawArea = (SvgDrawableView) findViewById(R.id.drw_id_prefix);
		if(mMovingObject == false) {
			if(mTouchedView != null) {
				if(mTouchedView instanceof Resizable) {
					((Resizable)mTouchedView).setActive(false);
				}
				mTouchedView.invalidate();
				mTouchedView = null;
			}
			
			saveShapes();
			// Salvo le infografiche della SvgDrawableView
			saveDrawableArea();
		}
		if(drawArea != null) {
			drawArea.setTouchMoving(mMovingObject);
		}
		
		if(mShapeMoverTouchListener == null) {
			mShapeMoverTouchListener = new ShapeMoverTouchListener();
		}
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.shape_id_prefix);
		for(int i = 0; i < rl.getChildCount(); i++) {
			View child = rl.getChildAt(i);
			if(child instanceof ShapeView) {
				if(mMovingObject) {
					child.setOnTouchListener(mShapeMoverTouchListener);
				} else {
					child.setOnTouchListener(null);
				}
			}
		}
	
	}
	
	/**
	 * Calls performClick on every sibling ImageButton whose toggled tag is Boolean true, so only
	 * one toggle in the bar stays active. Each click runs that button's own handler, which can
	 * change shared state such as mMovingObject.
	 */
	private void untoggleBrothers(View v) {
		ViewGroup vg = (ViewGroup) v.getParent();
		int count = vg.getChildCount();
		for(int i = 0; i < count; i++) {
			View child = vg.getChildAt(i);
			if(!child.equals(v)) {
				if(child instanceof ImageButton) {
					ImageButton ib = (ImageButton) child;
					Object t = ib.getTag(R.id.imagebutton_toggled);
					if(t != null && t instanceof Boolean) {
						if((Boolean)t == true) {
							ib.performClick();
						}
					}
				}
			}
		}
	}	
	
	/**
	 * Clears the active view so only one Resizable shows as active at a time.
	 */
	private void onResetTouchedView() {
		if(mTouchedView != null) {
			if(mTouchedView instanceof Resizable) {
				((Resizable)mTouchedView).setActive(false);
				mTouchedView.invalidate();
			}
		}
		mTouchedView = null;
	}
	

	@Override
	public void setChangedActiveView(View v) {
		onResetTouchedView();
	}

	/**
	 * The view is removed from its parent even when the object is null; only a Shape object is
	 * deleted from storage and queued for sync.
	 */
	@Override
	public void removeItem(View v, Object object) {
		RelativeLayout parent = (RelativeLayout)v.getParent();
		parent.removeView(v);
		if(object != null) {
			if(object instanceof Shape) {
				String uuid = ((Shape)object).getUUID();
				mShapeManager.delete(uuid);
				if(mBtbidEnable && mCurrentState != null && mStateQueueManager != null) {
					Log.d("BOOKTAB","SYNC shape " + uuid + " cancellato");
					mStateQueueManager.queue(mCurrentState,uuid,"delete","annotation",mVolumeId,mUnitBtbid,"shape");
				}
			}
		} else {
			Log.e("BOOKTAB", "removeItem chiamato ma item è nullo ");
		}
	}
	
	
	/**
	 * The save is posted 100 ms later on mDelayedRenderer instead of running at once. It reads
	 * layout params, which then reflect the layout after the last move or resize.
	 */
	private void saveShapes() {
		    Runnable run = new Runnable() {

		        @Override
		        public void run() {
		            saveShapesDelayed();
		        }
		    };
		    mDelayedRenderer.postDelayed(run, 100);
	    }
	
	/**
	 * Only ShapeViews that report isTouched are written back; the others keep what is already
	 * stored. Geometry is converted to unscaled units so the saved value does not depend on the
	 * current zoom.
	 */
	private void saveShapesDelayed() {
		RelativeLayout shapesLayer = (RelativeLayout) findViewById(R.id.shape_id_prefix);
		if(shapesLayer == null) {
			Log.e("BOOKTAB", "shapesLayer di sheet nulla");
		} else {
			int count = shapesLayer.getChildCount();
			int i = 0;
			while(i < count) {
				View child = shapesLayer.getChildAt(i);
				if(child instanceof ShapeView) {
					ShapeView v = (ShapeView)shapesLayer.getChildAt(i);
					RelativeLayout.LayoutParams ps = (RelativeLayout.LayoutParams) child.getLayoutParams();
					Shape object = (Shape) child.getTag();
					if(object == null) {
						// A ShapeView without a Shape tag is skipped and only logged, because
						// there is nothing to save it under.
						Log.d("BOOKTAB", "Trovato figlio di tipo " + child.getClass().getCanonicalName() + " ma senza UUID");
					} else {
						if(v.isTouched()) {
							object.setX(getNotScaledLength(ps.leftMargin));
							object.setBTBID(getBtbid());
							object.setY(getNotScaledLength(ps.topMargin));
							object.setW(getNotScaledLength(ps.width));
							object.setH(getNotScaledLength(ps.height));
							// The z order is the child's index in the shapes layer, so the
							// stacking order in the layout becomes the saved depth. The index also
							// counts children that are not ShapeViews.
							object.setZ(i);
							object.setRotation(child.getRotation());
							mShapeManager.save(object);
							if(mBtbidEnable && mCurrentState != null && mStateQueueManager != null) {
								Log.d("BOOKTAB","SYNC shape " + object.getUUID() + " modificato");
								mStateQueueManager.queue(mCurrentState,object.getUUID(),"update","annotation",mVolumeId,mUnitBtbid,"shape");
							}
						} else {
							Log.d("BOOKTAB","ShapeView non toccata");
						}
					}
				}
				i++;
			}
		}
	}

	/**
	 * Questo method gestisce le notifiche dal video player
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1111 carries the video player state. If the player fragment no longer
		// exists the values are kept in fields to be applied later; any result other than
		// RESULT_OK is ignored.
		if(requestCode == 1111) {
			switch(resultCode) {
			case Activity.RESULT_OK:
				Bundle extras = data.getBundleExtra("videoState");
				boolean videoPlaying = extras.getBoolean("VIDEOPLAYING");
				boolean videoSubtitle = extras.getBoolean("VIDEOSUBTITLE");
				int videoPosition = extras.getInt("VIDEOPOSITION");
				if(mVideoPlayerFragment != null) {
					Log.d("BOOKTAB","onActivityResult video: " + videoPosition + " " + videoPlaying + " " + videoSubtitle);
					mVideoPlayerFragment.resumeCurrentState(videoPosition, videoPlaying, videoSubtitle);
				} else {
					Log.d("BOOKTAB","onActivityResult SENZA  mVideoPlayerFragment: " + videoPosition + " " + videoPlaying + " " + videoSubtitle);
					mVideoPosition = videoPosition;
					mVideoSubtitle = videoSubtitle;
					mVideoPlaying = videoPlaying;
				} 
				break;
			}
		}
	}
	/**
	 * Converts a scaled pixel length back to sheet units, truncating toward zero. At scale 1.5 a
	 * margin of 100 gives (int)66.6 = 66, so a position can lose up to one unit on each save.
	 */
	private int getNotScaledLength(float len) {
		return (int)(len / mScaleFactor);
	}

	/**
	 * Questo method segnala il cambio dallo stato fullscreen al suo opposto (e
	 * viceversa)
	 * 
	 * @param status
	 */
	@Override
	public void setFullscreen(boolean status) {
		
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction().remove(mVideoPlayerFragment).commit();
		if(status) {
			// Aggiungere una view al layout che occupi tutta la pagina
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			RelativeLayout relativeLayout = new RelativeLayout(mContext);
			relativeLayout.setId(R.id.sheet_relative_layout_video_id);
			mRelativeLayout.addView(relativeLayout, lp);

			// poi aggiungerci il framelayout
			fm.beginTransaction().add(R.id.ext_sheet_container, mVideoPlayerFragment, "videoplayer")
					.commit();
		}
	}
	
	/* DOWNLOAD RISORSE */

	private UnitResourceManager mUnitResourceManager;
	private String mUnitBtbid;
	private String mUnitId;
	
	// service di download
	private boolean mDownloaderBound;

	/**
	 * The bound flag is set as soon as bindService is called, without waiting for the connection,
	 * so unbind can run before the service is connected.
	 */
	protected void doBindDownloaderService()
	{
		getApplicationContext().bindService(new Intent(this, ResourceDownloaderService.class), mResourceDownloaderConnection,Context.BIND_AUTO_CREATE);
		mDownloaderBound = true;
	} 

	/**
	 * Guarded by the flag so unbinding twice does not reach unbindService a second time.
	 */
	protected void doUnbindDownloaderService()
	{
		if ( mDownloaderBound )
		{
			getApplicationContext().unbindService(mResourceDownloaderConnection);
			mDownloaderBound = false;
		}
	}

	@Override
	public Unit getUnit() {
		return mUnit;
	}
	
	/* Avvio download risorsa */
	@Override
	public void startDownloadResource(UnitBase unitBase, Resource res)
	{
		String unitId = "", unitBtbid = "";
		// ho unit o chapter?

		if (unitBase!=null)
		{
			Log.tagFiltering(".......ho unitBase");
			unitId = unitBase.getUnitId();
			unitBtbid = unitBase.getBtbidReal();
		}
		else
			Log.e("MANCANO PARAMETRI INFO UNITA CHAPTER O UNIT");

		if ( mUnitResourceManager==null )
			mUnitResourceManager = new UnitResourceManager(SheetActivity.this);

		// download della risorsa
		Message msg = new Message();                                  
		// Message code 4 is the download request understood by the downloader service.
		msg.what = 4;          

		Bundle b = new Bundle();
		b.putString("volumeId", mVolumeId);
		b.putString("volumePlus", this.mPlusbookIsbn);
		b.putString("unitId", unitId);
		b.putString("unitBtbid", unitBtbid);
		b.putString("resourceType", res.getType());
		b.putString("resourceLabel", res.getLabel());
        
		msg.setData(b);

		Log.d("BOOKTAB","unit.getUnitId()"+unitId);
		try                                                           
		{                                                             
			mResourceService.send(msg);
			mUnitResourceManager.updateResourceState(mVolumeId, unitId, unitBtbid,res.getType(), 25);
		}                                                             
		catch (RemoteException e)                                     
		{                                                             
			Log.e("BOOKTAB",e.getMessage(),e);
		}
	}
	@Override
	public void onResourceDownloaded(String resLabel) {

		Toast.makeText(this, "Risorsa " + resLabel + " scaricata correttamente", Toast.LENGTH_SHORT).show();
	
	}

	@Override
	public void onResourceDownloadFailed(String resLabel) {

		Toast.makeText(this, "Errore scaricamento risorsa: " + resLabel, Toast.LENGTH_SHORT).show();
	
	}

	@Override
	public void finishActivity() {
		finish();
	}
	
	//animazione download all'avvio della risorsa
	private DownloadingHandlerThread mDht;

	/**
	 * Shows the downloading fragment over the sheet content and starts the thread that drives it
	 * for the current unit.
	 */
	@Override
	public void showFragmentDownloading(String resType,View v) {
		//animazione download all'avvio della risorsa
		ResourceDownloadingFragment fragment = new ResourceDownloadingFragment();
		fragment.setResourceType(resType);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.sheet_content, fragment, "f_resource_downloading");
		ft.show(fragment);
		ft.commit();

		mDht = new DownloadingHandlerThread();
		mDht.downloadingThread(-1, resType, mVolumeId, mVolume.getUnit(mUnitId),mUnitResourceManager, fragment, v);
		mDht.setIsadded(true);
	}
	
	//dictionary
	private void openDictionary(final String dictionary_id)
	{
		Fragment check_fragment = mFragmentManager.findFragmentByTag("f_dictionary");
		if (check_fragment!=null)
		{
			if (((DictionaryFragment)check_fragment).getDictionaryId().equals(dictionary_id))
			{				
				return;
			}
			{
				if (((DictionaryFragment)check_fragment).isServiceDownloading())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(SheetActivity.this);
					builder
						.setMessage(R.string.msg_stop_download_glossary)
						.setCancelable(false)
						.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								removeFragment();
								createDictionary(dictionary_id);
							}
						}
						)
						.setNegativeButton("No",null);
				
					AlertDialog diag = builder.create();
					diag.show();
				}
				else
				{
					removeFragment();
					createDictionary(dictionary_id);
				}
			}
		}
		else
		{
			createDictionary(dictionary_id);
		}
	}
	
	/**
	 * Both the fragment and its inflated container are removed, so a later createDictionary can
	 * add a fresh container without duplicates.
	 */
	private void removeFragment()
	{
		Fragment f = mFragmentManager.findFragmentByTag("f_dictionary");
		mFragmentManager.beginTransaction().remove(f).commit();
		
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.sheet_content);
		rl.removeView(rl.findViewById(R.id.rl_external_dictionary));
	}

	/**
	 * The container layout must be added before the transaction, because the fragment is placed
	 * into rl_dictionary_fragment inside it.
	 */
	private void createDictionary(String dictionary_id)
	{
		RelativeLayout contentSheet = (RelativeLayout)findViewById(R.id.sheet_content);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout inflatedRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.dictionary_layout, null);
		
		contentSheet.addView(inflatedRelativeLayout);
		
		DictionaryFragment dictionaryFragment = new DictionaryFragment();
		dictionaryFragment.setParams(mVolumeId, this.mPlusbookIsbn, dictionary_id);
		FragmentTransaction trans = mFragmentManager.beginTransaction();
		trans.replace(R.id.rl_dictionary_fragment, dictionaryFragment, "f_dictionary");
		trans.commit();
	}

	
	/**
	 * Closes the dictionary, asking for confirmation while its download service is running.
	 */
	public void closeDictionary(View view)
	{
		DictionaryFragment df = (DictionaryFragment)mFragmentManager.findFragmentByTag("f_dictionary");
		if (df!=null)
		{
			if (df.isServiceDownloading())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SheetActivity.this);
				builder
					.setMessage(R.string.msg_stop_download_glossary)
					.setCancelable(false)
					.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							removeFragment();
						}
					}
					)
					.setNegativeButton("No",null);
					
				AlertDialog diag = builder.create();
				diag.show();
			}
			else
			{
				removeFragment();
			}
		}
	}

	/**
	 * True only when a sheet is loaded and it has no btbid; with no sheet it is false.
	 */
	@Override
	public boolean isBtbidEnable() {
		if( mSheet != null && mSheet.getBtbid() == null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void OnPageChanged(int pageNumber) {
		
	}

	@Override
	public void OnPageDisplayed(Canvas canvas, int posX, int posY,
			int pageWidth, int pageHeight, int pageNumber, float zoomLevel) {
		
	}

	@Override
	public void OnSelecting() {
		
	}

	@Override
	public void OnSelectEnd(String text) {
		
	}

	@Override
	public void OnLongPress() {
		
	}

	@Override
	public void doChangeProgessBarVisibility(boolean status) {
		
	}

	@Override
	public boolean onOpenAppunti() {
		return false;
	}

	@Override
	public void handleSlideMenu() {
		
	}

	@Override
	public boolean onOpenAbout() {
		return false;
	}

	@Override
	public void doLock() {
		
	}

	@Override
	public boolean onLogout() {
		return false;
	}

	@Override
	public void doCloseFlipbar(int position) {
		
	}

	@Override
	public boolean onOpenAccount() {
		return false;
	}

	@Override
	public boolean onOpenCloud() {
		return false;
	}

	@Override
	public void doRefresh() {
		
	}

	@Override
	public AccountManager getAccountManager() {
		return null;
	}

	@Override
	public String getVolumeId() {
		return null;

	}

	@Override
	public Volume getVolume() {
		return null;
	}

	@Override
	public void handleSlideMenuLeft() {
		
	}

	@Override
	public void doCloseFlipbarLeft(int position) {
		
	}

	@Override
	public boolean onOpenClassiVirtuali() {
		return false;
	}


	@Override
	public boolean onCloseFragment(boolean withAnimation) {
		return false;
	}

	@Override
	public boolean onCloseFragmentLeft(boolean withAnimation) {
		return false;
	}

	@Override
	public boolean isMediaPlayerPlaying() {
		return false;
	}

	@Override
	public boolean isVirtualClassActive(String virtualClassId, String myuserId) {
		return false;
	}
	
	@Override
	public BooktabApiAAHCProvider getBooktabApiProvider() {
		return null;
	}

	@Override
	public BooktabApplication getBooktabApplication() {
		return null;
	}

	@Override
	public void changeVirtualStatePublic(String btbId, String badgeColor,String text) {
		
	}

}
