package it.dordalix.booktab.activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import com.google.android.material.navigation.NavigationView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.core.Postit;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.fragments.DictionaryFragment;
import it.dordalix.booktab.handler.DownloadingHandlerThread;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.PostitManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.util.BasePageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.SvgDrawableView;
import it.dordalix.booktab.view.UnitCommonView;
import it.dordalix.booktab.view.UnitKitabooView;
import java.util.ArrayList;
import java.util.UUID;

public class UnitNewActivity extends VolumeBaseActivity implements PostitDialog.PostitDialogListener,
OnStoppableViewActionListener,
UnitCommonViewListener,
UnitCommonListener,
OnResizableViewActionListener,
OnVirtualClassChangeListener,
ResourceMissingInterface,
NavigationView.OnNavigationItemSelectedListener { 	
    private DownloadingHandlerThread mDht;
    private BasePageUtil		mPageUtil;
    private UnitBase	       	mUnitBase;
    private String				mUnitId;
    private RelativeLayout		rl_container;
    
    private String				mCallbackUnitId;
    private int					mCallbackPageId;
    
    private int					mPageId = 0;
    private int					mPagesSizes[][];
    private boolean				mFromBooktabLink = false;
    
    private ShapeTouchListener 	mShapeTouchListener;
    float   					mCurrentScale = 1.0f;
    private PostitManager 		mPostitManager = new PostitManager(this);
    private InkManager			mInkManager = new InkManager(this);
    private ShapeManager		mShapeManager = new ShapeManager(this);

    private String				mCurrentState = null;
    private StateQueueManager   mStateQueueManager = null;
    private boolean				mBtbidEnable = false;
    private String				mUnitBtbid;
    private String				mVirtualClassId = "";
    private boolean				mReadOnly = false;
    
    private Chapter				mChapter;
    private UnitCommonView		m_reader = null;
    
    private boolean				mSideBySide = false;
    private SvgDrawableView		mSvg_view_double = null;
    private RelativeLayout		mShape_view_double = null;
    private View                   	mTouchedView;	
    private MediaPlayer         	mMediaPlayer;

    // Converts touch coordinates to unscaled page coordinates and adds a shape there
    class ShapeTouchListener implements View.OnTouchListener {
        @Override 
        public boolean onTouch(View view, MotionEvent event) {
            float scale = mCurrentScale;
            // Dividing by the current scale turns view-space touch points into unscaled page
            // units, so a tap at x=300 at scale 2.0 is stored as x=150.
            int x = (int) (event.getX() / scale);
            int y = (int) (event.getY() / scale);
            addShape(x, y);
            return true;
        }
    }    
    
    private void deletePostits(int page) {
        // Post-it layouts use the id 34500 + page
        RelativeLayout rl = (RelativeLayout)findViewById(34500 + page);
        int pageNumber = -1;
        // When the unit has a btbid, post-its are looked up by page btbid alone and the page
        // number stays -1; otherwise the numeric page index is used.
        if (mUnitBase.getBtbid() == null)
            pageNumber = page;
        String pageNumber_str = getBtbid(page);
        ArrayList<Postit> postitArrayList = mPostitManager.getPostitListMod(mVolumeId, mUnitId, pageNumber_str, pageNumber, "", mVirtualClassId);
        if (postitArrayList.size() > 0) {
            for (Postit pi : postitArrayList) {
                String hash = pi.hash;

                // A virtual class id takes priority over the current state as the sync target; in
                // read-only mode the post-it is still deleted locally but no change is queued.
                if (!mVirtualClassId.equals("")) {
                    if (!mReadOnly)
                        mStateQueueManager.queue(mVirtualClassId, hash, "delete", "annotation", mVolumeId, mUnitBtbid, "note");
                } else if (mBtbidEnable && mCurrentState != null) {
                    if (!mReadOnly)
                        mStateQueueManager.queue(mCurrentState, hash, "delete", "annotation", mVolumeId, mUnitBtbid, "note");
                }
                
                mPostitManager.delete(hash);
                // Each post-it view is tagged with its hash, which is how the view is found for
                // removal.
                rl.removeView(rl.findViewWithTag(hash));
            }
        }
    }
    
    private void deleteDoubleDrawable(int page) {
        int nextPage = page + 1;
        // Both pages of the spread are cleared before their strokes are read back, so the views
        // are refreshed from what is left in the store.
        mInkManager.deleteByBtBid(mVirtualClassId, mVolumeId, getBtbid(page));
        mInkManager.deleteByBtBid(mVirtualClassId, mVolumeId, getBtbid(nextPage));
        
        ArrayList<Tratto> tratti = mInkManager.getTratti(mVirtualClassId, mVolumeId, getBtbid(page));
        ArrayList<Tratto> tratti2 = mInkManager.getTratti(mVirtualClassId, mVolumeId, getBtbid(nextPage));
        // Drawing views use the id 55400 + page
        SvgDrawableView svg = (SvgDrawableView)findViewById(55400 + page);
        svg.setTratti(tratti);
        // The right page's strokes are drawn on the left view shifted right by the width of the
        // first page, and line 140 shifts the left page's strokes left by the same width, so both
        // views show the full spread.
        svg.setTrattiSecondPage(mPagesSizes[0][0], tratti2);
        SvgDrawableView svg2 = (SvgDrawableView)findViewById(55400 + nextPage);
        // The next page's view may not exist, for example on the last page, so only the current
        // page's view is required.
        if (svg2 != null) {
            svg2.setTratti(tratti2);
            svg2.setTrattiSecondPage(mPagesSizes[0][0] * -1, tratti);
        }
    }

    private void deleteDrawable(int page) {
        mInkManager.deleteByBtBid(mVirtualClassId, mVolumeId, getBtbid(page));
        SvgDrawableView svg = (SvgDrawableView)findViewById(55400 + page);
        svg.setTratti(mInkManager.getTratti(mVirtualClassId, mVolumeId, getBtbid(page)));
    }

    public void onDrawingHighlighterClicked(View clickedButton) {
        untoggleBrothers(clickedButton);

        View v = findViewById(R.id.highlighterbar);
        findViewById(R.id.toolsbar).setVisibility(View.GONE);

        RadioGroup rg = (RadioGroup)v.findViewById(R.id.radioColor);
        rg.check(R.id.radioYellow);
        rg = (RadioGroup)v.findViewById(R.id.radioDimensions);
        rg.check(R.id.radioSmall);

        rg = (RadioGroup)v.findViewById(R.id.radioStyle);
        rg.check(R.id.radioFree);

        v.setVisibility(View.VISIBLE);
        doActivateDrawableArea(BooktabApplication.PEN_YELLOW, 90);
        // In side-by-side mode the shared drawing view takes the place of the single page view,
        // and every tool handler below makes the same choice.
        SvgDrawableView svgView = mSvg_view_double != null ? mSvg_view_double : (SvgDrawableView)findViewById(55400 + mPageId);
        if (svgView != null) {
            svgView.setLineType(0);
        }
    }
    
    public void onDrawingHighlighterDone(View clickedButton) {
        View v = findViewById(R.id.highlighterbar);
        v.setVisibility(View.GONE);

        findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);

        doDeactivateDrawableArea();
    }
    
    public void onChangePenColorClicked(View clickedButton) {
        if (mSvg_view_double == null) {
            setChangePenColorClicked(clickedButton, (SvgDrawableView)findViewById(55400 + mPageId));
        } else {
            setChangePenColorClicked(clickedButton, mSvg_view_double);
        }
    }
    
    private void setChangePenColorClicked(View clickedButton, SvgDrawableView svgView) {
        // The cast assumes every sender is a RadioButton from the tool bars.
        boolean checked = ((RadioButton) clickedButton).isChecked();

        if (svgView == null) {
            return;
        }
        
        switch(clickedButton.getId()) {
        case R.id.radioBlack:
            if (checked) svgView.setColor(Color.BLACK);
            break;
        case R.id.radioGreen:
            if (checked) svgView.setColor(BooktabApplication.PEN_GREEN);
            break;
        case R.id.radioRed:
            if (checked) svgView.setColor(BooktabApplication.PEN_RED);
            break;
        case R.id.radioBlue:
            if (checked) svgView.setColor(BooktabApplication.PEN_BLUE);
            break;
        case R.id.radioYellow:
            if (checked) svgView.setColor(BooktabApplication.PEN_YELLOW);
            break;
        }
    }
    
    public void onChangeHighlightColorClicked(View clickedButton) {
        if (mSvg_view_double == null) {
            setChangeHighlightColorClicked(clickedButton, (SvgDrawableView)findViewById(55400 + mPageId));
        } else {
            setChangeHighlightColorClicked(clickedButton, mSvg_view_double);
        }
    }       

    public void setChangeHighlightColorClicked(View clickedButton, SvgDrawableView svgView) {
        boolean checked = ((RadioButton) clickedButton).isChecked();

        if (svgView == null) {
            return;
        }
        
        switch(clickedButton.getId()) {
        case R.id.radioViolet:
            if (checked) svgView.setColor(BooktabApplication.PEN_MAGENTA);
            break;
        case R.id.radioGreen:
            if (checked) svgView.setColor(BooktabApplication.PEN_GREEN);
            break;
        case R.id.radioOrange:
            if (checked) svgView.setColor(BooktabApplication.PEN_ORANGE);
            break;
        case R.id.radioBlue:
            if (checked) svgView.setColor(BooktabApplication.PEN_BLUE);
            break;
        case R.id.radioYellow:
            if (checked) svgView.setColor(BooktabApplication.PEN_YELLOW);
            break;
        }
    }
    
    public void onChangeSizeClicked(View clickedButton) {
        if (mSvg_view_double == null) {
            setChangeSizeClicked(clickedButton, (SvgDrawableView)findViewById(55400 + mPageId));
        } else {
            setChangeSizeClicked(clickedButton, mSvg_view_double);
        }
    }
    
    private void setChangeSizeClicked(View clickedButton, SvgDrawableView svgView) {
        boolean checked = ((RadioButton) clickedButton).isChecked();

        if (svgView == null) {
            return;
        }
        
        switch(clickedButton.getId()) {
        case R.id.radioSmall:
            if (checked) svgView.setSize(3f);
            break;
        case R.id.radioLarge:
            if (checked) svgView.setSize(6f);
            break;
        }
    }
    
    @Override
    protected void onPause() {      
        // Drawings and shapes are saved before the media player and dictionary are torn down, so
        // annotations are kept even if a later step throws.
        saveDrawableArea();
        saveShapes();
        if(mMediaPlayer!=null) {
            closeMediaPlayer();
        }
        // Any error from closing the dictionary is swallowed so the rest of the pause work still
        // runs.
        try{
        	closeDictionary(null);
        } catch (Exception e) {};
        
        
        DictionaryFragment dictionaryFragment = (DictionaryFragment) mFragmentManager.findFragmentByTag("f_dictionary");
        if (dictionaryFragment != null) {			
            removeFragment();
        }
        
        if (mDht!=null)
        	mDht.setIsadded(false);
        
        putSharedPrefLastVolumeOpened();

        super.onPause();
    }
    
    private void resetInternalPagerState() {
        m_reader.setScrollLocked(false);
        m_reader.resetScaleScroll();
    }
    
    public void onUnitBackClicked(View view) {
        // A callback unit equal to the current unit means the jump was internal to this unit, so
        // going back only changes page; otherwise result code 2 with unit and page asks the caller
        // to reopen the earlier place.
        if (mCallbackUnitId != null) {
            if (mCallbackUnitId.equals(mUnitId)) {
                resetInternalPagerState();
                setCurrentPage(mCallbackPageId);
                mCallbackUnitId = null;
                // -1 marks that no return page is pending.
                mCallbackPageId = -1;
                findViewById(R.id.unitBack).setVisibility(View.INVISIBLE);            
            } else {
                Intent intent = new Intent();
                intent.putExtra("unitId", mCallbackUnitId);
                intent.putExtra("pageId", mCallbackPageId);
                setResult(2, intent);
                finish();
            }
        } else if (mFromBooktabLink){
            finish();
        }
    }

    public void onUnitSwitchAnnotation(View view) {
        boolean isAnnotated = getSharedPrefsIsAnnotated();
        isAnnotated = !isAnnotated;
        putSharedPrefsAnnotated(isAnnotated);
        // A Volume is reopened through a fresh activity to apply the annotated setting; other
        // volume types are reloaded in place, annotated mode 2 and plain mode 1.
        if (mVolumeBase instanceof Volume) {
            Intent intent = getActionHandler(mContext, mVolumeId, mUnitId, mPageId);
            finish();
            startActivity(intent);
        } else {
            UnitKitabooView kitabooView = (UnitKitabooView) m_reader;
            kitabooView.setVolume(mVolumeBase);
            kitabooView.setChapter(mChapter);
            kitabooView.setAnnotatedMode(isAnnotated ? 2 : 1);
            kitabooView.reloadPage();
        }
    }

    public void setInternalOpenPage(int pageId) {
        resetInternalPagerState();
        // Recording the current unit as the callback makes the back button stay in this activity.
        mCallbackUnitId = mUnitId;
        mCallbackPageId = pageId;
        findViewById(R.id.unitBack).setVisibility(View.VISIBLE);
    }

    public void onChangeTypeClicked(View clickedButton) {
        if (mSvg_view_double == null) {
            setChangeTypeClicked(clickedButton, (SvgDrawableView)findViewById(55400 + mPageId));
        } else {
            setChangeTypeClicked(clickedButton, mSvg_view_double);
        }
    }
    
    private void setChangeTypeClicked(View clickedButton, SvgDrawableView svgView) {
        if (svgView == null) {
            return;
        }
        boolean checked = ((RadioButton) clickedButton).isChecked();

        switch(clickedButton.getId()) {
        case R.id.radioFree:
            if (checked) {
                svgView.setType(0);
                svgView.setLineType(0);
            }
            break;
        case R.id.radioObliquePlain:
            if (checked) {
                svgView.setType(3);
                svgView.setLineType(0);
            }
            break;
        case R.id.radioObliqueDotted:
            if (checked) {
                svgView.setType(3);
                svgView.setLineType(1);
            }
            break;
        }
    }
    
    public void onAddShapeClick(View v) {
        untoggleBrothers(v);
        
        View shapes_view = findViewById(R.id.shapesbar);
        findViewById(R.id.toolsbar).setVisibility(View.GONE);
        // A double shape layer is used only when the page has a side partner and side-by-side mode
        // is on.
        if (mPageUtil.getVirtualSidePage(mPageId) >= 0 && mSideBySide) {
            doActivateDoubleShape();
        }
        RadioGroup rg = (RadioGroup)shapes_view.findViewById(R.id.shapeType);
        rg.check(R.id.shapeSquare);
        shapes_view.setVisibility(View.VISIBLE);
        attachShapeListener(true);
    }

    public void onAddShapeDone(View clickedButton) {
        View v = findViewById(R.id.shapesbar);
        v.setVisibility(View.GONE);
        
        findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
        
        doDeactivateDrawableArea();
        attachShapeListener(false);
        doDeactivateDoubleShape();
    }
    
    /**
     * Leaving double mode removes the shared layer and reloads shapes into both single-page
     * layouts so they show anything added while the shared layer was active.
     */
    private void doDeactivateDoubleShape() {
        if (mShape_view_double != null) {
            rl_container.removeView(mShape_view_double);
            mShape_view_double = null;
            // Shape layouts use the id 55600 + page
            RelativeLayout leftView = (RelativeLayout) rl_container.findViewById(55600+mPageId);
            loadShapes(leftView, mPageId);
            leftView.setVisibility(View.VISIBLE);
            RelativeLayout rightView = (RelativeLayout) rl_container.findViewById(55600+mPageId+1);
            loadShapes(rightView, mPageId+1);
            rightView.setVisibility(View.VISIBLE);
        }
    }

    public void onDrawShapeClicked(View v) {
        doDeactivateDrawableArea();
        attachShapeListener(true);
    }
    
    private void attachShapeListener(boolean isAttached) {
        // Shape touches go to the shared double layer when present, otherwise to the current
        // page's shape layout.
        View view = mShape_view_double != null ? mShape_view_double : rl_container.findViewById(55600+mPageId);
        if (view == null) {
            Log.e("ZOOM", "view per pagina "+mPageId + " nullo");
            return;
        }
        if (isAttached) {
            // One listener instance is created lazily and reused across attach and detach.
            if (mShapeTouchListener == null) {
                mShapeTouchListener = new ShapeTouchListener();
            }
            view.setOnTouchListener(mShapeTouchListener);
        } else {
            view.setOnTouchListener(null);
        }
    }

    private void addShape(int x, int y) {
        RadioGroup rg = (RadioGroup)findViewById(R.id.shapeType);
        
        // Only square and circle are handled; any other checked id adds nothing.
        switch(rg.getCheckedRadioButtonId()){
            case R.id.shapeSquare:
                addShape(x, y, 0);
                break;
            case R.id.shapeCircle:
                addShape(x, y, 1);
                break;
        }
    }
    
    private void addShape(int x, int y, int type) {
        // The stored width and height are already multiplied by the scale, and lines 479-481
        // multiply by it again for layout; at scale 1.0 both give 150, at scale 2.0 the shape is
        // saved as 300 and drawn at 600.
        int h = (int)(150 * mCurrentScale);
        int w = (int)(150 * mCurrentScale);
        UUID uuid = UUID.randomUUID();
        
        String btbid = getBtbid(mPageId);
        Shape s = new Shape();
        s.setBTBID(btbid);
        s.setUUID(uuid.toString());
        s.setX(x);
        s.setY(y);
        s.setW(w);
        s.setH(h);
        s.setRotation(0);
        s.setType(type);            
        
        String unitBtbid = mUnitBase.getBtbid();
        // Units without a btbid fall back to their unit id as the key for storing shapes.
        if (unitBtbid == null)
            unitBtbid = mUnitId;
        mShapeManager.save(mVirtualClassId, btbid, mVolumeId, unitBtbid, s);
        
        RelativeLayout layout = (RelativeLayout) rl_container.findViewById(55600+mPageId);
        // Margins take the unscaled x and y back to view space, so the shape lands under the
        // finger that placed it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(w * mCurrentScale), (int)(h * mCurrentScale));
        params.topMargin = (int) (y*mCurrentScale);
        params.leftMargin = (int) (x*mCurrentScale);
          
        ShapeView shape = new ShapeView(this);
        shape.setShape(s.getType());
        shape.setRotation(s.getRotation());
        shape.setTag(s);
        // A newly added shape always sits on its own page layout, so its starting offset is zero.
        shape.setTag(R.id.shape_starting_offset, 0);
        shape.setOnChangeActiveViewListener(this);
        
        layout.addView(shape, params);
        LinearLayout layout_shapes = (LinearLayout) findViewById(R.id.shapesbar);
        if (layout_shapes != null) {
            Button btn_done = (Button)layout_shapes.findViewById(R.id.btn_done);
            // Clicking Done closes the shapes bar and detaches the touch listener, so each tap
            // adds only one shape.
            btn_done.performClick();
        }
        View bt_manina = findViewById(R.id.manina);
        // Switching to the hand tool and making the new shape active lets the user move or resize
        // it straight away.
        if (bt_manina != null) {
            onManinaClicked(bt_manina);
            shape.setActive(true);
            mTouchedView = shape;
        }
        // Shape creation is synced only under the current state, not the virtual class id, and
        // never in read-only mode.
        if (mBtbidEnable) {
           if (mCurrentState != null && mStateQueueManager != null) {
               Log.d("BOOKTAB", "SYNC shape "+ uuid.toString() +" creato");
               if (!mReadOnly)
                   mStateQueueManager.queue(mCurrentState, uuid.toString(), "create", "annotation", mVolumeId, mUnitBtbid, "shape");
           }
        }
    }
    
    private void addShape(RelativeLayout layout, Shape s, int offset) {
        ShapeView shape = new ShapeView(this);
        shape.setShape(s.getType());
        shape.setRotation(s.getRotation());
        shape.setOnChangeActiveViewListener(this);
        shape.setTag(s);
        shape.setTag(R.id.shape_starting_offset, offset);
        
        int w = (int) (s.getW() * mCurrentScale);
        int h = (int) (s.getH() * mCurrentScale);
        
        int x = (int) (s.getX() * mCurrentScale);
        int y = (int) (s.getY() * mCurrentScale);
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.topMargin = y;
        // The offset shifts a shape horizontally when it is drawn in a layout shared by two pages;
        // it is kept as a tag so later moves can take it back out.
        params.leftMargin = x + offset;
        
        layout.addView(shape, params);
    }

    @Override
    public void removeItem(View v, Object object) {
        RelativeLayout layout = (RelativeLayout)v.getParent();
        layout.removeView(v);
        
        // The view is removed from its parent first; only Shape objects are then deleted from
        // storage and synced.
        if (object!=null && object instanceof Shape) {
            Shape s = (Shape)object;
            String uuid = s.getUUID();
            mShapeManager.delete(uuid);
            if (mBtbidEnable) {
               if (mCurrentState != null && mStateQueueManager != null) {
                   Log.d("BOOKTAB", "SYNC shape "+ uuid +" cancellato");
                   if (!mReadOnly)
                       mStateQueueManager.queue(mCurrentState, uuid, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
               }
            }            
        } else if (object == null) {
            Log.e("BOOKTAB", "removeItem chiamato ma item è nullo ");
        }
    }
    
    public void onDrawArrowClicked(View v) {
        attachShapeListener(false);
        // Arrows are drawn fully opaque in black, unlike the highlighter, which uses alpha 90.
        doActivateDrawableArea(Color.BLACK, 255);
        SvgDrawableView svgView = mSvg_view_double != null ? mSvg_view_double : (SvgDrawableView)findViewById(55400 + mPageId);
        if (svgView != null) {
            svgView.setSize(6f);
            // Type 4 with line type 0 gives a plain arrow, type 5 a double arrow, and type 4 with
            // line type 1 a dotted arrow.
            svgView.setType(4);
            svgView.setLineType(0);
        } else {
            Log.d("BOOKTAB", "SvgDrawableView per "+ mPageId + " è nullo!!!");
        }
    }
    
    public void onDrawArrowDoubleClicked(View v) {
        attachShapeListener(false);
        doActivateDrawableArea(Color.BLACK, 255);
        SvgDrawableView svgView = mSvg_view_double != null ? mSvg_view_double : (SvgDrawableView)findViewById(55400 + mPageId);
        if (svgView != null) {
            svgView.setSize(6f);
            svgView.setType(5);
            svgView.setLineType(0);
        } else {
            Log.d("BOOKTAB", "SvgDrawableView per "+ mPageId + " è nullo!!!");
        }
    }
    
    public void onDrawArrowDottedClicked(View v) {
        attachShapeListener(false);
        doActivateDrawableArea(Color.BLACK, 255);
        SvgDrawableView svgView = mSvg_view_double != null ? mSvg_view_double : (SvgDrawableView)findViewById(55400 + mPageId);
        if (svgView != null) {
            svgView.setSize(6f);
            svgView.setType(4);
            svgView.setLineType(1);
        }
    }
    

}
