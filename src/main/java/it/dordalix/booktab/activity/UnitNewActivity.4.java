package it.dordalix.booktab.activity;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.google.android.material.navigation.NavigationView;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.userinteraface.PageViewEvent;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.Callout;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.util.BasePageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PlusBookUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.view.SvgDrawableView;
import it.dordalix.booktab.view.TypefaceSpan;
import it.dordalix.booktab.view.UnitCommonView;

import java.io.File;
import java.util.ArrayList;

public class UnitNewActivity extends VolumeBaseActivity implements PostitDialog.PostitDialogListener, OnStoppableViewActionListener, UnitCommonViewListener, UnitCommonListener, OnResizableViewActionListener, OnVirtualClassChangeListener, ResourceMissingInterface, NavigationView.OnNavigationItemSelectedListener{

    private int mPageId=0;
    private ArrayList<Integer> mBookmarks = new ArrayList<>();
    private Unit mUnit;
    private String mUnitBtbid;
    private UnitBase mUnitBase;
    private RelativeLayout rl_container;
    private String mCurrentPageTitle;
    private Menu mMenu;
    float mCurrentScale = 1.0F;
    private InkManager mInkManager = new InkManager(this);
    private ShapeManager mShapeManager = new ShapeManager(this);
    private boolean mBtbidEnable = false;
    private Volume.PlusBook mPlusbook = null;
    private String mVirtualClassId="";
    private UnitCommonView m_reader = null;
    private boolean mSideBySide=false;
    private int[][] mPagesSizes;
    private float mMinScale=-1;
    private float mPDFPageWidth=-1;
    private float mPDFPageHeight=-1;
    boolean mMenuFix = false;

    private BasePageUtil mPageUtil;

    private void doInvalidateVirtualPage() {
        int vp = mPageUtil.getVirtualSidePage( mPageId );
        if( vp < 0 ) return;
        RelativeLayout rl_page = rl_container.findViewById( 34500 + vp );
        if( rl_page != null )
            rl_container.removeView( rl_page );
    }

    @Override
    public void OnPageDisplayed(Canvas canvas, int pageno, int xpos, int ypos, int width, int height, float scale)
    {
        OnPageDisplayed(canvas,pageno,xpos,ypos,width,height,scale,false);
    }


    /**
     * Keeps one link layer per displayed page in sparseArrayPages and trims layers that are no
     * longer needed. A page layer's view id is 34500 + pageno, so ids only stay unique while page
     * numbers stay below the 55400 range used for the drawing views.
     */
    @Override
    public void OnPageDisplayed(Canvas canvas, int pageno, int xpos, int ypos, int width, int height, float scale,boolean shestcache)
    {

        // Each call pushes the side-page cleanup 100 ms further out, so the extra layers are only
        // dropped once the calls stop coming.
        delayedSlideRunnable(100);

        m_reader.GetPageCount();
        if( sparseArrayPages.get(pageno,-1) == -1 )
        {
            sparseArrayPages.append(pageno,0);
            Log.d("BOOKTAB","Aggiungo "+pageno);
        }

        // With shestcache set, only the displayed page and, side by side, its virtual partner
        // survive. Every other layer is dropped.
        if(shestcache==true)
        {
            int vp = mPageUtil.getVirtualSidePage( pageno );

            // Walks backwards because delete() shifts the keys that come after the removed one.
            for(int i=sparseArrayPages.size()-1;i>=0;i--)
            {
                int a = sparseArrayPages.keyAt(i);
                if(a!=pageno)
                {
                    if(!mSideBySide || a!=vp) {
                    sparseArrayPages.delete(a);
                    RelativeLayout rl_page = rl_container.findViewById( 34500 + a );
                    if( rl_page != null )
                        rl_container.removeView( rl_page );
                    }
                }
            }
        }
        else {

            // Otherwise layers within gap pages of the displayed one are kept. For example, side
            // by side with pageno 10 and gap 2, pages 8 to 12 stay and page 7 or 13 is removed.
            gap = mSideBySide ? 2 : 1;
            // A page without a virtual partner is shown alone, so one neighbour on each side is
            // enough.
            if( mPageUtil.getVirtualSidePage( pageno ) < 0 ) {
                gap=1;
            }

            for (int i = sparseArrayPages.size() - 1; i >= 0; i--) {
                int a = sparseArrayPages.keyAt(i);
                if (a < pageno-gap || a > pageno+gap ) {
                    sparseArrayPages.delete(a);
                    RelativeLayout rl_page = rl_container.findViewById( 34500 + a );
                    if( rl_page != null )
                        rl_container.removeView( rl_page );
                }
            }

        }

        // mMinScale starts at -1, so this runs once. Every page is then sized from the dimensions
        // of page 0, which assumes all pages share that size.
        if(mMinScale<0)
        {
            mMinScale=m_reader.getMinScale();
            mPDFPageWidth=m_reader.GetPageWidth(0);
            Log.d("BOOKTAB"," AAAHAHAAHHAHAAH mPDFPageWidth : "+mPDFPageWidth);
            mPDFPageHeight=m_reader.GetPageHeight(0);
        }

        mCurrentScale = scale;
        RelativeLayout rl_page = (RelativeLayout)rl_container.findViewById(34500+pageno);
        if(rl_page==null) {
            rl_page = new RelativeLayout(this);
            rl_page.setId(34500 + pageno);
            rl_page.setTag(R.id.tag_links_layer, pageno);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)(mPDFPageWidth*mMinScale), (int)(mPDFPageHeight*mMinScale));
            // The margins place the layer at the page's on-screen origin as given by the reader's
            // width and height minus the scroll position.
            rlp.leftMargin = width-xpos;
            rlp.topMargin = height-ypos;
            renderLinksLayer(rl_page, pageno, mCurrentScale, true);
            rl_container.addView(rl_page,rlp);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_page.getLayoutParams();

            // Above the minimum scale the layer follows the zoom. Links are rebuilt only when the
            // rounded width actually changes, which avoids a full re-render on every draw.
            if(scale>mMinScale) {
                if (params.width != (int) (mPDFPageWidth * scale)) {

                    params.width = (int) (mPDFPageWidth * scale);
                    params.height = (int) (mPDFPageHeight * scale);
                    renderLinksLayer(rl_page, pageno, scale, false);
                }
            }
            else {

                // At or below the minimum scale the layer is clamped to the minimum size. It is
                // only shrunk back when it is currently larger.
                if (params.width > (int) (mPDFPageWidth * mMinScale)) {

                    params.width = (int) (mPDFPageWidth * mMinScale);
                    params.height = (int) (mPDFPageHeight * mMinScale);
                    renderLinksLayer(rl_page, pageno, scale, false);
                }

            }

        params.leftMargin = width-xpos;
        params.topMargin = height-ypos;
        rl_page.setLayoutParams(params);
        rl_container.invalidate();


    }

    /**
     * Removes every RelativeLayout child of the container except the current page and its virtual
     * side page. This runs after sliding has settled.
     */
    private void deleteExtraSidePages()
    {
       int vp = mPageUtil.getVirtualSidePage( mPageId );

        for(int i=rl_container.getChildCount()-1;i>=0;i--) {

            View view = rl_container.getChildAt(i);
            if (view instanceof RelativeLayout) {

                RelativeLayout rl_page = (RelativeLayout) view;
                // When there is no side page, vp is negative and 34500+vp matches no page id, so
                // only mPageId is kept.
                if(rl_page.getId()==34500+vp ||rl_page.getId()==34500+mPageId )
                    continue;

                Log.d("BOOKTAB", "Rimuovo pag: " + (rl_page.getId() - 34500));

                rl_container.removeViewAt(i);
            }
        }
    }

    Handler mSlidingHandler = new Handler();

    private final Runnable mSlideRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("BOOKTAB","Finito di fare lo slide");
            deleteExtraSidePages();
        }
    };
    SparseIntArray sparseArrayPages = new SparseIntArray();
    /**
     * Debounces the cleanup: only the last request within the interval actually runs.
     */
    private void delayedSlideRunnable(int interval) {

        // Remove the pending callback (if any)
        mSlidingHandler.removeCallbacks(mSlideRunnable);

        // (re)schedule the cleanup of the side pages
            mSlidingHandler.postDelayed(mSlideRunnable, interval);
    }

    private int gap;
    /**
     * On the first layout this creates the ink view and stores it as a tag so it can be reused.
     * Later calls rescale that view and rebuild everything else around it.
     */
    private void renderLinksLayer( RelativeLayout rl_page, int pageno, float scale, boolean isFirstLayout)
    {
        Log.d("SCALE RENDERLINKSLAYER: " + scale);
        if(isFirstLayout) {
            SvgDrawableView m_drawView = new SvgDrawableView(this, scale);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            m_drawView.setId(55400 + pageno);


            rl_page.setTag(R.id.tag_svgdrawable_recicle, m_drawView);
            rl_page.addView(m_drawView, params);
            loadTratti(m_drawView,pageno);

        }
        else
        {
            SvgDrawableView m_drawView = (SvgDrawableView) rl_page.getTag(R.id.tag_svgdrawable_recicle);
            m_drawView.setScale(scale);

                // Clears old shapes and page objects so they are not added twice. The drawing view
                // is put back first so it stays at the bottom of the stacking order.
                rl_page.removeAllViews();
                rl_page.addView(m_drawView);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The shape container is recreated on every call because removeAllViews above discarded
        // the previous one.
        RelativeLayout rl_ShapeContainer = new RelativeLayout(this);
        rl_ShapeContainer.setId(55600 + pageno);
        rl_page.addView(rl_ShapeContainer, layoutParams);

        loadShapes(rl_ShapeContainer, pageno);

        showPageObjects(rl_page,pageno,isFirstLayout);
    }


    private boolean isTwoPagesLayout() {
        return mSideBySide;
    }

    public void setCurrentPage(int index) {
         m_reader.gotoPDFPage(index);
    }

    private int m_goto_pageno=-1;

    public void setNextPage(int pno) {
        m_goto_pageno = pno;
        startRender();
    }

    public void reloadCurrentPage( int pageno)
    {
        RelativeLayout rl_page = findViewById(34500+pageno);
        if( rl_page != null ) {
            rl_page.removeAllViews();
            showPageObjects(rl_page, pageno, true);
        }

    }

    /**
     * Returns false when the page actually selected is unchanged. Side by side, mPageId is always
     * the lower page of the pair, so either page of a spread maps to the same id.
     */
    private boolean setCurrentSlide( int index) {
        ArrayList<Integer> pages = new ArrayList<>();
        int vp = index;
        if( mSideBySide ) {
			vp = mPageUtil.getVirtualSidePage( index );
            Log.d( "BOOKTAB", "virtualsidepage: " + vp );
			if( vp < 0 ) {
				pages.add( index );
				vp = index;
			}
			else if( vp < index ) {
				pages.add( vp );
				pages.add( index );
			}
			else {
				pages.add( index );
				pages.add( vp );
				vp = index;
			}
        }
        else {
            pages.add( index );
            vp = index;
        }

        // Skips the title update and the analytics events when the spread has not changed.
        if( vp == mPageId ) return false;

        mPageId = vp;

        Log.d( "BOOKTAB", "page selected " + index + " pageId is " + mPageId );
        setPageTitle( pages );

        if( isBtbidEnable() ) {
            PageViewEvent pageViewEvent1 = new PageViewEvent(mApplication.getSessionId(), isOnline(), mVolumeId, mUnitBtbid, getBtbid( mPageId ));
            EventListener.getInstance(this).queue(pageViewEvent1);
            // Side by side, the right-hand page is assumed to be mPageId + 1. Its event is queued
            // only when that page has a btbid.
            if( mSideBySide ) {
                String btbid = getBtbid( mPageId + 1 );
                if( btbid != null ) {
                    PageViewEvent pageViewEvent2 = new PageViewEvent(mApplication.getSessionId(), isOnline(), mVolumeId, mUnitBtbid, btbid);
                    EventListener.getInstance(this).queue(pageViewEvent2);
                }
            }
        }
        return true;
    }

    /**
     * Builds "title1 - title2" for a spread. The bookmark icon is on if either page is bookmarked.
     */
    private void setPageTitle(ArrayList<Integer> pages) {
        String title = "";
        boolean fav = false;
        if (pages == null || pages.size() < 1) {
            Log.e("BOOKTAB","setPageTitle ha ricevuto pages nullo o vuoto.. non so in che pagina sono");
        }
        else {
            SparseArray<Page> upages = mUnitBase.getPages();
            if (pages.size() == 1) {
                int p1 = pages.get(0);
                title = getPageId(upages, p1);
                if (mBookmarks.contains(pages.get(0)) ) {
                    fav = true;
                }
            } else {
                int p1 = pages.get(0);
                int p2 = pages.get(1);
                Log.d("BOOKTAB","pages contiene: "+p1+" "+p2);
                String title1 = getPageId(upages,p1);
                String title2 = getPageId(upages,p2);
                title = title1+" - "+title2;
                if (mBookmarks.contains(pages.get(0)) || mBookmarks.contains(pages.get(1))) {
                    fav = true;
                }
            }
        }
        mCurrentPageTitle = title;
        if( mVolumeBase != null ) setTitle( mVolumeBase.getTitle() + " | " + title );
        else {
            Log.e("BOOKTAB","mVolume è nullo..");
            setTitle( title );
        }
        if(mMenu!=null){
            MenuItem item = mMenu.findItem(R.id.mn_bookmark);
            if (fav) {
                item.setIcon(R.drawable.bookmark_added_white);
                item.setTitle(R.string.menu_segnalibro_on);
            } else {
                item.setIcon(R.drawable.bookmark_white);
                item.setTitle(R.string.menu_segnalibro_off);
            }
            if(mMenuFix)
                mMenuFix=false;
        }else mMenuFix=true;
    }

    private String getPageId( int index) {
        return getPageId( mUnitBase.getPages(), index );
    }

    @Override
    public void setTitle( CharSequence title) {
        Typeface typeFaceExtra=mVolumeBase.getExtraLanguageTypeFace();
        if(typeFaceExtra != null){
            SpannableString spannableString = new SpannableString(title);
            TypefaceSpan typefaceSpan = new TypefaceSpan(this,mVolume.getExtraLanguage(), typeFaceExtra);
            spannableString.setSpan(typefaceSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mToolbar.setTitle(spannableString);
        }else  super.setTitle(title);
    }

    /**
     * Falls back to the unit's first page number plus the index when the page has no id. Returns
     * null for an index that is not in the unit.
     */
    private String getPageId( SparseArray<Page> pages, int index) {
        Page page = pages.get(index);
        if( page == null ) {
            Log.e( "BOOKTAB", "Impossibile!! Cerco pagina " + index + " quando ne ho " + pages.size() );
            return null;
        }
        String title = page.getPageId();
        // For example, with getFirstPage() equal to 5, index 2 gets the title "7".
        if( title == null ) title = "" + (mUnit.getFirstPage() + index);
        return title;
    }

    private void loadTratti( SvgDrawableView a_view, int a_index) {
        ArrayList<Tratto> tratti = mInkManager.getTratti( mVirtualClassId, mVolumeId, getBtbid( a_index ) );
        a_view.setTratti( tratti );

        // A virtual side page draws its strokes in the same view, shifted by one page width from
        // mPagesSizes[0][0]. The shift is to the right when the partner follows this page and to
        // the left when it precedes it.
        int vp = mPageUtil.getVirtualSidePage( a_index );
        if( vp < 0 ) return;

        ArrayList<Tratto> tratti2 = mInkManager.getTratti( mVirtualClassId, mVolumeId, getBtbid( vp ) );
        if( vp > a_index ) {
            a_view.setTrattiSecondPage( mPagesSizes[0][0], tratti2 );
        }
        else {
            a_view.setTrattiSecondPage( -mPagesSizes[0][0], tratti2 );
        }
    }

    private void loadShapes( RelativeLayout a_PageShapeContainer, int a_index) {
        a_PageShapeContainer.removeAllViews();
        ArrayList<Shape> shapes = mShapeManager.getShapes( mVirtualClassId, mVolumeId, getBtbid( a_index ) );
        int vp = mPageUtil.getVirtualSidePage( a_index );
        for( Shape shape : shapes ) {
            addShape( a_PageShapeContainer, shape,0 );
        }
        if( vp < 0 ) return;
        shapes = mShapeManager.getShapes( mVirtualClassId, mVolumeId, getBtbid( vp ) );
        // Unlike the strokes, the shape offset is in screen pixels, so the page width is
        // multiplied by the current scale. For example, 600 at scale 1.5 gives 900.
        int offset = (int)(mPagesSizes[0][0]*mCurrentScale);
        if( vp < a_index ) offset = -offset;

        for( Shape shape : shapes ) {
            addShape( a_PageShapeContainer, shape, offset );
        }
    }

    /**
     *
     * showPageObjects
     * @param a_pageViewContainer page layout container view
     * @param a_pageIndex page index
     * @param addOnly true when the page layer has just been created or emptied
     */
    private void showPageObjects( RelativeLayout a_pageViewContainer, int a_pageIndex, boolean addOnly) {
        // Volumes that are not Volume instances only carry post-its.
        if( !(mVolumeBase instanceof Volume) ) {
            addPostIts( a_pageViewContainer, a_pageIndex );
            return;
        }

        // Page objects come from mUnit; without it only the post-it path above applies.
        if( mUnit == null ) return;

        Page page = (Page)mUnit.getPages().get(a_pageIndex);
        addBoxes( a_pageViewContainer, page.getBoxes(),page, a_pageIndex );
        addLinks( a_pageViewContainer, page, a_pageIndex);
        addAudioButtons( a_pageViewContainer,page,a_pageIndex);
        addPostIts( a_pageViewContainer, a_pageIndex );
        // Linkers and text areas are shown only when btbid support is enabled.
        if( mBtbidEnable ) {
            addLinkers( a_pageViewContainer, a_pageIndex );
            addTextAreas( a_pageViewContainer, a_pageIndex );
        }

    }

    private void reloadCurrentPage() {
        Log.d( "BOOKTAB", "reloadCurrentPage" );
       rl_container.invalidate();
    }

    private void addAudioButtons(RelativeLayout a_layout, Page page, final int a_index) {
        String basePath = mUnit.getUnitBasePath()+ File.separator;
        String icon_pause = (String)mUnit.getIcons().get("pause");
        if( icon_pause != null ) icon_pause = basePath + icon_pause;
        String icon_play = (String)mUnit.getIcons().get( "play" );
        if( icon_play != null ) icon_play = basePath + icon_play;
        String icon_stop = (String)mUnit.getIcons().get( "stop" );
        if( icon_stop != null ) icon_stop = basePath + icon_stop;

        ArrayList<Audio> audios = page.getAudios();
        if( audios != null ) {
            // i counts only the audios actually added, so skipped plus-book items leave no gaps in
            // the button indices.
            int i = 0;
            for( final Audio audio : audios ) {
        			if( mPlusbook != null ) {
        				String pbid = audio.getPlusbook();
        				// An audio tagged for a plus book is shown only when it is valid for the
        				// current plus book.
        				if( pbid != null && !PlusBookUtil.isElementValid( pbid, mPlusbook.getId() ) ) continue;
        			}
                    addAudioButton(a_layout,audio,a_index,i,icon_play,icon_pause,icon_stop);
        			i++;
            }
        }
    }

    private void addCalloutImages( RelativeLayout a_container, Callout callout) {
        ArrayList<Img> imgs = callout.getImages();
        if( imgs.size() > 0 ) {
            for (Img img : imgs) {
                String uri = img.getUri();
                addImageFromUnitAsset( a_container, callout.getWidth(), uri, img.isPdf() );
            }
        }
    }
}
