package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.navigation.NavigationView;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.userinteraface.CalloutViewEvent;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.Box;
import it.dordalix.booktab.element.Callout;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.PageBoxManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.view.SvgDrawableView;

import java.io.File;
import java.util.ArrayList;

public class UnitNewActivity extends VolumeBaseActivity
        implements
        PostitDialog.PostitDialogListener,
        OnStoppableViewActionListener,
        UnitCommonViewListener,
        UnitCommonListener,
        OnResizableViewActionListener,
        OnVirtualClassChangeListener,
        ResourceMissingInterface,
        NavigationView.OnNavigationItemSelectedListener {

    private Unit mUnit;
    private UnitBase mUnitBase;

    private String mUnitId;
    private String mUnitBtbid;
    private ResourceMissingHandler mResourceMissingHandler;
    private int mPageId = 0;

    float mCurrentScale = 1.0f;
    private int gap;


    // ----------------------------- Drawings ----------------------------------//
    // Drawable layer
    private InkManager mInkManager = new InkManager(this);
    private ShapeManager mShapeManager = new ShapeManager(this);
    private String mCurrentState = null;
    private StateQueueManager mStateQueueManager = null;
    private boolean mBtbidEnable = false;
    private String mVirtualClassId = "";
    private boolean mReadOnly = false;

    SparseIntArray sparseArrayPages = new SparseIntArray();

    /**
     * Builds a callout balloon next to the given link view inside rl. It puts the optional image,
     * images, audio buttons and boxes in the content layout, picks a side that fits, adds the
     * arrow, and queues a view event.
     */
    private void addCallout(final RelativeLayout rl, View view, final Callout callout) {

        Log.d("BOOKTAB", "[CALLOUT] aggiungo callout: ");

        final LinearLayout ll_container = new LinearLayout(mContext);
        ll_container.setOrientation(LinearLayout.VERTICAL);

        final RelativeLayout layout2 = new RelativeLayout(mContext);
        layout2.setBackgroundColor(mContext.getResources().getColor(R.color.grey_ballon_padding));

        final int padding = 5; // padding callout
        // The padding is scaled with the page, so 5 at scale 2.0 gives 10 px. The left side is
        // left unpadded.
        int scaledpadding = (int) (padding * mCurrentScale);
        Log.d("scaledpadding: "+ scaledpadding);
        layout2.setPadding(0, scaledpadding, scaledpadding, scaledpadding);

        // The callout's declared height is used for the balloon size even when the content is
        // taller; in that case the content scrolls.
        int contentheight = callout.getHeight();


        if (callout.getImg() != null) {
            Log.d("BOOKTAB", "[CALLOUT] il callout contiene un immagine ");
            addimgCallout(layout2, callout);
        }

        TextView mButtonCloseCallout = new TextView(mContext);
        mButtonCloseCallout.setBackgroundResource(R.drawable.qz2_close_callout);
        mButtonCloseCallout.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams closeparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mButtonCloseCallout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The container is removed only while it is still shown, so repeated taps do
                // nothing.
                if (ll_container.isShown()) {
                    rl.removeView(ll_container);
                }

            }
        });


        if (callout.getImages().size() > 0) {
            Log.d("BOOKTAB", "[CALLOUT] il callout contiene delle immagini ");
            addCalloutImages(layout2, callout);
        }

        if (callout.getAudios().size() > 0) {
            Log.d("BOOKTAB", "[CALLOUT] il callout contiene degli audio ");
            addAudioCalloutButtons(layout2, callout, scaledpadding);

        }


        if (callout.getBoxes().size() > 0) {
            Log.d("BOOKTAB", "[CALLOUT] il callout contiene dei BOX ");
            addBoxes(layout2, callout.getBoxes(), null, 0);
        }

        float calloutscaledwidth = callout.getWidth() * mCurrentScale;
        float calloutscaledheight = (contentheight) * mCurrentScale;

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) view.getLayoutParams();

        // The position is expected as "vertical_horizontal", such as "top_right"; any string that
        // does not split into exactly two parts is treated as "top_right".
        String[] calloutposition = callout.getPosition().split("_");
        if (calloutposition.length != 2) {
            Log.w("BOOKTAB", "Position callout non valido");
            calloutposition = new String[]{"top", "right"};
        }

        // top: the balloon is drawn above the link
        boolean top = false;
        // Unless the position explicitly asks for "bottom", the balloon goes above the link, but
        // only if the link's top margin can hold the whole scaled height; otherwise it falls back
        // below.
        if (!calloutposition[0].equals("bottom")) {
            if (params2.topMargin < calloutscaledheight) {
                Log.d("BOOKTAB", "Spazio non sufficiente sopra il link, callout riposizionato sotto");
            } else {
                top = true;
            }
        } else {
            // When "bottom" is requested but the space below the link (container height minus top
            // margin) is not larger than the scaled height, the balloon flips above instead.
            top = !(rl.getHeight() - params2.topMargin > calloutscaledheight);
        }

        // right: the balloon is drawn to the right of the link
        boolean right = true;
        if (calloutposition[1].equals("right")) {
            // Requested "right" is kept only while the scaled width fits between the link's left
            // margin and the container's right edge; otherwise the balloon opens to the left.
            right = !(calloutscaledwidth > rl.getWidth() - params2.leftMargin);
        } else {
            // Any second token other than "right" means left, which is used only when the left
            // margin is wider than the balloon; otherwise it falls back to the right.
            if (params2.leftMargin > calloutscaledwidth) {
                right = false;
                Log.d("BOOKTAB", "Posizionamento a sinistra");
            } else {
                right = true;
            }
        }


        Log.d("BOOKTAB", "\nDIMENSIONI CALLOUT:\n");
        Log.d("BOOKTAB", "calloutscaledheight: " + calloutscaledheight);
        Log.d("BOOKTAB", "callout.getHeight(): " + callout.getHeight());
        Log.d("BOOKTAB", "calloutscaledwidth: " + calloutscaledwidth);
        Log.d("BOOKTAB", "callout.getwidth(): " + callout.getWidth());
        Log.d("BOOKTAB", "callout.getContentHeight()" + callout.getContentHeight());

        // Size of the arrow square and the extra height reserved for it, scaled with the page; at
        // scale 1.5 this is 39 px.
        final int _40px = (int) (26 * mCurrentScale);

        final RelativeLayout layout = new RelativeLayout(mContext);

        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams((int) calloutscaledwidth, (int) calloutscaledheight);
        // The outer container is taller than the balloon by one arrow square so that the arrow
        // fits above or below the content.
        RelativeLayout.LayoutParams viewparams = new RelativeLayout.LayoutParams((int) calloutscaledwidth, (int) calloutscaledheight +_40px);

        if (top) {
            // The balloon's bottom edge, arrow included, sits on the vertical centre of the link.
            // For example, with link top 400, link height 40, balloon 200 and arrow 26, the top is
            // 400 + 20 - 200 - 26 = 194.
            viewparams.topMargin = params2.topMargin + view.getHeight() / 2 - (int) calloutscaledheight - _40px;
        } else {
            viewparams.topMargin = (params2.topMargin + view.getHeight() / 2);
        }

        if (right) {
            viewparams.leftMargin = params2.leftMargin + view.getWidth() / 2;
        } else {
            // When the balloon opens to the left, its right edge lines up with the horizontal
            // centre of the link.
            viewparams.leftMargin = params2.leftMargin + view.getWidth() / 2 - (int) calloutscaledwidth;
        }

        Log.d("BOOKTAB", "viewparams.topMargin: " + params2.topMargin + "viewparams.leftMargin: " + params2.leftMargin);
        Log.d("BOOKTAB", "layoutparams.topMargin: " + viewparams.topMargin + "layoutparams.leftMargin: " + viewparams.leftMargin);

        RelativeLayout.LayoutParams layoutparams2 = new RelativeLayout.LayoutParams((int) calloutscaledwidth, (int) calloutscaledheight);


        Log.d("BOOKTAB", "callout.getContentHeight()" + callout.getContentHeight());
        // Content taller than the declared height is wrapped in a ScrollView that is capped at the
        // scaled height. The touch listener returns false, so scrolling still works through the
        // default handling.
        if (callout.getContentHeight() > callout.getHeight()) {

            ScrollView v = new ScrollView(mContext);
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            v.addView(layout2, layoutparams2);

            layout.addView(v,
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) calloutscaledheight));

        } else {
            layout.addView(layout2, layoutparams2);
        }

        // The order of children in the vertical container decides where the arrow ends up: after
        // the balloon when it sits above the link, and before it when it sits below.
        if (top) {
            ll_container.addView(layout, layoutparams);
            adjustBaloonArrow(top, right, ll_container, _40px);
        } else {
            adjustBaloonArrow(top, right, ll_container, _40px);
            ll_container.addView(layout, layoutparams);
        }

        // The close button is added last, so it is drawn over the content in the top right corner.
        layout.addView(mButtonCloseCallout, closeparams);

        rl.addView(ll_container, viewparams);

        // Send Open-Calllout event
        CalloutViewEvent calloutViewEvent = new CalloutViewEvent(mApplication.getSessionId(),
                mApplication.getInternetHelper().checkConnectivity(),
                mVolumeId,
                mUnitBtbid,
                this.getBtbid(mPageId),
                callout.getBtbid());
        EventListener.getInstance(this).queue(calloutViewEvent);

    }

    private void adjustBaloonArrow(boolean top, boolean right,
                                   LinearLayout ll_container, int _40px) {
        // The arrow is a square of side _40px. Its gravity puts it under or over the link centre:
        // on the left edge when the balloon opens right, and on the right edge when it opens left.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(_40px, _40px);
        View v = new View(mContext);
        if (top && right) {
            v.setBackgroundResource(R.drawable.pinna_top_right);

            params.gravity = Gravity.LEFT;
        } else if (top && !right) {
            v.setBackgroundResource(R.drawable.pinna_top_left);
            params.gravity = Gravity.RIGHT;
        } else if (!top && right) {
            v.setBackgroundResource(R.drawable.pinna_bottom_right);
            params.gravity = Gravity.LEFT;
        } else if (!top && !right) {
            v.setBackgroundResource(R.drawable.pinna_bottom_left);
            params.gravity = Gravity.RIGHT;
        }
        ll_container.addView(v, params);
    }

    /**
     * Icon names come from the unit and are resolved against the unit base path. Any icon missing
     * from the map is passed on as null.
     */
    private void addAudioCalloutButtons(RelativeLayout layout, Callout callout, int padding) {
        String sep = File.separator;
        Log.d("BOOKTAB", "addAudioCalloutButtons");

        // Path delle icone common ai podcast.
        String iconsPath = mUnit.getUnitBasePath() + sep;
        // Aggiungo i bottoni dai controlli
        String pauseButton = mUnit.getIcons().get("pause");
        if (pauseButton != null)
            pauseButton = iconsPath + pauseButton;
        String playButton = mUnit.getIcons().get("play");
        if (playButton != null)
            playButton = iconsPath + playButton;
        String stopButton = mUnit.getIcons().get("stop");
        if (stopButton != null)
            stopButton = iconsPath + stopButton;

        ArrayList<Audio> audios = callout.getAudios();
        if (audios != null) {
            for (Audio audio : audios) {
                addAudioButton(layout, audio, 0, 0, playButton, pauseButton, stopButton, true);
            }
        }
    }

    // ----------------------------- Callout --------------------------------//
    //reading callout image from unit dir and resizing it, rendering it first if pdf
    private void addimgCallout(RelativeLayout layout, Callout callout) {
        addImageFromUnitAsset(layout, callout.getWidth(), callout.getImg(), callout.isPdf());
    }

    // ----------------------------- LOAD IMAGE FROM UNIT ASSETS --------------------------------//
    private void addImageFromUnitAsset(RelativeLayout layout, int width, String assetFile, boolean ispdf) {
        String sep = File.separator;
        String imageFile = mUnit.getUnitBasePath() + sep + assetFile;
        File f = new File(imageFile);
        // A missing file is handed to the missing-resource handler when the manifest knows it.
        // Either way nothing is drawn now.
        if (!f.exists()) {
            // Verifico se il file è presente nella lista delle risorse.
            String resourceId = mUnitBase.getBtbidReal() + "/" + assetFile;
            VolumeManager volumeManager = new VolumeManager(mContext);
            Resource resource = ManifestManager.getResourceByFile(resourceId, volumeManager, mVolume, mUnitId);
            if (resource != null) {
                mResourceMissingHandler.manageResource(resource, false, null);
            } else {
                Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (ispdf) {
            Log.d("BOOKTAB", "E' un file pdf da aggiungere al callout");
            ImageView iw = new ImageView(this);
            Document doc = new Document();
            doc.Open(imageFile, null);
            doc.SetCache(Global.tmp_path + "/temp.dat");
            final float pdfwidht = doc.GetPageWidth(0);
            final float pdfHeight = doc.GetPageHeight(0); //si puo fare inoltre bitmap.getheight()
            Log.d("BOOKTAB", " doc.GetPageWidth(0) " + pdfwidht);
            Log.d("BOOKTAB", " doc.GetPageHeight(0) " + pdfHeight);
            int pdfscaledwidth = (int) (pdfwidht * mCurrentScale);
            int pdfscaledHeight = (int) (pdfHeight * mCurrentScale);
            Log.d("BOOKTAB", " doc.GetPageWidth(0) scalato : " + pdfscaledwidth);
            Log.d("BOOKTAB", " doc.GetPageHeight(0) scalato : " + pdfscaledHeight);


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            Bitmap bitmap = PDFutil.createPageBitmap(0, doc, pdfscaledwidth, pdfscaledHeight, false);
            Log.d("BOOKTAB", "bitmap.getWidth() " + bitmap.getWidth());
            Log.d("BOOKTAB", "bitmap.getHeight() " + bitmap.getHeight());
            iw.setImageBitmap(bitmap);
            iw.setScaleType(ImageView.ScaleType.FIT_XY);
            iw.setBackgroundColor(Color.BLUE);
            layout.addView(iw, params);

        } else {
            ImageView iw = new ImageView(this);
            Log.d("BOOKTAB", "NON è un file pdf da aggiungere al callout imageFile: " + imageFile);
            Bitmap bmp = ImageUtil.getBitmapFromFile(imageFile);
            int scaledwidth = (int) (width * mCurrentScale);
            // The height is derived from the aspect ratio. For example, a 400x300 bitmap at width
            // 200 and scale 1.5 gives 300 px wide and 300*300/400 = 225 px high.
            int scaledheight = (bmp.getHeight() * scaledwidth) / bmp.getWidth();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    scaledwidth,
                    scaledheight);
            Log.d("BOOKTAB",
                    "CALLOUT: bmp: " + bmp.getWidth() + "," + bmp.getHeight() + " -> " + scaledwidth + "," + scaledheight);

            // The bitmap is resized only when the scaled width differs from its natural width.
            if (scaledwidth != bmp.getWidth()) {
                bmp = ImageUtil.resizeBitmap(bmp, scaledwidth, scaledheight);
                iw.setImageBitmap(bmp);
            } else {
                iw.setImageBitmap(bmp);
            }

            layout.addView(iw, params);
        }
    }



    /**
     * Places each box of the page at its scaled coordinates. The box's tag is "pageId#boxId".
     */
    private void addBoxes(RelativeLayout layout2, Page page, int pageId) {

        Log.d("BOOKTAB", "addBoxes in page");


        ArrayList<Box> boxes = page.getBoxes();

        PageBoxManager boxManager = new PageBoxManager(mContext);

        float mCurrentScale = this.mCurrentScale;

        if (boxes != null) {

            for (Box box : boxes) {

                int x = box.getX();
                int y = box.getY();
                int w = box.getW();
                int h = box.getH();

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (w * mCurrentScale), (int) (h * mCurrentScale));
                params.leftMargin = (int) (x * mCurrentScale);
                params.topMargin = (int) (y * mCurrentScale);


                TextView boxView = new TextView(mContext);
                boxView.setBackgroundColor(Color.parseColor(StringUtil.parseColor(box.getColor())));
                boxView.setAlpha(box.getAlpha());

                // Only the main book (with a null btbid) looks up saved visibility. A negative
                // value means no saved state, so the box's default applies; 0 hides the box and
                // any other value shows it.
                if (mUnitBase.getBtbid() == null) // libro principale, controllo il db
                {
                    int boxVisibile = boxManager.visibile(mVolumeId, mUnitId, page.getId(), box.getId());
                    if (boxVisibile < 0) // nessuno stato salvato
                        boxView.setVisibility(box.isVisible() ? View.VISIBLE : View.GONE);
                    else if (boxVisibile == 0)
                        boxView.setVisibility(View.GONE);
                    else //= 1
                        boxView.setVisibility(View.VISIBLE);
                } else//schede FV/LAB
                    boxView.setVisibility(box.isVisible() ? View.VISIBLE : View.GONE);

                String boxIdAndPageId = pageId + "#" + box.getId(); // concateno
                boxView.setTag(boxIdAndPageId);
                Log.d("BOOKTAB", "Added box " + pageId + "#" + box.getId());
                layout2.addView(boxView, params);

            }

        }
    }

    /**
     * A URL is returned unchanged. Any other href is resolved under the unit base path.
     */
    public String getLinkPath(String href) {
        String contentPath;
        if (!StringUtil.isURL(href)) // se e' un url salva tale stringa as-is
        {
            contentPath = mUnitBase.getUnitBasePath() + File.separator + href;
        } else {
            return href;
        }
        return contentPath;
    }

// ----------------------------- Drawable layer --------------------------------//

    /**
     * Inizia disegno a mano libera : Casistica libro principale
     *
     * @param view pulsante penna
     */
    public void onDrawingPenClicked(View view) {
        for (int i = 0; i < sparseArrayPages.size(); i++) {
            Log.d("BOOKTAB", "sparseArrayPages.keyAt i: " + i + " value: " + sparseArrayPages.keyAt(i));
        }

        Log.d("BOOKTAB", "gap : " + gap);

        untoggleBrothers(view);

        View penbar = findViewById(R.id.penbar);

        findViewById(R.id.toolsbar).setVisibility(View.GONE);
        // Inizializzo le scelte di configurazione della penna

        RadioGroup g;

        g = penbar.findViewById(R.id.radioColor);
        g.check(R.id.radioBlack);

        g = penbar.findViewById(R.id.radioDimensions);
        g.check(R.id.radioSmall);

        g = penbar.findViewById(R.id.radioStyle);
        g.check(R.id.radioFree);

        penbar.setVisibility(View.VISIBLE);

        doActivateDrawableArea(Color.BLACK, 255);
        // Drawing areas use the view id 55400 plus the page index.
        SvgDrawableView drawingArea = findViewById(55400 + mPageId);
        if (drawingArea != null) {
            drawingArea.setLineType(0);
        }
    }

    public void onDrawingPenDone(View view) {
        findViewById(R.id.penbar).setVisibility(View.GONE);
        findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
        doDeactivateDrawableArea();
    }

    public void onDrawingEraserClicked(View view) {
        untoggleBrothers(view);

        View eraserbar = findViewById(R.id.eraserbar);

        findViewById(R.id.toolsbar).setVisibility(View.GONE);
        eraserbar.setVisibility(View.VISIBLE);
        doActivateDrawableArea(Color.TRANSPARENT, 255);

    }

    public void onDrawingEraserDone(View view) {
        findViewById(R.id.eraserbar).setVisibility(View.GONE);
        findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
        doDeactivateDrawableArea();
    }

    public void onDrawingBinClicked(View view) {
        untoggleBrothers(view);
        new AlertDialog.Builder(this)
                .setMessage("Vuoi cancellare tutte le annotazioni grafiche su questa pagina?")
                .setCancelable(false)
                .setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onDrawingBinConfirmed(true);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * Clears the ink and shapes of the visible page or pages, and their post-its when asked.
     * Delete events are queued only with btbid sync enabled, a current state and write access, and
     * they are queued before the local data is removed so the codes can still be listed.
     */
    private void onDrawingBinConfirmed(boolean eliminaPostit) {
        // Clear first and second page drawings
        if (isTwoPagesLayout()) {
            // In a two-page spread both btbids are cleared, and the content view of the right
            // page, with id 55600 + page + 1, is emptied as well.
            if (isSecondPageShown()) {
                String leftPageBtbid = getBtbid(mPageId);
                String rightPageBtbid = getBtbid(mPageId + 1);
                if (mBtbidEnable && mCurrentState != null) {
                    for (String code : mInkManager.getTrattiListByRef(mVirtualClassId, mVolumeId, leftPageBtbid)) {
                        if (!mReadOnly)
                            mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
                    }
                    for (String code : mInkManager.getTrattiListByRef(mVirtualClassId, mVolumeId, rightPageBtbid)) {
                        if (!mReadOnly)
                            mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
                    }
                    for (String code : mShapeManager.getShapesListByRef(mVirtualClassId, mVolumeId, leftPageBtbid)) {
                        if (!mReadOnly)
                            mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
                    }
                    for (String code : mShapeManager.getShapesListByRef(mVirtualClassId, mVolumeId, rightPageBtbid)) {
                        if (!mReadOnly)
                            mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
                    }
                }
                deleteDoubleDrawable(mPageId);
                mShapeManager.deleteByBtBid(mVirtualClassId, mVolumeId, leftPageBtbid);
                mShapeManager.deleteByBtBid(mVirtualClassId, mVolumeId, rightPageBtbid);
                if (eliminaPostit) {
                    deletePostits(mPageId);
                    deletePostits(mPageId + 1);
                }
                RelativeLayout rightContentView = findViewById(55600 + mPageId + 1);
                if (rightContentView != null) {
                    rightContentView.removeAllViews();
                }
            } else {
                String btbid = getBtbid(mPageId);
                if (mBtbidEnable && mCurrentState != null) {
                    for (String code : mInkManager.getTrattiListByRef(mVirtualClassId, mVolumeId, btbid)) {
                        if (!mReadOnly)
                            mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
                    }
                    for (String code : mShapeManager.getShapesListByRef(mVirtualClassId, mVolumeId, btbid)) {
                        if (!mReadOnly)
                            mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
                    }
                }
                deleteDrawable(mPageId);
                mShapeManager.deleteByBtBid(mVirtualClassId, mVolumeId, btbid);
                if (eliminaPostit) {
                    deletePostits(mPageId);
                }
                doInvalidateVirtualPage();
            }
        } else {
            String btbid = getBtbid(mPageId);
            if (mBtbidEnable && mCurrentState != null) {
                for (String code : mInkManager.getTrattiListByRef(mVirtualClassId, mVolumeId, btbid)) {
                    if (!mReadOnly)
                        mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
                }
                for (String code : mShapeManager.getShapesListByRef(mVirtualClassId, mVolumeId, btbid)) {
                    if (!mReadOnly)
                        mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
                }
            }
            deleteDrawable(mPageId);
            mShapeManager.deleteByBtBid(mVirtualClassId, mVolumeId, btbid);
            if (eliminaPostit) {
                deletePostits(mPageId);
            }
            doInvalidateVirtualPage();
        }
        // Content views use the view id 55600 plus the page index. The current page's view is
        // emptied in every branch.
        RelativeLayout contentView = findViewById(55600 + mPageId);
        if (contentView != null) {
            contentView.removeAllViews();
        }
    }

}
