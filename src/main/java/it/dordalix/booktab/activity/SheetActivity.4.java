package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.radaee.pdf.Document;
import it.dordalix.booktab.R;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Input;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Video;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.fragments.ResourceDownloadingFragment;
import it.dordalix.booktab.fragments.VideoPlayerFragment;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.util.PlusBookUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.PDFSimpleView;
import it.dordalix.booktab.view.StoppableHorizontalScroll;
import it.dordalix.booktab.view.SvgDrawableView;

import java.io.File;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class SheetActivity extends Activity implements OnResizableViewActionListener,
        OnVideoPlayerActionListener, ResourceMissingInterface, ReloadSheetInterface,
        PDFReader.PDFReaderListener, MenuFragmentInterface {

    private String mVolumeId;
    private String mUnitId;
    private int mPageId = 0;
    private int mSheetId = 0;
    private int mMultiSheetId = 0;
    private String mLinkBtbid = "";
    private boolean mDeeperSheet = false;
    private int mParentMultiSheetId = 0;

    private Activity mContext;

    private Unit mUnit;
    private Bitmap mImage;
    private Sheet mSheet;

    private RelativeLayout mRelativeLayout;
    private RelativeLayout mRelativeLayoutExternal;
    private StoppableHorizontalScroll mHScroll;
    private SvgDrawableView mDrawingView;
    private ImageView mOldDrawingView;
    private int mImageSizeX = 0;
    private int mImageSizeY = 0;
    private float mScaleFactor = 1;
    private int mDrawingViewX = -1;
    private int mDrawingViewY = -1;

    private boolean areResultsVisible = false;
    private String mInitialExercisesStatus = "normal";
    private boolean mBtbidEnable = false;
    private boolean mTickableChanged = false;
    private boolean mHiddenChanged = false;
    private boolean mDraggableChanged = false;
    private boolean mInputableChanged = false;
    private DisplayMetrics mMetrics;
    private int[][] mPagesSizes;
    private Typeface mTypeFace;

    private boolean mNoTriggerInputTextChange = false;

    private Volume.PlusBook mPlusbook = null;
    private VideoPlayerFragment mVideoPlayerFragment;



    //PDF Readers
    private PDFSimpleView m_reader = null;
    private Document m_main_doc;
    private ImageView m_image_view;
    private boolean mReadOnly = false;

    /**
     * Resets per-sheet state before another sheet loads. The scale factor goes back to 1 so
     * drawPage recomputes it from density.
     */
    private void resetBaseValues() {
        this.mTickableChanged = false;
        this.mHiddenChanged = false;
        this.mDraggableChanged = false;
        this.mInputableChanged = false;
        this.mNoTriggerInputTextChange =false;

        this.areResultsVisible = false;
        this.mScaleFactor = 1;
    }

    public void changeMultiSheet(int mid) {
        // The current sheet is saved and its video fragments are removed before the new
        // multi-sheet id is applied and loaded.
        onSave();

        ArrayList<Video> videos = this.mSheet.getVideos();
        if (videos != null) {

            FragmentManager fm = this.getFragmentManager();
            for (int i = 0; i < videos.size(); ++i) {
                Video v = videos.get(i);
                Fragment f = fm.findFragmentByTag("videoplayer" + v.getBtbid());
                Log.d("videoplayer" + v.getBtbid() + " is fragment: " + (f != null));

                fm.beginTransaction().remove(f).commit();

            }
        }

        resetBaseValues();
        mMultiSheetId = mid;
        addMultiSheetBar();
        loadSheet();

    }


    private Point getScreenSize() {
        Display display  = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Devices before HONEYCOMB_MR2 lack Display.getSize, so the older width and height getters
        // are used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            return getScreenSizePreHONEYCOMB_MR2(display);
        }
        else {
            display.getSize(size);
        }
        return size;
    }

    private Point getScreenSizePreHONEYCOMB_MR2(Display display) {
        Point size = new Point();
        size.set(display.getWidth(), display.getHeight());
        return size;
    }


    private void drawPage(int i){
        Log.d("BOOKTAB", "SheetActivity.drawPage");

        boolean portrait=true;
        LinearLayout mSheetContainer = (LinearLayout) findViewById(R.id.ext_sheet_container);
        int screenX, screenY;
        mSheetContainer.removeAllViews();
        Point size = getScreenSize();
        screenX = size.x;
        screenY = size.y;
        Log.d("BOOKTAB", "screenX: " + screenX + " screenY: " + screenY);
        int pageX,pageY;
        if( mSheet.isPdf() ){
            pageX  = mPagesSizes[i][0];
            pageY = mPagesSizes[i][1];
        } else {
            if( mImage != null ) {
                pageX = mImage.getWidth();
                pageY = mImage.getHeight();
            } else {
                // A sheet with no image and no PDF falls back to a width of 800. The height comes
                // from the sheet, or from the screen when the sheet gives none or a non-positive
                // value.
                pageX = 800;
                pageY = mSheet.getHeight();
                if (pageY <= 0) {
                    pageY = screenY;
                }
            }
        }
        mMetrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        // mScaleFactor starts at 1, set by resetBaseValues, and is raised to the density only on
        // screens denser than 1. Every element position below is multiplied by the final factor.
        if(mMetrics.density>1.0f) {
            mScaleFactor=mMetrics.density;
        }
        Log.d("BOOKTAB", "Original size: " + pageX + "x" + pageY + " screen: " + screenX + "x" + screenY + " mSheet.getWidth() " + mSheet.getWidth()  );
        if(mSheet.getWidth()>0) {
            Log.d("mSheet.getWidth > 0");
            // When the sheet declares its own width, the density scale is kept even if the page
            // ends up wider than the screen; a horizontal scroll is created only in that case and
            // wraps the content later.
            if (screenX < (mSheet.getWidth()*mScaleFactor)) {
                mHScroll = new StoppableHorizontalScroll(this);
            }
            pageX = (int) (pageX*mScaleFactor);
            pageY = (int) (pageY*mScaleFactor);
        } else {
            Log.d("mSheet.getWidth < 0");
            if( screenX < (pageX*mScaleFactor)) {
                Log.d("screenX < pageX*mScaleFactor");

                // The page is wider than the screen at density scale, so it is fitted to the
                // screen width instead. Example: screenX 1080, pageX 800, density 2 gives 1600 >
                // 1080, so the factor becomes 1.35 and pageX becomes 1080.
                mScaleFactor= (float) screenX / (float) pageX ;
                pageX = (int) (pageX*mScaleFactor);
                pageY = (int) (pageY*mScaleFactor);

                Log.d("BOOKTAB", "Scalo: " + mScaleFactor );
            } else {
                Log.d("BOOKTAB", "NON SCALO: " + mScaleFactor );
                // The page fits at scale 1, so it is enlarged by density. If the enlarged width no
                // longer fits, the factor falls back to screen width over original width. Example:
                // screen 1200, page 800, density 2 gives 1600, so the factor becomes 1.5 and the
                // width 1200.
                if(mScaleFactor>1.0) {
                    float originalX = pageX;
                    float originalY = pageY;
                    pageX = (int) (originalX * mScaleFactor);
                    pageY = (int) (originalY * mScaleFactor);
                    if (screenX < pageX) {
                        mScaleFactor = (float) screenX / originalX;
                        pageX = (int) (originalX * mScaleFactor);
                        pageY = (int) (originalY * mScaleFactor);
                    }
                }

            }
        }


        Log.d("BOOKTAB", pageX + "x" + pageY + " scaleFactor: " + mScaleFactor + " dpi: " + mMetrics.density );

        int orientation = this.getResources().getConfiguration().orientation;
        // A value of 2 is Configuration.ORIENTATION_LANDSCAPE. Every other value is treated as
        // portrait.
        if (orientation==2){
            portrait=false;
        }



        // in landscape the drawing area takes the swapped screen sizes
        if (!portrait) {
            // 60 px is taken off each screen dimension before it becomes the drawing area.
            screenY -= 60;
            mDrawingViewX = screenY;
            screenX -= 60;
            mDrawingViewY = screenX;
        } else {
            screenX -= 60;
            mDrawingViewX = screenX;
            screenY -= 60;
            mDrawingViewY = screenY;

        }

        // The drawing area is never smaller than the scaled page, so strokes can reach every part
        // of it.
        if (mDrawingViewX < pageX) {
            mDrawingViewX = pageX;
        }
        if (mDrawingViewY < pageY) {
            mDrawingViewY = pageY;
        }


        mRelativeLayoutExternal = new RelativeLayout(mContext);
        mRelativeLayoutExternal.setBackgroundColor(Color.WHITE);
        // The outer layout is sized to the drawing area, not the page, so it can be larger than
        // the page.
        mRelativeLayoutExternal.setLayoutParams(new RelativeLayout.LayoutParams(mDrawingViewX, mDrawingViewY));


        mRelativeLayout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(pageX,	pageY);
        mRelativeLayout.setLayoutParams(rlparams);

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, pageY);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(llparams);

        // These sizes record the final scaled page size for later use.
        mImageSizeX=pageX;
        mImageSizeY=pageY;

        if( mSheet.isPdf() ) {
            m_image_view = null;

            m_reader = new PDFSimpleView(mContext);

            m_reader.init(m_main_doc, 0, pageX, pageY);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pageX, pageY);
            m_reader.setLayoutParams(lp);
            // The view id is the page index plus a fixed offset. Inputs use a different offset.
            m_reader.setId(i + 54321);
            linearLayout.addView(m_reader);

        } else {
            m_reader = null;
            m_image_view = new ImageView(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pageX, pageY);
            m_image_view.setLayoutParams(lp);
            m_image_view.setId(i + 54321);
            m_image_view.setImageBitmap(mImage);
            linearLayout.addView(m_image_view);
        }


        // Add order sets stacking. The page goes at the bottom, then the element layer, old
        // drawings, the live drawing view and shapes on top.
        mRelativeLayoutExternal.addView(linearLayout);
        mRelativeLayoutExternal.addView(mRelativeLayout);
        int dViewY = mDrawingViewY;

        mDrawingView =  new SvgDrawableView(mContext, mScaleFactor);
        // The drawing view has a fixed height of 1950 regardless of page height. The shape layer
        // below uses the same height.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(mDrawingViewX, 1950);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mDrawingView.setLayoutParams(relativeLayoutParams);
        mDrawingView.setId(R.id.drw_id_prefix);

        //drawings old
        File file = getDataImage();
        // An existing saved drawing image is shown as a bitmap beneath the live drawing layer.
        if(file.exists()) {
            mOldDrawingView = new ImageView(this);
            mOldDrawingView.setId(R.id.drw_old_id_prefix);
            mOldDrawingView.setImageBitmap(ImageUtil.getBitmapFromFile(file.getAbsolutePath()));
            mRelativeLayoutExternal.addView(mOldDrawingView);
        }

        addTratti(mDrawingView);
        mRelativeLayoutExternal.addView(mDrawingView);

        RelativeLayout shapeView = new RelativeLayout(this);
        shapeView.setId(R.id.shape_id_prefix);
        RelativeLayout.LayoutParams relativeLayoutParams2 = new RelativeLayout.LayoutParams(mDrawingViewX, 1950);
        shapeView.setLayoutParams(relativeLayoutParams2);
        loadShapes(shapeView);
        mRelativeLayoutExternal.addView(shapeView);

        // Without a horizontal scroll the content is added directly. Otherwise it goes inside the
        // scroll, which was created only when the sheet is wider than the screen.
        if (mHScroll == null) {
            mSheetContainer.addView(mRelativeLayoutExternal);
        } else {
            mHScroll.addView(mRelativeLayoutExternal);
            mSheetContainer.addView(mHScroll);
        }

        onPostDrawPage();
    }

    private void onPostDrawPage(){
        migrateUnit();
        // Two preference stores are in use. The old one is keyed by prefix plus an element index,
        // the new one by btbid with JSON values. mBtbidEnable chooses which store the exercises
        // read.
        SharedPreferences prefs = getSharedPreferences("SheetPrefs" + mVolumeId + "#" +mUnitId, MODE_PRIVATE);
        String prefix = getSheetPrefPrefixOld();
        final String sheetPrefName = "SheetPrefs#new#" + mVolumeId + "#" +mUnitId;
        SharedPreferences preferences = getSharedPreferences(sheetPrefName, MODE_PRIVATE);
        addImages();
        addBoxes();
        DraggableExercise draggableExercise;
        // With btbids enabled, results are restored from mInitialExercisesStatus after all
        // exercises exist: "solved" shows the results and "verified" re-runs verification.
        if(mBtbidEnable){
            addTextAreas();
            addLinks();
            addInputs("", preferences);
            addHiddenExercises("", preferences);
            addTickableExercise("", preferences);
            addSelectableExercises("", preferences);
            addInputableExercises("", preferences);
            draggableExercise = mSheet.getDraggableExercise();
            if(draggableExercise != null){
                int version = draggableExercise.getVersion();
                Log.d("BOOKTAB", "draggableExercise v." + version );
                // Only draggable exercise versions 1 and 2 are built. Any other version is logged
                // and no exercise is added.
                switch (version) {
                    case 1:
                        addDraggableExerciseVersionOne(draggableExercise, "", preferences);
                        break;
                    case 2:
                        addDraggableExerciseVersionTwo(draggableExercise, "", preferences);
                        break;
                    default:
                        Log.d("BOOKTAB", "Versione DraggableExercise non gestita: " + version);
                        break;
                }
            }
            Log.d("BOOKTAB", "mInitialExercisesStatus = " + mInitialExercisesStatus);

            if(mInitialExercisesStatus.equals("solved")){
                showResults(false);
            } else if(mInitialExercisesStatus.equals("verified")){

                verifyResult();
            }
            addTextAreas();
        }else{
            addInputs(prefix, prefs);
            addHiddenExercises(prefix, prefs);
            addTickableExercise(prefix, prefs);
            addSelectableExercises(prefix, prefs);
            addInputableExercises(prefix, prefs);
            draggableExercise = mSheet.getDraggableExercise();
            if(draggableExercise != null){
                int version = draggableExercise.getVersion();
                Log.d("BOOKTAB", "draggableExercise v." + version );
                switch (version) {
                    case 1:
                        addDraggableExerciseVersionOne(draggableExercise, prefix, prefs);
                        break;
                    case 2:
                        addDraggableExerciseVersionTwo(draggableExercise, prefix, prefs);
                        break;
                    default:
                        Log.d("BOOKTAB", "Versione DraggableExercise non gestita: " + version);
                        break;
                }
            }
        }

        addAudios();
        addVideos();
        // Input restoration above can fire text-change callbacks. The flag is cleared only after a
        // delay so that these callbacks can be told apart from user edits.
        delayEnableTriggerInputTextChange();
    }

    private void delayEnableTriggerInputTextChange() {
        // The Handler binds to the looper of the thread that creates it. The inner runOnUiThread
        // ensures the flag is written on the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mContext.runOnUiThread(new Runnable() {
                    public void run() {
                        mNoTriggerInputTextChange = false;
                    }
                });
            }
        }, 1000);
    }


    private void addImages() {
        ArrayList<Img> imgs = mSheet.getImgs();

        for(Img img: imgs){
            int x = (int) (img.getX() * mScaleFactor);
            int y = (int) (img.getY() * mScaleFactor);

            String uri = img.getUri();

            // An empty uri is logged, and the method returns without adding this image or any
            // later image in the list.
            if(uri.equals("")){
                BTLogger.postLog(mContext,"E' stata parsata un immagine dello sheet con estensione non riconosciuta", getErrorDetail(uri),null);
                return;
            }

            String imageFile =  FileUtil.guessImg(mUnit.getUnitBasePath() + File.separator + uri) ;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = x;
            params.topMargin = y;

            ImageView imageView = new ImageView(this);
            if(imageFile.endsWith(".pdf")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Document  m_pdfDoc = new Document();
                // Open returns a negative value on failure. In that case a toast is shown and the
                // remaining images are not added.
                if(m_pdfDoc.Open(imageFile,null) < 0)
                {
                    Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
                    return;
                }
                // A PDF image is rendered from its first page at the page's own width.
                Bitmap bitmap = PDFutil.createPageBitmap(0, m_pdfDoc, (int)m_pdfDoc.GetPageWidth(0));

                imageView.setImageBitmap(bitmap);

                Log.d("BOOKTAB", "imageFile: " + imageFile + " img.isCentered(): " + img.isCentered() );
                // A centered image ignores its x/y margins and is centered within the whole
                // element layer.
                if(img.isCentered()) {
                    LinearLayout centeredLayout = new LinearLayout(this);
                    LinearLayout.LayoutParams clparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    centeredLayout.setGravity(Gravity.CENTER);
                    centeredLayout.addView(imageView, clparams);
                    RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    mRelativeLayout.addView(centeredLayout, cparams);
                } else {
                    mRelativeLayout.addView(imageView, params);
                }


            } else {

                Bitmap bmp = ImageUtil.getBitmapFromFile(imageFile);

                // Raster images are shrunk only when the factor is below 1. At 1 or above they
                // keep their native pixel size while their positions are still scaled.
                if (mScaleFactor < 1) {
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    w = (int) (((float) w) * mScaleFactor);
                    h = (int) (((float) h) * mScaleFactor);
                    bmp = ImageUtil.resizeBitmap(bmp, w, h);
                    imageView.setImageBitmap(bmp);
                } else {
                    imageView.setImageBitmap(bmp);
                }
                if(img.isCentered()) {
                    LinearLayout centeredLayout = new LinearLayout(this);
                    LinearLayout.LayoutParams clparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    centeredLayout.setGravity(Gravity.CENTER);
                    centeredLayout.addView(imageView, clparams);
                    RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    mRelativeLayout.addView(centeredLayout, cparams);
                } else {
                    mRelativeLayout.addView(imageView, params);
                }
            }
        }


    }


    private void addInputs(String prefix, SharedPreferences prefs){
        ArrayList<Input> inputs = mSheet.getInputs();


        int btbidIndex = 0;
        for(Input input : inputs){

            String btbid = input.getBtbid();
            EditText textEdit = new EditText(mContext);
            if (mReadOnly) {
                textEdit.setEnabled(false);
            }
            if(mTypeFace!=null){
                textEdit.setTypeface(mTypeFace);
            }
            // Ids come from the input's position in the list plus a fixed offset. In the old
            // preference format this index is also the storage key, so reordering inputs changes
            // which saved text they load.
            textEdit.setId(btbidIndex + 43210);
            textEdit.setSingleLine(false);
            if (input.getBorderThickness() > 0) {
                textEdit.setBackgroundResource(R.drawable.rounded_edittext_states);
            } else {
                String backgroundColor = input.getBackgroundColor();
                if (backgroundColor != null && !"".equals(backgroundColor)) {
                    textEdit.setBackgroundResource(R.drawable.plain_lightgrey_edittext_states);
                } else {
                    textEdit.setBackgroundResource(R.drawable.plain_edittext_states);
                }
            }

            int w = input.getW();
            if (w > 0) {
                w = (int) (w * mScaleFactor);
            } else {
                w = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
            int h = input.getH();
            if (h > 0) {
                h = (int) (h * mScaleFactor);
                // Text size is the scaled height minus 8, at least 12, and never larger than the
                // EditText's default size. Example: h 30 at scale 1.5 gives 45, so the candidate
                // is 37, capped to the default when that is smaller.
                float textSize = h - 8;
                if (textSize < 12) {
                    textSize = 12;
                }
                float currenttextSize = textEdit.getTextSize();
                if (currenttextSize < textSize) {
                    textSize = currenttextSize;
                }
                textEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                textEdit.setPadding(2, 2, 2, 2);
            } else {
                // With no height given, the input defaults to 25 scaled units. Its text size is
                // left unchanged in that case.
                h = (int) (25 * mScaleFactor);
            }
            int x = (int) (input.getX() * mScaleFactor);
            int y = (int) (input.getY() * mScaleFactor);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.leftMargin = x;
            params.topMargin = y;
            String text = "";
            if(!mBtbidEnable){
                text = prefs.getString(prefix + "#et#" + btbidIndex, "");
            }else{
                // In the btbid format the stored value is JSON with a "text" field. A missing key,
                // a parse failure or a missing field leaves the text empty.
                String textPrefs = prefs.getString(btbid, null);
                if (textPrefs != null) {
                    try {
                        text = new JSONObject(textPrefs).optString("text");
                    } catch (JSONException e) {}
                }
            }

            // Empty text is never set, so the field keeps any default hint or state.
            if(!text.equals("")){
                textEdit.setText(text);
            }

            mRelativeLayout.addView(textEdit, params);
            ++btbidIndex;
        }
    }

    private void addAudios() {
        ArrayList<Audio> audios = mSheet.getAudios();
        if(audios.size() > 0){
            String unitBasePath = mUnit.getUnitBasePath() + File.separator;
            //PAUSE
            String pausePath = mUnit.getIcons().get("pause");

            // Each icon path is made absolute only when the unit defines that icon. Otherwise it
            // stays null.
            if(pausePath != null ){
                pausePath = unitBasePath + pausePath;
            }
            //PLAY
            String playPath = mUnit.getIcons().get("play");

            if(playPath != null){
                playPath = unitBasePath + playPath;
            }

            //STOP
            String stopPath = mUnit.getIcons().get("stop");
            if(stopPath != null ){
                stopPath = unitBasePath + stopPath;
            }

            int audioIndexCounter = 0;
            for(Audio audio : audios){
                // When a plus book is active, audios tagged for a plus book not valid for it are
                // skipped. The counter advances only for added audios, so button indices stay
                // contiguous.
                if (mPlusbook!=null) {
                    String pbAttribute = audio.getPlusbook();
                    if (pbAttribute != null && !PlusBookUtil.isElementValid(pbAttribute, mPlusbook.getId())) {
                        continue;
                    }
                }

                addAudioButton(audio, audioIndexCounter, playPath, pausePath, stopPath);
                ++audioIndexCounter;
            }
        }
    }


    @Override
    public void setCurrentVideoPlayer(VideoPlayerFragment videoPlayer) {
        if(videoPlayer != null) {
            // The previous player is paused only when the new one plays a different uri. Passing
            // null clears the current player without pausing anything.
            if (this.mVideoPlayerFragment != null && !this.mVideoPlayerFragment.getUri().equals(videoPlayer.getUri())) {
                this.mVideoPlayerFragment.pause();
            }
        }
        this.mVideoPlayerFragment = videoPlayer;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putString("evid", this.mVolumeId);
        outState.putString("euid", this.mUnitId);
        outState.putInt("epid", this.mPageId);
        outState.putInt("esid", this.mSheetId);

        // For a deeper sheet, the parent multi-sheet id is saved under "emsid" and the current one
        // under "deepmsid". For other sheets, "emsid" holds the current id.
        if (mDeeperSheet) {
            outState.putString("linkbtbid", mLinkBtbid);
            outState.putInt("emsid", this.mParentMultiSheetId);
            outState.putInt("deepmsid", this.mMultiSheetId);
        } else {
            outState.putInt("emsid", this.mMultiSheetId);
        }

        FragmentManager fm = this.getFragmentManager();
        ResourceDownloadingFragment rdf = (ResourceDownloadingFragment) fm.findFragmentByTag("f_resource_downloading");

        Log.d("BOOKTAB", "_onSaveInstanceState rdf" + rdf);

        // A pending resource download is recorded along with its resource type so that it can be
        // restored after recreation.
        if(rdf!=null){
            outState.putBoolean("downloadingFragment", true);
            Log.d("BOOKTAB", "_onSaveInstanceState rdf.getResourceType() " + rdf.getResourceType());
            outState.putString("resourceType", rdf.getResourceType());
        }

        super.onSaveInstanceState(outState);
    }

    private void addVideos() {
        // Videos are added 500 ms after the page is drawn. The sheet is read when the task runs,
        // so a sheet change before then uses the newer sheet.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ArrayList<Video> videos = mSheet.getVideos();

                if(videos != null){
                    Log.d("BOOKTAB", "Ho " + videos.size() + " videos");
                    int counter = 0;
                    for(Video video : videos){
                        addVideo(video, counter);
                        counter++;
                    }
                }
            }
        },500);
    }




}
