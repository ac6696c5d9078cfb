package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.MailErrorManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.HtmlUtil;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.StoppableHorizontalScroll;
import it.dordalix.booktab.view.StoppableScrollView;
import it.dordalix.booktab.view.SvgDrawableView;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

public class SheetActivity extends Activity implements OnResizableViewActionListener, OnVideoPlayerActionListener, ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener, MenuFragmentInterface {
	private int mPageId = 0, mSheetId = 0, mMultiSheetId = 0;
	
	private BooktabApplication mApplication;
	private AccountManager	mAccountManager;
    private Activity 		mContext;

    private String mVolumeId;
	private String mUnitId;
	private String mUnitBtbid;

	private float mScaleFactor = 1; 
	
	PageHandler mDelayedRenderer = new PageHandler(this);
    
    private boolean mBtbidEnable = false;
    private String mVirtualClassId ="";
    private String mCurrentState=null;
    private Unit mUnit;
    private Sheet mSheet;
    private SparseArray<LinkTarget> mSheets;
    private boolean mReadOnly = false;
	
	public static Intent getActionHandler(Context context, String volumeId, String unitId, int pagenum, int sheetNumber, int multisheetNumber, String linkBTBID) {
    	Intent nAction = new Intent(context, SheetActivity.class);
    	
    	nAction.putExtra("evid", volumeId);
    	nAction.putExtra("euid", unitId);
    	nAction.putExtra("epid", pagenum);
    	nAction.putExtra("esid", sheetNumber);
    	nAction.putExtra("linkbtbid", linkBTBID);
    	nAction.putExtra("emsid", multisheetNumber);

		
    	return nAction;
	}
	
	public static Intent getActionHandler(Context context, String volumeId, String unitId, int pagenum, int sheetNumber,int multisheetNumber) {
    	Intent nAction = new Intent(context, SheetActivity.class);
    	
    	nAction.putExtra("evid", volumeId);
    	nAction.putExtra("euid", unitId);
    	nAction.putExtra("epid", pagenum);
    	nAction.putExtra("esid", sheetNumber);
    	nAction.putExtra("emsid", multisheetNumber);
    	return nAction;
	}

	private SvgDrawableView 			mDrawingView;
	private ImageView 					mOldDrawingView;
	
	private InkManager					mInkManager = new InkManager(this);
	private ShapeManager				mShapeManager = new ShapeManager(this);
	private StateQueueManager			mStateQueueManager=null;

	private SlideTouchListener 			mSlideTouchListener;
	
	private StoppableScrollView 		mScrollView;
	private StoppableHorizontalScroll	mHScroll;
	
	/**
	 * Returns the PNG path for this sheet's old drawing layer, creating the volume/unit folders if
	 * needed. The file name is page_sheet_multisheet, e.g. "3_0_1.png" for page 3, sheet 0,
	 * multisheet 1.
	 */
	private File getDataImage() {
		String path = mApplication.getLocalDataPath().getAbsolutePath() + File.separator + mVolumeId + File.separator + mUnitId;
		File ret = new File(path);
		if (!ret.exists())
			ret.mkdirs();
		
		// The file itself is not created here. Only the parent directories are made to exist.
		path = path + File.separator + "" + mPageId + "_" + mSheetId + "_" + mMultiSheetId + ".png";
		return new File(path); 
	}

	
	public void onDrawingPenClicked(View v) {
		this.untoggleBrothers(v);
		View penBar = findViewById(R.id.penbar);
		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		((RadioGroup) penBar.findViewById(R.id.radioColor)).check(R.id.radioBlack);
		((RadioGroup) penBar.findViewById(R.id.radioDimensions)).check(R.id.radioSmall);
		((RadioGroup) penBar.findViewById(R.id.radioStyle)).check(R.id.radioFree);
		
		penBar.setVisibility(View.VISIBLE);

		doActivateDrawableArea(Color.BLACK, 0xff);
	}
	
	public void onDrawingPenDone(View v) {
		findViewById(R.id.penbar).setVisibility(View.GONE);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		
		doDeactivateDrawableArea();
	}
	
	/**
	 * When an old PNG drawing layer exists, erasing needs it removed first. Confirming clears
	 * every annotation on the sheet, not just the PNG, before the eraser bar opens.
	 */
	public void onDrawingEraserClicked(View v) {
		this.untoggleBrothers(v);
		if (mOldDrawingView != null) {
			new AlertDialog.Builder(SheetActivity.this).setMessage(R.string.msg_delete_old_tratti)
			.setCancelable(false).setPositiveButton("Sì",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onDrawingBinConfirmed();
							onDrawingEraserClickedOk();
						}
					}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).create().show();
		} else {
			onDrawingEraserClickedOk();
		}
	}

	public void onDrawingEraserClickedOk() {
		View penBar = findViewById(R.id.eraserbar);
		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		
		penBar.setVisibility(View.VISIBLE);

		// The eraser draws with a transparent colour at full alpha.
		doActivateDrawableArea(Color.TRANSPARENT, 0xff);
	}

	public void onDrawingEraserDone(View v) {
		findViewById(R.id.eraserbar).setVisibility(View.GONE);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		
		doDeactivateDrawableArea();
	}
	
	public void onSendPdfClicked(View v) {
		this.untoggleBrothers(v);
		onSendMail();
	}

	
	public void onDrawingBinClicked(View v) {
		this.untoggleBrothers(v);
		
		new AlertDialog.Builder(this).setMessage("Vuoi cancellare tutte le annotazioni grafiche su questa pagina?")
		.setCancelable(false).setPositiveButton("Sì",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onDrawingBinConfirmed();
					}
				}).setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create().show();
	}

	
	private void onDrawingBinConfirmed() {
		deleteDrawable();
	}
	
	private void deleteDrawable() {
		String btbid;
		if (mOldDrawingView != null) {
			mOldDrawingView.setVisibility(View.GONE);
			// The saved PNG for this sheet is removed together with its view, so it will not be
			// shown again the next time the sheet is opened.
			getDataImage().delete();
			((ViewGroup)(mOldDrawingView.getParent())).removeView(mOldDrawingView);
			mOldDrawingView = null;
		}
		btbid=this.getBtbid();
		if ( mBtbidEnable && mCurrentState!=null ) {
			// The sync queue is filled before the local delete below, because the UUID lists are
			// read from the rows that the delete removes.
			for ( String i : mInkManager.getTrattiListByRef(mVirtualClassId, mVolumeId, btbid)) {
				mStateQueueManager.queue(mCurrentState, i, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
			}
			for ( String todel : mShapeManager.getShapesListByRef(mVirtualClassId, mVolumeId, btbid))
				mStateQueueManager.queue(mCurrentState, todel, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
		}
		mInkManager.deleteByBtBid(mVirtualClassId, mVolumeId, btbid);
		// Reloading the drawing view from the now-empty ink store clears the strokes on screen
		// without a separate reset call.
		addTratti(mDrawingView);
		
		mShapeManager.deleteByBtBid(mVirtualClassId, mVolumeId, btbid);
		RelativeLayout shapeIdPrefix = (RelativeLayout) findViewById(R.id.shape_id_prefix);
		if (shapeIdPrefix != null)
			shapeIdPrefix.removeAllViews();
	}
	
	public void onDrawingHighlighterClicked(View v) {
		View penBar = findViewById(R.id.highlighterbar);
		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		((RadioGroup) penBar.findViewById(R.id.radioColor)).check(R.id.radioYellow);
		((RadioGroup) penBar.findViewById(R.id.radioDimensions)).check(R.id.radioSmall);
		((RadioGroup) penBar.findViewById(R.id.radioStyle)).check(R.id.radioFree);
		
		penBar.setVisibility(View.VISIBLE);
		
		doActivateDrawableArea(BooktabApplication.PEN_YELLOW, 90);
	}
	
	public void onDrawingHighlighterDone(View v) {
		findViewById(R.id.highlighterbar).setVisibility(View.GONE);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		
		doDeactivateDrawableArea();
	}

	public void onChangePenColorClicked(View v) {
		setChangePenColorClicked(v, R.id.drw_id_prefix);
	}

	private void setChangePenColorClicked(View v, int drwId) {
        boolean checked = ((RadioButton) v).isChecked();
        
        
        // Each "break" sits inside its case whatever the indentation suggests. An unchecked button
        // therefore changes nothing and does not fall through.
        switch(v.getId()) {
            case R.id.radioBlack:
                if (checked)
                	mDrawingView.setColor(0xff000000);
                    break;
            case R.id.radioRed:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_RED);
                    break;
            case R.id.radioBlue:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_BLUE);
                    break;
            case R.id.radioGreen:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_GREEN);
                    break;
            case R.id.radioYellow:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_YELLOW);
                   break;
        }
	}
	
	/**
	 * Unlike the pen handlers, this one looks up the view by id and returns early if it is
	 * missing. The highlighter sizes are double the pen sizes, 6 and 12 against 3 and 6.
	 */
	public void onChangeHighlightSizeClicked(View v) {
		SvgDrawableView drawingView = (SvgDrawableView) findViewById(R.id.drw_id_prefix);
		if (drawingView == null)
			return;
		
        boolean checked = ((RadioButton) v).isChecked();
        
        switch (v.getId()) {
            case R.id.radioSmall: 
                if (checked)
                    drawingView.setSize(6f);
                    break;
            case R.id.radioLarge:
                if (checked)
                    drawingView.setSize(12f);
                    break;
        }
	}

	public void onChangeHighlightColorClicked(View v) {
		setChangeHighlightColorClicked(v, R.id.drw_id_prefix);
	}
	
	public void setChangeHighlightColorClicked(View v, int drwId) {
        boolean checked = ((RadioButton) v).isChecked();
        
        
        switch(v.getId()) {
            case R.id.radioYellow:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_YELLOW);
                    break;
            case R.id.radioBlue:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_BLUE);
                    break;
            case R.id.radioGreen:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_GREEN);
                    break;
            case R.id.radioViolet:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_MAGENTA);
                   break;
            case R.id.radioOrange:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_ORANGE);
                   break;
        }
	}
	
	public void onChangeSizeClicked(View v) {
		setChangeSizeClicked(v, R.id.drw_id_prefix);
	}
	
	public void onChangeTypeClicked(View v) {
		setChangeTypeClicked(v, R.id.drw_id_prefix);
	}

	private void setChangeTypeClicked(View v, int drwId) {
		boolean checked = ((RadioButton) v).isChecked();
		switch (v.getId()) {
		case R.id.radioFree:
			if (checked) {
				// Type 0 is freehand and type 3 is a straight line. Line type 0 is solid and 1 is
				// dotted.
				mDrawingView.setType(0);
				mDrawingView.setLineType(0);
			}
			break;
		case R.id.radioObliquePlain:
			if (checked) {
				mDrawingView.setType(3);
				mDrawingView.setLineType(0);
			}
			break;
		case R.id.radioObliqueDotted:
			if (checked) {
				mDrawingView.setType(3);
				mDrawingView.setLineType(1);
			}
			break;
		}
	}
	
	private void setChangeSizeClicked(View v, int drwId) {
        boolean checked = ((RadioButton) v).isChecked();
        
        switch (v.getId()) {
            case R.id.radioSmall: 
                if (checked)
                	mDrawingView.setSize(3f);
                    break;
            case R.id.radioLarge:
                if (checked)
                	mDrawingView.setSize(6f);
                    break;
        }
	}

	
	/**
	 * Entering drawing mode stops both scroll views, so finger moves become strokes instead of
	 * scrolling. When there are slides, the slide touch listener is also detached so a swipe does
	 * not change the sheet. Readonly mode turns this into a logged no-op.
	 */
	private void doActivateDrawableArea(int color, int alpha) {
		if (mReadOnly) {
			Log.e("BOOKTAB", "Sono in readonly ed è stato chiamato doActivateDrawableArea");
			return;
		}
		
    	if (mSheets.size() > 0)
    		mScrollView.setOnTouchListener(null);
		mScrollView.setStopped(true);
		if (mHScroll != null)
			mHScroll.setStopped(true);
		
		mDrawingView.setPenColorAlpha(color, alpha);
		mDrawingView.setTouchActive(true);
		mDrawingView.setType(0);
		// Translucent pens, such as the highlighter at alpha 90, start at size 6 and opaque ones
		// at size 3. These match the "small" sizes of the highlight and pen radio groups.
		if (alpha < 0xff)
			mDrawingView.setSize(6f);
		else
			mDrawingView.setSize(3f);
		mDrawingView.setLineType(0);
		// The drawing view is raised above the shapes and the sheet content so that it receives
		// touches.
		mDrawingView.bringToFront();
	}
	
	/**
	 * Strokes are saved before touch input is turned off. Scrolling and the slide listener are
	 * then restored in the reverse of the activation steps.
	 */
	private void doDeactivateDrawableArea() {
		saveDrawableArea();
		
		mDrawingView.setTouchActive(false);
    	mScrollView.setStopped(false);
		if (mHScroll != null)
			mHScroll.setStopped(false);
    	if (mSheets.size() > 0)
    		mScrollView.setOnTouchListener(mSlideTouchListener);
	}
	
	private void addTratti(SvgDrawableView drw) {
		String btbid;
		btbid=this.getBtbid();
		
		drw.setTratti(mInkManager.getTratti(mVirtualClassId, mVolumeId, btbid) );
	}
	
	private void loadShapes(RelativeLayout parent) {
		String btbid;
		btbid=this.getBtbid();
		for (Shape shape : mShapeManager.getShapes(mVirtualClassId, mVolumeId, btbid)) {
			addShape(parent, shape);
		}
	}
	
	private void addShape(RelativeLayout parent, Shape shape) {
		ShapeView shapeView = new ShapeView(this);
		shapeView.setShape(shape.getType());
		shapeView.setRotation(shape.getRotation());
		shapeView.setOnChangeActiveViewListener(this);
		shapeView.setTag(shape);
		
		// Stored shape geometry is in unscaled sheet units and is multiplied by mScaleFactor for
		// layout. Casting to int truncates toward zero, so with a factor of 1.5 a width of 11
		// gives 16.
		int width = (int)(shape.getW() * mScaleFactor);
		int height = (int)(shape.getH() * mScaleFactor);
		int x = (int)(shape.getX() * mScaleFactor);
		int y = (int)(shape.getY() * mScaleFactor);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.topMargin = y;
		params.leftMargin = x;
		
		parent.addView(shapeView, params);
	}

	/**
	 * Every stroke currently in the view is written to the ink store. A stroke is queued for sync
	 * as "create" if it is new, otherwise as "update" if it was touched. Untouched strokes are
	 * saved again but not queued.
	 */
	private void saveDrawableArea() {
		if (mReadOnly)
			return;

		// q deve essere questo btbidUnit?
		String btbidUnit=mUnit.getBtbid();
		if (btbidUnit==null)
			btbidUnit=mUnitId;
		
		// This check comes after mUnit is read, so a null mUnit still fails before reaching it.
		if ( mDrawingView==null )
			return;
		
		for (Tratto tratto : mDrawingView.getTratti()) {
			mInkManager.save(mVirtualClassId, this.getBtbid(), mVolumeId, btbidUnit , tratto);
			if ( mBtbidEnable && mCurrentState !=null )
				if (mStateQueueManager!=null) {
					if ( tratto.isCreated() )			{
						Log.d("BOOKTAB","SYNC Tratto "+tratto.getUUID()+" creato");
						mStateQueueManager.queue(mCurrentState, tratto.getUUID(), "create", "annotation", mVolumeId, mUnitBtbid, "ink");
					}
					else if (tratto.isTouched() ) 		{
						Log.d("BOOKTAB","SYNC Tratto "+tratto.getUUID()+" modificato");
						mStateQueueManager.queue(mCurrentState, tratto.getUUID(), "update", "annotation", mVolumeId, mUnitBtbid, "ink");
					}
				}
		}
		// Strokes erased in the view are deleted from the store by UUID and queued as "delete"
		// under the same sync conditions as the saves above.
		for (String uuid : mDrawingView.getDeletedTratti()) {
			mInkManager.delete(uuid);
			if ( mBtbidEnable && mCurrentState !=null )
				if (mStateQueueManager!=null) {
					Log.d("BOOKTAB","SYNC Tratto "+uuid+" cancellato");
					mStateQueueManager.queue(mCurrentState, uuid, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
				}
		}
		
	}
	
    private String getBtbid() {
    	// The btbid keys every ink and shape lookup. When the sheet has none, a URN is built from
    	// volume, unit, page, sheet and multisheet, e.g. "urn:V1:U2:3:0:0" for volume V1, unit U2,
    	// page 3, sheet 0, multisheet 0.
    	if ( mSheet.getBtbid()!=null )
    		return mSheet.getBtbid();
    	else {
    		Log.d("BOOKTAB","btbid dell sheet nullo");
    		return "urn:"+mVolumeId+":"+mUnitId+":"+mPageId+":"+mSheetId+":"+mMultiSheetId;
    	}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the activity and is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public String getLinkPath(String destsheet) {
    	// Relative link targets are resolved against the unit base path. URLs and paths that
    	// already start with that base are returned unchanged.
    	if (!StringUtil.isURL(destsheet)) {
    		String basePath = mUnit.getUnitBasePath();
    		if (destsheet.startsWith(basePath)) {
    			Log.e("BOOKTAB", "getLinkPath chiamato con già il path...");
    		} else
    			destsheet = basePath + File.separator + destsheet; 
    	}
    	
    	return destsheet;
    }
	
    /**
     * Mostra il dialog per l'invio della mail.
     */
	private void onSendMail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        View view = inflater.inflate(R.layout.send_mail_form, null);
        final EditText mRecipient = (EditText) view.findViewById(R.id.recipient);
        final EditText mMailText = (EditText) view.findViewById(R.id.mailcontent);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
               .setNeutralButton("Invia", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   String recipient = mRecipient.getText().toString();
                	   // An empty recipient closes the dialog without sending.
                	   if (!recipient.equals(""))
                		   doSendMail(recipient, mMailText.getText().toString());
                   }
               }).show();
	}
	
    /**
     * The screenshot of the sheet container is written as JPEG at quality 95, replacing any
     * earlier file, and embedded in an HTML body. A failure at any step shows a toast and sends
     * nothing.
     */
    private void doSendMail(final String destinatario, final String testoMail) {
    	StringBuilder html = new StringBuilder();
    	html.append("<html>" +
				"<head>" +
				"<title>Booktab</title>" +
				"</head>" +
				"<body>");

    	File path = mApplication.getLocalDataPath();
    	File file = new File(path, "screenshot.jpg");
    	if (file.exists())
    		file.delete();
    	
    	FileOutputStream out;
    	try {
    		LinearLayout view = (LinearLayout) findViewById(R.id.ext_sheet_container);
    		view.forceLayout();

	    	Bitmap bm = ImageUtil.loadBitmapFromView(view);

			out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			bm.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Impossibile creare mail.", Toast.LENGTH_SHORT).show();
			return;
		}
    	
		String imgPath = file.getAbsolutePath();
		String bodyImg = "" +
				"<p><img src=\"" + imgPath + "\" /></p>";

		try {
			html.append(HtmlUtil.embedImg(bodyImg));
		} catch (IOException e1) {
			e1.printStackTrace();
			Toast.makeText(SheetActivity.this, "Impossibile inviare la mail.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		html.append("</body></html>");
		final StringBuilder html2 = html;
		
    	// The request runs on a new thread. The results are handed to mDelayedRenderer rather than
    	// touching views from the callback.
    	Runnable r = new Runnable() {
    		public void run() {
    			
    			BooktabApiAAHCProvider provider = new BooktabApiAAHCProvider(mContext);
    			provider.doSendMail(new JSONObjectResponse() {
					
					@Override
					public void done(JSONObject obj) {
						if (obj.has("code")) {
							try {
								String code = obj.getString("code");
								// Only code "0" counts as success. Known codes are mapped to a
								// message through MailErrorManager, and every other outcome
								// reports the generic failure text.
								if (code.equals("0")) {
									mDelayedRenderer.emailSent();
								} else {
									String errorMessage = "";
									MailErrorManager errMngr = MailErrorManager.getInstance();
									if (errMngr.containsKey(code))
										errorMessage = errMngr.get(code);
									else {
										if (obj.has("message"))
											obj.getString("message");
										errorMessage = "Errore durante l'invio della mail (errore sconosciuto)";
									}
										
									mDelayedRenderer.emailFailed(errorMessage);
								}
							} catch (JSONException e) {
								mDelayedRenderer.emailFailed("Errore durante l'invio della mail (errore sconosciuto)");
							}
						} else {
							mDelayedRenderer.emailFailed("Errore durante l'invio della mail (errore sconosciuto)");
						}
					}
				}, mAccountManager.getAccount(), destinatario, testoMail, html2.toString(), new AAHC.ErrorListener() {
					
					@Override
					public void onError(Exception e) {
						if (e instanceof HttpException && ((HttpException) e).getBody() != null)
							mDelayedRenderer.emailFailed("Errore durante l'invio della mail (errore sconosciuto)");
						else
							mDelayedRenderer.emailFailed("Errore durante l'invio della mail (errore sconosciuto)");
					}
				});
    		}
    	};
    	
    	new Thread(r).start();
    }
    
    public void onAddShapeClick(View v) {
    	this.untoggleBrothers(v);
    	
    	View shapeTypeBar = findViewById(R.id.shapesbar);
		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		((RadioGroup) shapeTypeBar.findViewById(R.id.shapeType)).check(R.id.shapeSquare);
		
		shapeTypeBar.setVisibility(View.VISIBLE);
		
		attachShapeListener(true);
    }
    
    public void onAddShapeDone(View v) {
		findViewById(R.id.shapesbar).setVisibility(View.GONE);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		
		doDeactivateDrawableArea();
		attachShapeListener(false);
    }
    

	public void onDrawShapeClicked(View v) {
		doDeactivateDrawableArea();
		attachShapeListener(true);
	}

	/**
	 * The arrow tool turns off shape placement and then enables drawing with a 6-size solid line
	 * of type 4. These settings override the defaults applied during activation.
	 */
	public void onDrawArrowClicked(View v) {
		attachShapeListener(false);
		doActivateDrawableArea(Color.BLACK, 0xff);
		SvgDrawableView drawingView = (SvgDrawableView) findViewById(R.id.drw_id_prefix);
		if (drawingView != null) {
			drawingView.setSize(6f);
			drawingView.setType(4);
			drawingView.setLineType(0);
		}
	}
	
}
