package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.dialogs.InteractiveDialog;
import it.dordalix.booktab.downloader.NotEnoughSpaceException;
import it.dordalix.booktab.downloader.ProgressListener;
import it.dordalix.booktab.downloader.UnitDownloader;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.fragments.MapsBookFragment;
import it.dordalix.booktab.fragments.MenuCloudFragmentZ;
import it.dordalix.booktab.fragments.ResourceDownloadingFragment;
import it.dordalix.booktab.handler.DownloadingHandlerThread;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ReloadableFragment;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.service.ResourceDownloaderService;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.vcr.activity.VirtualClassAdminActivity;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.view.UnitCommonView;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitNewActivity extends VolumeBaseActivity
        implements PostitDialog.PostitDialogListener,
        OnStoppableViewActionListener, UnitCommonViewListener,
        UnitCommonListener, OnResizableViewActionListener,
        OnVirtualClassChangeListener, ResourceMissingInterface
        , NavigationView.OnNavigationItemSelectedListener {

    private DownloadingHandlerThread mDht;

    protected ActionMode mActionMode;

    private int mPageId = 0;
    private String mCurrentState = null;

    private String mPlusbookIsbn = "";

    private String mVirtualClassId = "";

    private String mVirtualClassCurrentId = "";

    private boolean mReadOnly = false;

    private MediaPlayer mMediaPlayer;

    private UnitCommonView m_reader = null;

    private boolean haveToReloadAdapter = false;

    private boolean mDownloaderBound;

    Messenger mResourceService = null;

    UnitResourceManager mUnitResourceManager;

    private String mUnitId;
    private Unit mUnit;
    private Chapter mChapter;
    private UnitBase mUnitBase;

    /**
     * Clicks the done button of every visible tool bar, so each tool closes through its usual
     * path. Missing bars are skipped.
     */
    private void resetBarraStrumenti()
    {
        LinearLayout ll = (LinearLayout)findViewById(R.id.shapesbar);
        if (ll != null && ll.isShown()) {
            ((Button)ll.findViewById(R.id.btn_done)).performClick();
        }
        ll = (LinearLayout)findViewById(R.id.penbar);
        if (ll != null && ll.isShown()) {
            ((Button)ll.findViewById(R.id.btn_done)).performClick();
        }
        ll = (LinearLayout)findViewById(R.id.highlighterbar);
        if (ll != null && ll.isShown()) {
            ((Button)ll.findViewById(R.id.btn_done)).performClick();
        }
        ll = (LinearLayout)findViewById(R.id.eraserbar);
        if (ll != null && ll.isShown()) {
            ((Button)ll.findViewById(R.id.btn_done)).performClick();
        }
        ll = (LinearLayout)findViewById(R.id.notebar);
        if (ll != null && ll.isShown()) {
            ((Button)ll.findViewById(R.id.btn_done)).performClick();
        }
        ll = (LinearLayout)findViewById(R.id.maninabar);
        if (ll != null && ll.isShown()) {
            ((Button)ll.findViewById(R.id.btn_done)).performClick();
        }
    }

    @Override
    public boolean onOpenCloud() {
        Log.d("FLIPBAR", "onOpenCloud");
        // The cloud menu is added only when none is showing, so a repeated open does not stack
        // fragments.
        if (mFragmentManager.findFragmentByTag("f_cloud") == null) {
            MenuCloudFragmentZ f = new MenuCloudFragmentZ();
            f.setLocked(true);
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.replace(R.id.vgsubmenu, f, "f_cloud");
            ft.commit();
        }

        return true;
    }

    @Override
    protected void doCompleteLogout() {
        // Result code 3 tells the caller that a full logout happened.
        setResult(3);
        finish();
    }

    @Override
    public void onOpenUnit(String volumeId, String unitId, int unitPageID) {

        // Reopening the current unit only moves to the requested page and resets zoom and scroll.
        // Any other unit is handed back to the caller through result code 4 with its ids in the
        // extras, and this activity finishes.
        if (volumeId.equals(mVolumeId) && unitId.equals(mUnitId)) {
            mPageId = unitPageID;
            // Before the reader view exists, only mPageId is recorded, so the later page display
            // can pick it up.
            if(null != m_reader){
                m_reader.resetScaleScroll();
                setCurrentPage(mPageId);
                handleSlideMenu();
            }
        }
        else
        {
            Intent data = new Intent();
            Bundle bundle = new Bundle();

            bundle.putString("volumeId", volumeId);
            bundle.putString("extraOpenUnit", unitId);

            bundle.putString("unitId", unitId);

            bundle.putInt("pageId", unitPageID);
            data.putExtras(bundle);

            int resultCode = 4;

            this.setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onOpenUnit(String volumeId, String unitId, String unitPageId) {

        // Only a same-volume, same-unit request is resolved here; for Kitaboo volumes the page id
        // is first mapped through the chapter to a page uuid, then matched against each page's
        // btbid. If no page matches, nothing happens and no error is shown.
        if (volumeId.equals(mVolumeId) && unitId.equals(mUnitId)) {
            SparseArray<Page> pages = mUnitBase.getPages();
            String pageBtbId = unitPageId;
            if (mVolumeBase instanceof KitabooVolume) {
                // getPageBySrc may find no page; page1 is dereferenced without a check.
                Page page1 = mChapter.getPageBySrc(unitPageId);
                pageBtbId = page1.getUuid();
                for (int i = 0; i < pages.size(); i++) {
                    int key = pages.keyAt(i);
                    Page page = pages.get(key);
                    if (page.getBtbid().equals(pageBtbId)) {
                        onOpenUnit(volumeId, unitId, key);
                        return;
                    }
                }
            } else {
                for (int i = 0; i < pages.size(); i++) {
                    int key = pages.keyAt(i);
                    Page page = pages.get(key);
                    if (page.getBtbid().equals(pageBtbId)) {
                        onOpenUnit(volumeId, unitId, key);
                        return;
                    }
                }
            }
        } else {
            // A different unit or volume starts a new UnitNewActivity on top of this one, keyed by
            // "pageBtbid". The int overload instead returns result code 4 and finishes.
            Intent i = new Intent(UnitNewActivity.this, UnitNewActivity.class);
            i.putExtra("volumeId", volumeId);
            i.putExtra("unitId", unitId);
            i.putExtra("pageBtbid", unitPageId);
            startActivity(i);
        }
    }

    @Override
    public void onChangeVirtualclass(String virtualclassVolumeId, String virtualclassId) {
        // Switching class clears the public class id, so the app's own state becomes current again
        // until a public-state event sets it.
        if (virtualclassVolumeId.equals(mVolumeId)) {
            mVirtualClassCurrentId = virtualclassId;
            mVirtualClassId = "";
            mCurrentState = mAppManager.getCurrentState();
            setVirtualClassMenuItem();
        }
    }

    private void openAdminClasses() {
        if (!mApplication.getInternetHelper().checkConnectivity()) {
            showOfflineWarning();
        } else {
            startActivityForResult(VirtualClassAdminActivity.getActionHandler(mContext, mVolumeId), 1001);
        }
    }

    private void showOfflineWarning() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle("ATTENZIONE")
                .setMessage(R.string.vcr_need_online)
                .setNegativeButton(R.string.ok, null)
                .create();
        alertDialog.show();
    }

    @Override
    public void onChangeVirtualclassPublicState(String virtualclassVolumeId, String virtualclassId, boolean isPublic) {
        // Events for other volumes are ignored. A public virtual class makes students read-only
        // and hides their tools, and the class id becomes the current state. A non-public class
        // restores the app's own state and gives students their tools back.
        if (virtualclassVolumeId.equals(mVolumeId)) {
            if (isPublic) {
                if(mCurrentAccount.getRole().equals("student")){
                    hideToolbar();
                    mReadOnly = true;
                }
                mVirtualClassId = virtualclassId;
                mCurrentState = mVirtualClassId;
            } else {
                mVirtualClassId = "";
                mCurrentState = mAppManager.getCurrentState();
                if(mCurrentAccount.getRole().equals("student")){
                    mReadOnly = false;
                    findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
                }
            }
            // The current class id is updated in both branches, and the page is then reloaded so
            // it shows the state just selected.
            mVirtualClassCurrentId = virtualclassId;
            setVirtualClassMenuItem();
            reloadCurrentPage();
        }
    }

    /**
     * Closes at most one open tool bar, checked in this order, through its own done handler, then
     * hides the whole tool strip. Unlike resetBarraStrumenti, it stops at the first visible bar.
     */
    private void hideToolbar(){
        View v = findViewById(R.id.shapesbar);
        if (v.isShown()) {
            onAddShapeDone(null);
        } else {
            v = findViewById(R.id.penbar);
            if (v.isShown()) {
                onDrawingPenDone(null);
            } else {
                v = findViewById(R.id.highlighterbar);
                if (v.isShown()) {
                    onDrawingHighlighterDone(null);
                } else {
                    v = findViewById(R.id.eraserbar);
                    if (v.isShown()) {
                        onDrawingEraserDone(null);
                    } else {
                        v = findViewById(R.id.notebar);
                        if (v.isShown()) {
                            onNoteDone(null);
                        } else {
                            v = findViewById(R.id.maninabar);
                            if (v.isShown()) {
                                onManinaDoneClicked(null);
                            }
                        }
                    }
                }
            }
        }
        findViewById(R.id.toolsbar).setVisibility(View.INVISIBLE);
    }

    private void statePushing() {
        Toast.makeText(mContext, "Sto pushando il tuo stato", Toast.LENGTH_SHORT).show();
    }

    private void statePushed() {
        Toast.makeText(mContext, "Stato pushato sulla classe", Toast.LENGTH_SHORT).show();
        mActionMode = startActionMode(new ActionBarCallBack());
    }

    private void stateSharing() {
        Toast.makeText(mContext, "Sto condividendo lo stato con la classe", Toast.LENGTH_SHORT).show();
    }

    private void stateShared() {
        Toast.makeText(mContext, "Stato condiviso con la classe", Toast.LENGTH_SHORT).show();
        mActionMode = startActionMode(new ActionBarCallBack());
    }

    private void statePulling() {
        Toast.makeText(mContext, "Sto pullando lo stato della classe", Toast.LENGTH_SHORT).show();
    }

    private void statePulled() {
        Toast.makeText(mContext, "Stato pullato per la classe", Toast.LENGTH_SHORT).show();
        mActionMode = startActionMode(new ActionBarCallBack());
    }

    private void stateFailed() {
        Toast.makeText(mContext, "Fallito ripristino stato.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isMediaPlayerPlaying() {
        // With no player created yet, this reports not playing.
        if(null != mMediaPlayer){
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public void terminateMediaPlayer() {
        if(null != mMediaPlayer){
            closeMediaPlayer();
        }
    }

    /**
     * Binding goes through the application context, so the service connection is not tied to this
     * activity's context. The flag is set right away, before the service connects.
     */
    protected void doBindDownloaderService() {
        Log.tagFiltering("");
        getApplicationContext().bindService(new Intent(this, ResourceDownloaderService.class), mResourceDownloaderConnection, Context.BIND_AUTO_CREATE);
        mDownloaderBound = true;
    }

    protected void doUnbindDownloaderService() {
        Log.tagFiltering("");
        // Guarded by the flag, so unbinding twice or without binding does not throw
        // IllegalArgumentException.
        if (mDownloaderBound) {
            getApplicationContext().unbindService(mResourceDownloaderConnection);
            mDownloaderBound = false;
        }
    }

    /**
     * The path used depends on the volume type. A Volume sends message what=4 to the downloader
     * service; any other type goes through the Kitaboo downloader.
     */
    public void startDownloadResource(Volume.UnitV unit, Resource res) {
        Log.tagFiltering("..............startDownloadResource..........UNITNEWACTIVITY.......");
        Log.tagFiltering("..............unit....... " + unit.getId() + " resource " + res.getLabel());
        if (mUnitResourceManager == null) {
            mUnitResourceManager = new UnitResourceManager(this);
        }

        Message msg = new Message();
        if (mVolumeBase instanceof Volume) {
            msg.what = 4;
            Bundle bundle = new Bundle();
            bundle.putString("volumeId", mVolumeId);
            bundle.putString("volumePlus", mPlusbookIsbn);
            bundle.putString("unitId", unit.getId());
            bundle.putString("unitBtbid", unit.getBtbid());
            bundle.putString("resourceType", res.getType());
            bundle.putString("resourceLabel", res.getLabel());
            msg.setData(bundle);

            Log.d("BOOKTAB", "unit.getId()" + unit.getId());

            try {
                // mResourceService is set only after the service connects, so calling this before
                // binding finishes fails with a null dereference, which the RemoteException catch
                // does not cover.
                mResourceService.send(msg);
                haveToReloadAdapter = true;
                // The resource is marked with state 25 only after the send succeeds. The adapter
                // is flagged for reload so the list can show the change.
                mUnitResourceManager.updateResourceState(mVolumeId, unit.getId(), unit.getBtbid(), res.getType(), 25);
            } catch (RemoteException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        }
        else {
            startDownloadKitabooResource(unit, res);
        }
    }

    public void startDownloadKitabooResource(Volume.UnitV unit, Resource res) {
        UnitDownloader downloader = UnitDownloader.getInstance(mContext, mApplication.getSessionId());
        downloader.downloadResource(
                mVolumeId,
                unit.getId(),
                unit.getBtbid(),
                "",
                unit.getTitle(),
                "kitaboo",
                res.getType(),
                getProgessListener(res));
    }

    /**
     * This cast assumes a Kitaboo unit is always a Chapter; any other UnitBase throws
     * ClassCastException.
     */
    public void startDownloadKitabooResource(UnitBase unit, Resource res) {
        UnitDownloader downloader = UnitDownloader.getInstance(mContext, mApplication.getSessionId());
        Chapter chapter = (Chapter) unit;
        downloader.downloadResource(
                mVolumeId,
                unit.getUnitId(),
                unit.getBtbid(),
                chapter.getChapterCaption(),
                chapter.getTitle(),
                "kitaboo",
                res.getType(),
                getProgessListener(res));
    }

    private void onResourceProgressDownload(ResourceDownloadingFragment frg, int num) {
        if(frg == null)
            frg = getResourceDownloadingFragment();

        if(frg != null)
            frg.setProgressBarValue("", num);
    }

    private ResourceDownloadingFragment getResourceDownloadingFragment() {
        ResourceDownloadingFragment frg =
                (ResourceDownloadingFragment)mFragmentManager.findFragmentByTag("f_resource_downloading");

        return frg;
    }

    public ProgressListener getProgessListener(final Resource res) {
        ProgressListener ret = new ProgressListener() {

            private ResourceDownloadingFragment frg;

            @Override
            public void onStart() {
                Log.d("MAZ PROGRESS start");
            }

            // Download callbacks may come off the main thread, so the UI work is posted to the
            // main looper.
            @Override
            public void onEnd() {
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        onResourceDownloaded(res.getLabel());
                        // The fragment is looked up lazily by tag; if it was never added or has
                        // been removed, frg stays null and the next call throws.
                        if (frg == null) {
                            frg = (ResourceDownloadingFragment) mFragmentManager
                                    .findFragmentByTag("f_resource_downloading");
                        }
                        frg.onDownloadEnded(null);
                    }
                });
            }

            @Override
            public void onProgress(int num) {
                if (frg == null) {
                    frg = (ResourceDownloadingFragment) mFragmentManager
                            .findFragmentByTag("f_resource_downloading");
                }
                onResourceProgressDownload(frg, num);
            }

                @Override
                public void onError(final Exception e) {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            if (frg == null) {
                                frg = (ResourceDownloadingFragment) mFragmentManager
                                        .findFragmentByTag("f_resource_downloading");
                            }
                            frg.onDownloadFailed();
                            // Running out of space gets a dismiss-only dialog; any other error
                            // gets a toast and is logged.
                            if (e instanceof NotEnoughSpaceException) {
                                DialogUtil.dialogBuilder(mContext, "ATTENZIONE",
                                        e.getMessage(), new DialogUtil.dialogCallback() {
                                            @Override
                                            public void onNegativePressed() {
                                            }

                                            @Override
                                            public void onOkPressed() {
                                            }
                                        }, true, true);

                            } else {
                                onResourceDownloadFailed(e.getMessage());
                                Log.e("MAZ PROGRESS exception " + e.getMessage(),
                                        e);
                            }
                        }
                    });
                }
        };

        return ret;
    }

    @Override
    public void startDownloadResource(UnitBase unit, Resource res) {
        Log.tagFiltering("..............startDownloadResource..........UNITNEWACTIVITY.......");

        String unitId = "";
        String unitBtbid = "";
        // With a null unit, both ids stay empty and a Volume download is still sent with empty
        // ids. The Kitaboo branch, however, passes the null unit on.
        if (unit != null) {
            Log.tagFiltering(".......ho unitBase");
            unitId = unit.getUnitId();
            unitBtbid = unit.getBtbidReal();
        } else {
            Log.e("MANCANO PARAMETRI INFO UNITA CHAPTER O UNIT");
        }

        if (mUnitResourceManager == null) {
            mUnitResourceManager = new UnitResourceManager(this);
        }

        if(mVolumeBase instanceof KitabooVolume) {
            startDownloadKitabooResource(unit, res);
        }
        else {
            Message msg = new Message();
            msg.what = 4;
            Bundle bundle = new Bundle();
            bundle.putString("volumeId", mVolumeId);
            bundle.putString("volumePlus", mPlusbookIsbn);
            bundle.putString("unitId", unitId);
            bundle.putString("unitBtbid", unitBtbid);
            bundle.putString("resourceType", res.getType());
            bundle.putString("resourceLabel", res.getLabel());
            msg.setData(bundle);

            Log.d("BOOKTAB", "unit.getUnitId()" + unitId);

            try {
                mResourceService.send(msg);
                haveToReloadAdapter = true;
                mUnitResourceManager.updateResourceState(mVolumeId, unitId, unitBtbid, res.getType(), 25);
            } catch (RemoteException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        }
    }

    @Override
    public void onResourceDownloaded(String resourceName) {
        // The duration 0 equals Toast.LENGTH_SHORT.
        Toast.makeText(UnitNewActivity.this, "Risorsa " + resourceName + " scaricata correttamente", 0).show();
    }

    @Override
    public void onResourceDownloadFailed(String resourceName) {
        Toast.makeText(UnitNewActivity.this, "Errore scaricamento risorsa: " + resourceName, 0).show();
    }

    @Override
    public Unit getUnit() {
        return mUnit;
    }

    @Override
    public void showFragmentDownloading(String resourceType, View callBackView) {
        Log.d("MAZ showFragmentDownloading " + resourceType + " view null? " +
                (callBackView == null));
        ResourceDownloadingFragment frg = new ResourceDownloadingFragment();

        frg.setResourceType(resourceType);
        frg.setCallbackView(callBackView);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .add(R.id.layout_parent, frg, "f_resource_downloading")
                .show(frg).commit();
        // Only Volume books get a handler thread to track progress. Kitaboo downloads report
        // through the ProgressListener instead.
        if (mVolume instanceof Volume) {
            mDht = new DownloadingHandlerThread();
            // The -1 passed here is also used as a value by the handler thread;
            // mUnitResourceManager may still be null if no download has started yet.
            mDht.downloadingThread(-1, resourceType, mVolumeId, mUnitBase.getUnitId(), mUnitBase.getBtbidReal(), mUnitResourceManager, frg, callBackView);
            mDht.setIsadded(true);
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public String getVolumeId() {
        return mVolumeId;
    }

    @Override
    public Volume getVolume() {
        return mVolume;
    }

    /**
     * For a Volume, btbids count as enabled only when the first unit, by key order, has a
     * non-empty btbid. Kitaboo volumes always return true. Any other case returns false.
     */
    @Override
    public boolean isBtbidEnable() {
        if (mVolumeBase instanceof Volume) {
            // keyAt(0) throws if the volume has no units.
            Volume.UnitV unit = mVolume.getUnits().get(mVolume.getUnits().keyAt(0));
            if (unit != null)
                return (unit.getBtbid() == null || unit.getBtbid().equals("")) ? false : true;
        } else if (mVolumeBase instanceof KitabooVolume) {
            return true;
        }
        return false;
    }

    /**
     * Builds the intent this activity reads at start: volume id, unit id and int page id.
     */
    public static Intent getActionHandler(Context context, String volumeId, String unitId, int pageId) {
        Intent intent = new Intent(context, UnitNewActivity.class);
        intent.putExtra("volumeId", volumeId);
        intent.putExtra("unitId", unitId);
        intent.putExtra("pageId", pageId);
        return intent;
    }

    /**
     * A JSONException from put is swallowed, so the object may be missing keys that come after the
     * failing one.
     */
    private JSONObject getUnitDetail() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("isbn", mVolumeId).
                    put("plusbook", mPlusbookIsbn).
                    put("unit_id", mUnitId);
        } catch (JSONException e) {
        }
        return ret;
    }

    private void showInteractiveDialog(String category) {
        InteractiveDialog iDialog = InteractiveDialog.newInstance(this, category);
        iDialog.show(getFragmentManager(), "InteractiveDialogFragment");
    }

    private void endSelectMode() {
        Log.d();
        // Clearing first and then re-enabling leaves selection mode ready with no leftover
        // highlight, and the toolbar is shown again.
        m_reader.PDFClearSelect(); // Remove any existing selection
        m_reader.PDFSetSelect();
        mToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Menu ids map to left slide-menu panels 8 and 12. Extra contents depend on the volume type.
     * The drawer is closed for every item, including ids not handled here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.mn_mappe_ctx) {
            handleSlideMenuLeft(8);
        } else if (id == R.id.mn_toc_ctx) {
            handleSlideMenuLeft(12);
        } else if (id == R.id.mn_extracontents_ctx) {
            if(mVolumeBase instanceof KitabooVolume){
                onKitabooExtraContentsClick();
            }
            else{
                onAutomaticIndexesClick();
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public boolean onOpenMapsDetailFragment(ArrayList<String> nodes) {

        // An existing maps fragment is reused: its nodes are replaced and it is reloaded. A
        // fragment found under this tag that is not a ReloadableFragment would make the cast
        // throw.
        Fragment f = mFragmentManager.findFragmentByTag("f_book_maps");
        if (f == null) {
            Log.d("FLIPBAR", "onOpenVolumeMaps MAPSFRAGMENT new");
            MapsBookFragment mapsFragment = new MapsBookFragment();
            //it sets the list of nodes to show in the mapFragment
            mapsFragment.setNodesFromTextSelection(nodes);
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.replace(R.id.vgsubmenu_left, mapsFragment, "f_book_maps");
            ft.commit();
        } else {
            Log.d("FLIPBAR", "onOpenMaps MAPSFRAGMENT existing");
            if(f instanceof MapsBookFragment){
                ((MapsBookFragment)f).setNodesFromTextSelection(nodes);
            }
            ((ReloadableFragment) f).reload();
        }

        return true;
    }

}
