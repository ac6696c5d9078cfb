package it.dordalix.booktab.activity;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import com.google.android.material.navigation.NavigationView;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.tools.EraserEvent;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.server.SimpleWebServer;
import it.dordalix.booktab.util.BasePageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.view.Resizable;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.SvgDrawableView;
import it.dordalix.booktab.view.UnitCommonView;

import java.io.File;
import java.util.ArrayList;

public class UnitNewActivity extends VolumeBaseActivity implements PostitDialog.PostitDialogListener, OnStoppableViewActionListener, UnitCommonViewListener, UnitCommonListener, OnResizableViewActionListener, OnVirtualClassChangeListener, ResourceMissingInterface, NavigationView.OnNavigationItemSelectedListener {

    private UnitBase			mUnitBase;
    private BasePageUtil		mPageUtil;
    private int					mPageId						= 0;
    float						mCurrentScale				= 1;
    private InkManager			mInkManager					= new InkManager(this);
    private ShapeManager		mShapeManager				= new ShapeManager(this);

    /**
     * True if the user has enabled the function to move catched element
     */
    private boolean				mMovingObject				= false;
    private View				mTouchedView;
    private String				mUnitId;
    private String				mUnitBtbid;
    private String				mOriginalIsbn;
    private String				mCurrentState				= null;
    private StateQueueManager	mStateQueueManager			= null;
    private SimpleWebServer		mServer;
    private boolean				mBtbidEnable				= false;
    private String				mVirtualClassId				= "";
	private boolean               mReadOnly					= false;

    private UnitCommonView m_reader = null;
    private int[][] mPagesSizes;

    private RelativeLayout rl_container;

    private boolean mSideBySide = false;

    private SvgDrawableView mSvg_view_double = null;
    private RelativeLayout mShape_view_double = null;
    private ShapeMoverTouchListener mShapeMoverTouchListener;

    /**
     * Sets up the black opaque pen first, then switches the same view to size 6, type 5, line type
     * 1.
     */
    public void onDrawArrowDoubleDottedClicked(View v) {

        this.attachShapeListener(false);

        this.doActivateDrawableArea(Color.BLACK, 255);

        SvgDrawableView svg_view = mSvg_view_double;

        if (svg_view == null) {
            svg_view = (SvgDrawableView) this.findViewById(mPageId + 55400);
        }

        if (svg_view != null) {
            svg_view.setSize(6);
            svg_view.setType(5);
            svg_view.setLineType(1);
        }
    }

    /**
     * Locks scrolling and turns on pen input with the given color and alpha. A translucent pen
     * (alpha under 255, like a highlighter) gets size 6; an opaque pen gets size 3. In
     * side-by-side view with a valid side page, strokes go to the merged view across both pages.
     */
    private void doActivateDrawableArea(int color, int alpha) {
        this.changeStopScrollStatus(true);

        SvgDrawableView svg_view = null;

        int sidePage = mPageUtil.getVirtualSidePage(mPageId);

        Log.d("BOOKTAB", "mPageId " + mPageId + " sidepage: " + sidePage);

        if (sidePage >= 0 && mSideBySide) {
            this.doActivateDoubleSvg();
            svg_view = mSvg_view_double;
        } else {
            svg_view = (SvgDrawableView) this.findViewById(mPageId + 55400);
        }

        if (svg_view != null) {
            svg_view.setPenColorAlpha(color, alpha);
            svg_view.setTouchActive(true);
            svg_view.setType(0);

            if (alpha < 255) {
                svg_view.setSize(6);
            } else {
                svg_view.setSize(3);
            }
        }
    }

    public void onChangeHighlightSizeClicked(View view) {

        SvgDrawableView svg_view = mSvg_view_double;

        if (svg_view == null) {
            svg_view = (SvgDrawableView) this.findViewById(mPageId + 55400);
        }

        if (svg_view == null) {
            return; // drawable view not found
        }

        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.radioSmall:
                if (checked) {
                    svg_view.setSize(6);
                }
                break;
            case R.id.radioLarge:
                if (checked) {
                    svg_view.setSize(12);
                }
                break;
        }
    }

    /**
     * Puts back the tools bar and clicks the move button again, which takes move mode off through
     * onManinaClicked.
     */
    public void onManinaDoneClicked(View view) {
        View maninabar = this.findViewById(R.id.maninabar);
        this.findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);

        maninabar.setVisibility(View.GONE);

        View maninaButton = this.findViewById(R.id.manina);

        if (maninaButton != null) {
            this.onManinaClicked(maninaButton);
        }
    }

    /**
     * Toggles move mode. On enabling it, the other toggled buttons are switched off, the move tool
     * bar replaces the tools bar, and in side-by-side view the merged drawing and shape layers are
     * created. On disabling it, the active view is released, strokes and shapes are saved, and the
     * merged layers are removed. Scrolling is locked exactly while move mode is on.
     */
    public void onManinaClicked(View view) {

        // Runs before the flag flips. untoggleBrothers uses performClick, so any other active tool
        // runs its own off path first.
        this.untoggleBrothers(view);

        this.mMovingObject = !this.mMovingObject;

        if (mMovingObject) {
            // Inverti bar tools
            View maninabar = this.findViewById(R.id.maninabar);
            this.findViewById(R.id.toolsbar).setVisibility(View.GONE);
            maninabar.setVisibility(View.VISIBLE);

            if (this.mPageUtil.getVirtualSidePage(mPageId) >= 0 && mSideBySide) {
                this.doActivateDoubleSvg();
                this.doActivateDoubleShape();
            }
        }

        view.setTag(R.id.imagebutton_toggled, mMovingObject);

        ImageButton b = (ImageButton) view;

        b.setImageResource(R.drawable.qz2_move);

        this.changeStopScrollStatus(mMovingObject);

        SvgDrawableView svg_view = mSvg_view_double;

        if (svg_view == null) {
            svg_view = (SvgDrawableView) this.findViewById(mPageId + 55400);
        }

        if (!mMovingObject) {
            // Disattivati i post-it attivi
            if (mTouchedView != null) {
                if (mTouchedView instanceof Resizable) {
                    ((Resizable) mTouchedView).setActive(false);
                }
                mTouchedView.invalidate();
                mTouchedView = null;
            }
            // doDeactivateDrawableArea saves the strokes and unlocks scrolling. The lock is set
            // again at the end of this method from mMovingObject.
            this.doDeactivateDrawableArea();
            this.saveShapes();
        }

        if (svg_view != null) {
            svg_view.setTouchMoving(mMovingObject);
        }

        // One listener instance is shared by every ShapeView and created only on first use.
        if (mShapeMoverTouchListener == null) {
            mShapeMoverTouchListener = new ShapeMoverTouchListener();
        }

        RelativeLayout shapesLayer = mShape_view_double;

        if (shapesLayer == null) {
            shapesLayer = rl_container.findViewById(mPageId + 55600);
        }

        if (shapesLayer != null) {
            for (int i = 0; i < shapesLayer.getChildCount(); i++) {
                View child = shapesLayer.getChildAt(i);
                if (child instanceof ShapeView) {
                    if (mMovingObject) {
                        child.setOnTouchListener(mShapeMoverTouchListener);
                    } else {
                        child.setOnTouchListener(null);
                    }
                }
            }
        }

        if (!mMovingObject) {
            // The merged shape layer goes away only after saveShapes, which reads from it while it
            // still exists.
            this.doDeactivateDoubleShape();
        }

        m_reader.setScrollLocked(this.mMovingObject);
    }

    /**
     * Stores every ShapeView on the current shapes layer that the user moved. Position and size
     * come from the layout params and are divided by mCurrentScale, so stored values do not depend
     * on the zoom. Example: a left margin of 300 at scale 1.5 is stored as 200.
     */
    private void saveShapes()
    {
        RelativeLayout shapesLayer = mShape_view_double;

        if (shapesLayer == null) {
            shapesLayer = rl_container.findViewById(mPageId + 55600);
        }

        if(shapesLayer != null)
        {
            for (int i = 0; i < shapesLayer.getChildCount(); i++) {
                View child = shapesLayer.getChildAt(i);

                if(child instanceof ShapeView)
                {
                    ShapeView shape = (ShapeView) child;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child.getLayoutParams();

                    Shape shape_model = (Shape) child.getTag();

                    // Children without a Shape tag cannot be saved and are skipped.
                    if(shape_model == null) {
                        Log.d("BOOKTAB", "Trovato figlio di tipo " + child.getClass().getCanonicalName() + " ma senza UUID");
                        continue;
                    }

                    // Untouched shapes are skipped, so only moved shapes reach the store and the
                    // sync queue.
                    if (!shape.isTouched()) {
                        Log.d("BOOKTAB", "ShapeView non toccata");
                        continue;
                    }

                    shape_model.setX(this.getNotScaledLength(lp.leftMargin));
                    shape_model.setBTBID(getBtbid(mPageId));
                    shape_model.setY(this.getNotScaledLength(lp.topMargin));
                    shape_model.setW(this.getNotScaledLength(lp.width));
                    shape_model.setH(this.getNotScaledLength(lp.height));
                    // Z is the child's index in the layer, so drawing order is kept as stacking
                    // order.
                    shape_model.setZ(i);
                    shape_model.setRotation(child.getRotation());

                    mShapeManager.save(shape_model);

                    if (mBtbidEnable) {
                        if (mCurrentState != null && mStateQueueManager != null) {
                            Log.d("BOOKTAB", "SYNC shape " + shape_model.getUUID() + " modificato");
                            if (!mReadOnly) {
                                mStateQueueManager.queue(mCurrentState, shape_model.getUUID(), "update", "annotation", mVolumeId, mUnitBtbid, "shape");
                            }

                            // The touched flag is cleared only when a sync state is present.
                            // Without one the shape stays touched and is saved again next time.
                            shape.setTouched(false);
                        }
                    }
                }
            }
        }
        else
        {
            Log.e("BOOKTAB", "shapesLayer di pag " + mPageId + " nulla");
        }
    }

    /**
     * Turns an on-screen length into a length at scale 1. The cast drops the fraction, so 100 at
     * scale 3 gives 33.
     */
    private int getNotScaledLength(float length) {
        return (int) (length / mCurrentScale);
    }

    /**
     * Switches off every sibling ImageButton whose toggled tag is true by clicking it again, so
     * only one tool stays active. Buttons without a Boolean tag are left alone.
     */
    private void untoggleBrothers(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            if (!child.equals(view)) {
                if (child instanceof ImageButton) {
                    ImageButton ib = (ImageButton) child;

                    Object objPressed = ib.getTag(R.id.imagebutton_toggled);
                    boolean pressed = false;

                    if (objPressed != null) {
                        if (objPressed instanceof Boolean) {
                            pressed = ((boolean) objPressed);

                            if (pressed) {
                                ib.performClick();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Kitaboo volumes are served by a local web server on port 19745. A version that does not
     * parse as a float is logged and passed on as 0.
     */
    protected void onResume() {
        super.onResume();

        if (mVolumeBase instanceof KitabooVolume) {

            float version = 0;

            try {
                version = Float.parseFloat(mVolumeBase.getVersion());
            } catch (NumberFormatException ne) {
                Log.e("Could not convert volume version from string to float. Error message: " + ne.getMessage());
            }

            mServer = SimpleWebServer.getInstance(19745, new File(mBookManager.getBookPath(mVolumeId)), mOriginalIsbn, version, this.mContext);
            mServer.start();
        }

        this.startRender();
    }

    @Override
    public void setChangedActiveView(View changedView) {
        this.onResetTouchedView();
    }

    private void onResetTouchedView()
    {
        if (mTouchedView != null) {
            if (mTouchedView instanceof Resizable) {
                ((Resizable) mTouchedView).setActive(false);
                mTouchedView.invalidate();
            }
        }

        mTouchedView = null;
    }

    /**
     * Covers the pair of per-page drawing views with one view spanning both pages. Its box is the
     * left page's position and height with the two widths added. If the side page container is
     * missing, width and height stay 0.
     */
    private void doActivateDoubleSvg() {
        Log.d("BOOKTAB", "mPageId: " + mPageId);
        RelativeLayout rlv = (RelativeLayout) rl_container.findViewById(mPageId + 34500);
        if (rlv == null) return;

        RelativeLayout rlv_side = (RelativeLayout) rl_container.findViewById(mPageId + 34500 + 1);

        int width = 0, height = 0, top = 0, left = 0;

        if (rlv_side != null) {

            RelativeLayout.LayoutParams rlv_main_lp = (RelativeLayout.LayoutParams) rlv.getLayoutParams();

            RelativeLayout.LayoutParams rlv_side_lp = (RelativeLayout.LayoutParams) rlv_side.getLayoutParams();

            width = rlv_main_lp.width + rlv_side_lp.width;
            height = rlv_main_lp.height;
            top = rlv_main_lp.topMargin;
            left = rlv_main_lp.leftMargin;

            Log.d("BOOKTAB", "current left: " + rlv_main_lp.leftMargin + "\tcurrent width: " + rlv_main_lp.width + "\tpos: " + (rlv_main_lp.leftMargin + rlv_main_lp.width) + "\tside left: " + rlv_side_lp.leftMargin + " ");
        }

        SvgDrawableView svg_view_l = (SvgDrawableView) rl_container.findViewById(mPageId + 55400);
        SvgDrawableView svg_view_r = (SvgDrawableView) rl_container.findViewById(mPageId + 55400 + 1);

        Log.d("BOOKTAB", "svg.getScale() " + svg_view_l.getScale() + " mCurrentScale: " + mCurrentScale);

        // The new view reuses the left page's scale, so strokes keep the same geometry after the
        // merge.
        mSvg_view_double = new SvgDrawableView(this, svg_view_l.getScale());

        // The merged view starts with the left page's strokes; the right page's strokes go in as a
        // second page shifted by the first page width, mPagesSizes[0][0], so they draw to the
        // right of the left page.
        mSvg_view_double.setTratti(svg_view_l.getTratti());
        mSvg_view_double.setTrattiSecondPage(mPagesSizes[0][0], svg_view_r.getTratti());

        // The per-page views are hidden, not removed, because doDeactivateDrawableArea copies the
        // strokes back into them and shows them again.
        svg_view_l.setVisibility(View.GONE);
        svg_view_r.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);

        lp.leftMargin = left;
        lp.topMargin = top;

        rl_container.addView(mSvg_view_double, lp);
    }

    /**
     * Same box as doActivateDoubleSvg, but for the shapes layer. The merged layer is filled
     * through loadShapes for mPageId and the per-page layers are hidden.
     */
    private void doActivateDoubleShape() {
        RelativeLayout rlv = (RelativeLayout) rl_container.findViewById(mPageId + 34500);
        if (rlv == null) return;

        RelativeLayout rlv_side = (RelativeLayout) rl_container.findViewById(mPageId + 34500 + 1);

        int width = 0, height = 0, top = 0, left = 0;

        if (rlv_side != null) {

            RelativeLayout.LayoutParams rlv_main_lp = (RelativeLayout.LayoutParams) rlv.getLayoutParams();

            RelativeLayout.LayoutParams rlv_side_lp = (RelativeLayout.LayoutParams) rlv_side.getLayoutParams();

            width = rlv_main_lp.width + rlv_side_lp.width;
            height = rlv_main_lp.height;
            top = rlv_main_lp.topMargin;
            left = rlv_main_lp.leftMargin;

            Log.d("BOOKTAB", "current left: " + rlv_main_lp.leftMargin + "\tcurrent width: " + rlv_main_lp.width + "\tpos: " + (rlv_main_lp.leftMargin + rlv_main_lp.width) + "\tside left: " + rlv_side_lp.leftMargin + " ");
        }

        RelativeLayout shapesLayerL = rl_container.findViewById(mPageId + 55600);
        RelativeLayout shapesLayerR = rl_container.findViewById(mPageId + 55600 + 1);

        mShape_view_double = new RelativeLayout(this);

        shapesLayerL.setVisibility(View.GONE);
        shapesLayerR.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);

        lp.leftMargin = left;
        lp.topMargin = top;

        this.loadShapes(mShape_view_double, mPageId);

        rl_container.addView(mShape_view_double, lp);
    }

    private void doDeactivateDrawableArea() {

        saveDrawableArea();

        this.changeStopScrollStatus(false);

        if (mSvg_view_double == null) {
            SvgDrawableView svg_view = (SvgDrawableView) this.findViewById(mPageId + 55400);

            if (svg_view == null) {
                return; // disattivare cosa??
            }
            svg_view.setTouchActive(false);
        } else {
            SvgDrawableView svg_view_l = (SvgDrawableView) rl_container.findViewById(mPageId + 55400);
            SvgDrawableView svg_view_r = (SvgDrawableView) rl_container.findViewById(mPageId + 55400 + 1);

            ArrayList<Tratto> tratti_L = mSvg_view_double.getTratti();
            ArrayList<Tratto> tratti_R = mSvg_view_double.getTrattiSecondPage();

            svg_view_l.setTratti(tratti_L);
            svg_view_l.setTrattiSecondPage(mPagesSizes[0][0], tratti_R);
            svg_view_r.setTratti(tratti_R);
            // Both single views get both stroke lists back: the right view takes the left page's
            // strokes at a negative offset, e.g. width 800 puts them at x minus 800, off to its
            // left, mirroring the +800 shift used on the left view.
            svg_view_r.setTrattiSecondPage(mPagesSizes[0][0] * -1, tratti_L);

            // The merged view leaves the container and the field goes back to null, so later
            // lookups fall back to the per-page view found by mPageId + 55400.
            rl_container.removeView(mSvg_view_double);

            mSvg_view_double = null;

            svg_view_l.setVisibility(View.VISIBLE);
            svg_view_r.setVisibility(View.VISIBLE);
        }
    }

    public void changeStopScrollStatus(boolean status) {
        m_reader.setScrollLocked(status);
    }

    /**
     * Saves strokes on the current page and, in two-page layout with the second page shown, on the
     * next page. With sync on, each created or changed stroke is queued as create or update;
     * created is checked first, so a new stroke is never also queued as update. The queue key is
     * the virtual class id when one is set, otherwise mCurrentState. Read-only mode saves locally
     * but queues nothing.
     */
    private void saveDrawableArea() {

        SvgDrawableView svg_view = mSvg_view_double;

        if (svg_view == null) {
            svg_view = (SvgDrawableView) this.findViewById(mPageId + 55400);
        }

        if (svg_view != null) {
            String pageBTBID = mUnitBase.getBtbid();

            // Falls back to the unit id when the unit has no btbid.
            if (pageBTBID == null) {
                pageBTBID = mUnitId;
            }

            String bookId = getBtbid(mPageId);

            ArrayList<Tratto> trattiLeft = svg_view.getTratti();

            for (Tratto tratto : trattiLeft) {
                mInkManager.save(this.mVirtualClassId, bookId, mVolumeId, pageBTBID, tratto);

                if (mBtbidEnable) {
                    if (!this.mVirtualClassId.equals("")) {
                        // Classe virtuale
                        if (this.mStateQueueManager != null) {
                            if (tratto.isCreated()) {
                                Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " creato");
                                if (!mReadOnly) {
                                    this.mStateQueueManager.queue(mVirtualClassId, tratto.getUUID(), "create", "annotation", mVolumeId, mUnitBtbid, "ink");
                                }
                            } else if (tratto.isTouched()) {
                                Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " modificato");
                                if (!mReadOnly) {
                                    this.mStateQueueManager.queue(mVirtualClassId, tratto.getUUID(), "update", "annotation", mVolumeId, mUnitBtbid, "ink");
                                }
                            }
                        }
                    } else {
                        // Bookinfo
                        if (mCurrentState != null && this.mStateQueueManager != null) {
                            if (tratto.isCreated()) {
                                Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " creato");
                                if (!mReadOnly) {
                                    this.mStateQueueManager.queue(mCurrentState, tratto.getUUID(), "create", "annotation", mVolumeId, mUnitBtbid, "ink");
                                }
                            } else if (tratto.isTouched()) {
                                Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " modificato");
                                if (!mReadOnly) {
                                    this.mStateQueueManager.queue(mCurrentState, tratto.getUUID(), "update", "annotation", mVolumeId, mUnitBtbid, "ink");
                                }
                            }
                        }
                    }
                }
            }

            if (isTwoPagesLayout() && isSecondPageShown()) {
                String pageBTBIDRight = this.getBtbid(mPageId + 1);

                ArrayList<Tratto> trattiRight = svg_view.getTrattiSecondPage();

                for (Tratto tratto : trattiRight) {
                    // Right-page strokes are tagged with the next page's btbid before saving, so
                    // they are stored on that page.
                    tratto.setBTBID(pageBTBIDRight);
                    mInkManager.save(this.mVirtualClassId, pageBTBIDRight, mVolumeId, pageBTBID, tratto);

                    if (mBtbidEnable) {
                        if (!this.mVirtualClassId.equals("")) {
                            // Classe virtuale
                            if (this.mStateQueueManager != null) {
                                if (tratto.isCreated()) {
                                    Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " creato");
                                    if (!mReadOnly) {
                                        this.mStateQueueManager.queue(mVirtualClassId, tratto.getUUID(), "create", "annotation", mVolumeId, mUnitBtbid, "ink");
                                    }
                                } else if (tratto.isTouched()) {
                                    Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " modificato");
                                    if (!mReadOnly) {
                                        this.mStateQueueManager.queue(mVirtualClassId, tratto.getUUID(), "update", "annotation", mVolumeId, mUnitBtbid, "ink");
                                    }
                                }
                            }
                        } else {
                            // Bookinfo
                            if (mCurrentState != null && this.mStateQueueManager != null) {
                                if (tratto.isCreated()) {
                                    Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " creato");
                                    if (!mReadOnly) {
                                        this.mStateQueueManager.queue(mCurrentState, tratto.getUUID(), "create", "annotation", mVolumeId, mUnitBtbid, "ink");
                                    }
                                } else if (tratto.isTouched()) {
                                    Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " modificato");
                                    if (!mReadOnly) {
                                        this.mStateQueueManager.queue(mCurrentState, tratto.getUUID(), "update", "annotation", mVolumeId, mUnitBtbid, "ink");
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Ora eliminiamo i tratti (se ce ne sono da eliminare)
            int deletedTrattiNumber = 0;

            ArrayList<String> deletedTratti = svg_view.getDeletedTratti();

            // Deletes are queued even when the local delete returns false, but only real local
            // deletes count toward the eraser event.
            for (String deletedTratto : deletedTratti) {
                boolean deleted = mInkManager.delete(deletedTratto);

                if (deleted) {
                    deletedTrattiNumber++;
                }

                if (mBtbidEnable) {
                    if (!this.mVirtualClassId.equals("")) {
                        // Classe virtuale
                        if (this.mStateQueueManager != null) {
                            if (!mReadOnly) {
                                this.mStateQueueManager.queue(mVirtualClassId, deletedTratto, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
                            }
                        }
                    } else {
                        // Bookinfo
                        if (mCurrentState != null && this.mStateQueueManager != null) {
                            Log.d("BOOKTAB", "SYNC Tratto " + deletedTratto + " cancellato");
                            if (!mReadOnly) {
                                this.mStateQueueManager.queue(mCurrentState, deletedTratto, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
                            }
                        }
                    }
                }
            }

            // solo se ne ho cancellato almeno uno:
            if (deletedTrattiNumber > 0) {
                EraserEvent ev = new EraserEvent(
                        mApplication.getSessionId(),
                        mApplication.getInternetHelper().checkConnectivity(),
                        mVolumeId,
                        this.mUnitBtbid,
                        this.getBtbid(mPageId),
                        deletedTrattiNumber
                );
                EventListener.getInstance(this).queue(ev);
            }
        }
    }
}
