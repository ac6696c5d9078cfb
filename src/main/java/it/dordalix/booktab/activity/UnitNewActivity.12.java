package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.navigation.NavigationView;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.analytic.events.navigation.AudioPlayEvent;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.server.SimpleWebServer;
import it.dordalix.booktab.toc.resourceBase;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.util.BasePageUtil;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.IntentUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.view.UnitCommonView;
import it.dordalix.booktab.view.UnitKitabooView;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader activity for one unit of a volume, serving both Volume and KitabooVolume books; several
 * callbacks branch on which of the two mVolumeBase is.
 */
public class UnitNewActivity extends VolumeBaseActivity implements PostitDialog.PostitDialogListener, OnStoppableViewActionListener, UnitCommonViewListener, UnitCommonListener, OnResizableViewActionListener, OnVirtualClassChangeListener, ResourceMissingInterface, NavigationView.OnNavigationItemSelectedListener {
    private File mTempDir;
    private UnitBase mUnitBase;
    private BasePageUtil mPageUtil;
    private int mPageId = 0;
    private String mUnitId;
    private int m_goto_pageno = -1;
    private String m_page_btbid = null;
    private String mCurrentPageTitle;
    float mCurrentScale = 1.0f;
    private SimpleWebServer mServer;
    private UnitCommonView m_reader = null;
    private boolean mSideBySide = false;


    // mMinScale is the initial value of Zoom Level
    private float mMinScale = -1;

    private ResourceMissingHandler mResourceMissingHandler;
    private MediaPlayer mMediaPlayer;
    private AlertDialog mFetchingLinkWaitingDialog;
    private ActionMode mKitabooTextSelectionActionMode = null;
    private Audio mCurrentAudio = null;
    private Chapter mChapter;

    @Override
    protected void openResource(unit portlet, resourceBase resource) {
        resource.openResource(mContext, mMenuFragmentInterface, mVolumeId, portlet.getId(), portlet.getBtbid(), findViewById(R.id.ll_toc_audio_player), getFragmentManager());
    }

    @Override
    public void onPlayAudio(Audio audio) {
        // Same URI as the current audio means the bar is already bound to it, so the player is
        // left untouched instead of being rebuilt from the start.
        if (mCurrentAudio != null && audio.getUri().equals(mCurrentAudio.getUri())) {
            // continue play audio
            return;
        }
        // Only one MediaPlayer is kept; the old one must be stopped and released before the field
        // is replaced, or its native resources stay held.
        if (null != mMediaPlayer) {
            //mCurrentAudio contains the audio that is currently playing
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }


        String audioUri = audio.getUri();
        Uri uri = null;

        // Remote URLs are streamed as given; anything else is treated as a book-relative link and
        // resolved to a local file first.
        if (StringUtil.isURL(audioUri)){
            uri = Uri.parse(audioUri);
        } else {
            String localUri;
            localUri = getLinkPath(audio.getUri());
            File audioFile =
                    new File(localUri);
            // A missing local file aborts before the player bar is shown, so no empty bar is left
            // visible.
            if (!audioFile.exists()) {
                Log.d("BOOKTAB", "File audio: " + audioFile.getAbsolutePath());
                Toast.makeText(mContext, "File audio non trovato.", Toast.LENGTH_LONG).show();
                return;
            }
            uri = Uri.fromFile(audioFile);
        }

        // The bar becomes visible before creation, so it stays shown even if MediaPlayer.create
        // fails below.
        View vBarPlayer = findViewById(R.id.bar_audioplayer);
        vBarPlayer.setVisibility(View.VISIBLE);
        Log.d("BOOKTAB", "Audio uri: " +  uri.toString());

        try {
            mMediaPlayer = MediaPlayer.create(mContext, uri);
        } catch (Exception e) {
            Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
            return;
        }

        // MediaPlayer.create returns null rather than throwing on many unplayable sources, so both
        // paths end playback here.
        if (null == mMediaPlayer) {
            Log.e("BOOKTAB", "Impossibile creare media player");
            return;
        }
        // On completion only the button icon is reset; mCurrentAudio keeps the finished audio, so
        // asking for the same URI again returns early above.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ImageButton btnPlay = (ImageButton) findViewById(R.id.ap_btn_play);
                btnPlay.setImageResource(R.drawable.ic_av_play);
            }
        });
        // Duration is in milliseconds and is used both as the seek bar range and for the length
        // label, so bar positions map one to one to milliseconds.
        int totalTime = mMediaPlayer.getDuration();

        SeekBar playerSeekBar = (SeekBar) findViewById(R.id.ap_player_seek_bar);
        playerSeekBar.setMax(totalTime);
        playerSeekBar.setEnabled(true);
        playerSeekBar.setOnSeekBarChangeListener(seekBarListener);

        TextView curTime = (TextView) findViewById(R.id.ap_tv_current_time);
        curTime.setText(R.string.tv_zerozero);
        TextView tvTime = (TextView) findViewById(R.id.ap_tv_lenght);

        tvTime.setText(DateUtils.milliToTime(totalTime));
        mCurrentAudio = audio;
        // Called last, once mCurrentAudio and the bar are set up, so the toggle starts the newly
        // created player.
        onPlayPauseAudioPlayerBar(findViewById(R.id.ap_btn_play));
        new AudioPlayEvent(mApplication.getSessionId(), mApplication.getInternetHelper().checkConnectivity(), mVolumeId, audio.getBtbid());
    }

    @Override
    public int getPageChapterIndexFromPageNumber(int pageNumber, String chapterId) {

        // -1 means the index cannot be resolved: no volume, no chapter open, unknown page or
        // unknown chapter.
        if (mVolumeBase==null || mChapter==null) return -1;

        // The cast assumes a KitabooVolume whenever a chapter is set; the page is looked up by
        // sequence number across the whole volume.
        it.dordalix.booktab.element.kitaboo.Page page = ((KitabooVolume)mVolumeBase).getPageBySequenceNumber(pageNumber, null);

        if (page==null) return -1;

        // The open chapter is reused when it matches, saving a lookup; otherwise the chapter is
        // searched by id in the volume.
        if (mChapter.getId().equals(chapterId)) {
            Log.d("Getting chapter index for page " + page.getFolioNumber() + " of " + mChapter.getTitle());
            // indexOf gives the position within that chapter, or -1 if the page belongs to another
            // chapter.
            return mChapter.getKitabooPages().indexOf(page);
        } else {
            Chapter chapter = ((KitabooVolume)mVolumeBase).getChapterById(chapterId);

            if (chapter==null) return -1;
            Log.d("Getting chapter index for page " + page.getFolioNumber() + " of " + chapter.getTitle());
            return chapter.getKitabooPages().indexOf(page);
        }
    }

    @Override
    public void displayPage(int pageNo) {
        // The requested number is a fallback; a pending m_page_btbid found in the unit's pages
        // overrides it with that page's key.
        m_goto_pageno = pageNo;
        SparseArray<Page> mPageList = null;
        if (null != mUnitBase) {
            mPageList = mUnitBase.getPages();
            if (mPageUtil == null) preparePageUtil(mPageList);
        }

        // mPageList is still null here when mUnitBase is null, so this method requires a loaded
        // unit.
        int size = mPageList.size();
        for (int i=0;i<size;i++) {
            int key = mPageList.keyAt(i);
            Page p = mPageList.get(key);
            // The check runs on each page's btbid, so a null page btbid would throw; a null
            // m_page_btbid just matches nothing.
            if (p.getBtbid().equals(m_page_btbid)) {
                m_goto_pageno = key;
                // The pending btbid is cleared once used, so later calls go by the page number
                // only.
                m_page_btbid = null;
                break;
            }
        }
        // A negative number with no btbid match leaves the current slide as is, but the reader is
        // still sent to mPageId.
        if (m_goto_pageno >= 0) {
            setCurrentSlide(m_goto_pageno);
            m_goto_pageno = -1;
        }
        m_reader.gotoPDFPage(mPageId);
    }

    @Override
    public void openAnotherUnit(String unitId, int pageNumber) {

        Intent result = new Intent();
        result.putExtra("volumeId", mVolumeId);
        result.putExtra("unitId", unitId);
        result.putExtra("pageId", pageNumber);
        // Result code 4 asks the caller to reopen on another unit with the given volume, unit and
        // page.
        setResult(4, result);
        finish();
    }

    @Override
    public void onOpenURL(String url) {
        Log.d("BOOKTAB", "URL: " + url);
        startActivity(BrowserActivity.getActionHandler(mContext, url));
    }

    @Override
    public void onScormExerciseURL(String url, String material_id, String oer_rid, String version) {
        startActivity(ScormExerciseActivity.getActionHandler(mContext, url, material_id, oer_rid, version));
    }

    @Override
    public void onOpenAutologgingURL(String url) {
        if (mApplication.getInternetHelper().checkConnectivity()) {
            // The waiting dialog is built once and reused; it cannot be cancelled, so both
            // callbacks below must dismiss it.
            if (mFetchingLinkWaitingDialog == null) {
                mFetchingLinkWaitingDialog = new AlertDialog.Builder(mContext)
                        .setView(new ProgressBar(mContext))
                        .setCancelable(false)
                        .create();
                mFetchingLinkWaitingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            mFetchingLinkWaitingDialog.show();
            BooktabApiAAHCProvider provider = new BooktabApiAAHCProvider(mContext);
            provider.getAutologgingUrl(
                    url,
                    new JSONObjectResponse() {
                        @Override
                        public void done(JSONObject result) {
                            // Starts empty so a failed read still opens the browser, with an empty
                            // URL.
                            String url = "";

                            try {
                                url = result.optString("url");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (mFetchingLinkWaitingDialog != null) {
                                mFetchingLinkWaitingDialog.dismiss();
                            }

                            // The lookup's URL is opened here; on error the original link is
                            // opened instead, so the user always reaches a page.
                            Intent browserIntent = BrowserActivity.getActionHandler(mContext, url);
                            startActivity(browserIntent);
                        }
                    },
                    new AAHC.ErrorListener() {
                        @Override
                        public void onError(Exception e) {
                            Log.e("Error getting autologging URL. Opening original: " + url);

                            if (mFetchingLinkWaitingDialog != null) {
                                mFetchingLinkWaitingDialog.dismiss();
                            }

                            Intent browserIntent = BrowserActivity.getActionHandler(mContext, url);
                            startActivity(browserIntent);
                        }
                    }
            );
        } else {
            // Without connectivity nothing is requested and the link is not opened at all.
            Toast.makeText(mContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onOpenImage(String imageUrl) {
        Log.d("BOOKTAB", "IMAGE URI: " +  imageUrl);
        Intent browserIntent = ImageViewer.getActionHandler(mContext, imageUrl);
        startActivity(browserIntent);
    }

    @Override
    public void onPlayVideo(String title, String videoSource) {
        Intent videoPlayerIntent = VideoPlayerNewActivity.getActionHandler(mContext,mVolumeId, title, videoSource);
        startActivity(videoPlayerIntent);

    }

    @Override
    public File getTempDir() {
        return mTempDir;
    }

    @Override
    public void onOpenDocument(String url) {
        IntentUtil.openExternalApp(mContext, url);
    }


    @Override
    public void onOpenMap(String url, String title) {
        // The map is tied to the page currently shown, taken from mPageId at the time of the call.
        String btbid = getBtbid(mPageId);
        String pageId = getPageId(mPageId);

        Intent mapsIntent = MapsActivity.getActionHandlerForSourceMap(mContext, mVolumeId, mUnitId, btbid, pageId, title, url);
        startActivity(mapsIntent);
    }

    @Override
    public void onOpenPdf(String volumeId, String unitId, String btbId, String pageNumber, String pathPDF) {
        Log.d("BOOKTAB", "onOpenPdf pathPDF: " + pathPDF);
        // Null volume or unit ids fall back to the ones of this activity, so a link inside the
        // current book may omit them.
        String volId = (null != volumeId) ? volumeId : mVolumeId;
        String uid = (null != unitId) ? unitId : mUnitId;
        Intent pdfIntent = PDFZoomViewActivity.getActivityHandler(mContext, volId, uid, btbId, pageNumber, pathPDF);
        mContext.startActivity(pdfIntent);
    }

    //Give download options for missing kitaboo resource
    @Override
    public void onDownloadMissingKitabooResource(final String aResourceType, String aResourceName, final View view, Chapter chapter) {
        Log.tagFiltering("");
        Resource r=new Resource();
        r.setLabel(aResourceName);
        r.setType(aResourceType);
        setResourceMissingHandler();
        mResourceMissingHandler.onResourceMissing(r, false, null, chapter);
    }

    @Override
    public void jumpBackTodownloadAllResources(int aChapIndex, String aResource) {
        Log.d("JUMPING BACK WITH INTENT CHAPTERINDEX: "+aChapIndex);
        Log.d("resourceNeeded: " + aResource);

        Intent intent=new Intent();
        Bundle b=new Bundle();
        b.putString("resourceType", aResource);
        b.putInt("chapterIndex", aChapIndex);
        intent.putExtras(b);
        // Result code 5 asks the caller to download the named resource type for the given chapter
        // index.
        setResult(5, intent);
        finish();
    }

    /**
     * The handler is created lazily and once; it gets the unit only for Volume books, null for
     * other formats.
     */
    private void setResourceMissingHandler() {
        if (mResourceMissingHandler == null) {
            if (mVolumeBase instanceof Volume) {
                mResourceMissingHandler = new ResourceMissingHandler(mContext, this, mVolumeId, mVolume.getUnit(mUnitId), mUnitBase);
            } else {
                mResourceMissingHandler = new ResourceMissingHandler(mContext, this, mVolumeId, null, mUnitBase);
            }
        }
    }

    @Override
    protected JSONObject buildCurrentViewInfoForFeedback() {

        JSONObject obj = new JSONObject();
        JSONObject payload = new JSONObject();

        String chapterTitle = getCurrentChapterTitle();
        String viewMode = mSideBySide ? "double" : "single";
        // Zoom counts as active only when the scale exceeds the initial level; mMinScale starts at
        // -1, so until it is set any scale counts as zoomed.
        boolean isZoomActive = mCurrentScale > mMinScale;
        boolean isServerLocalActive = mServer != null && mServer.isRunning();

        try {
            payload
                    .put("book_isbn", mVolumeBase.getIsbn())
                    .put("book_title", mVolumeBase.getTitle())
                    .put("book_format", mVolumeBase.getFormat())
                    .put("book_version", Double.parseDouble(mVolumeBase.getVersion()))
                    .put("chapter_title", chapterTitle)
                    .put("page", mCurrentPageTitle)
                    .put("page_view_mode", viewMode)
                    .put("is_zoom_active", isZoomActive)
                    .put("currently_selected_tool", "")
                    .put("is_internal_server_active", isServerLocalActive);

            obj.put("name", "page_view")
                    .put("platform_specific_view_name", "UnitNewActivity")
                    .put("payload", payload);
        } catch (JSONException e) {
            Log.e("Could not generate \"current_view\" object (\"page_view\") for user feedback. Error message: " + e.getMessage());
        }

        return obj;
    }

    private String getCurrentChapterTitle() {
        // An empty title is returned for an unknown format, a missing chapter, or any lookup
        // error.
        String chapTitle = "";
        try {
            if (mVolumeBase instanceof Volume) {
                chapTitle = mVolume.getUnit(mUnitId).getTitle();
            } else if (mVolumeBase instanceof KitabooVolume &&  mChapter != null) {
                    chapTitle = mChapter.getTitle();
            }
        } catch (Exception e) {
            Log.e("Error while trying to et current chapter title. Error message: " + e.getMessage());
        }

       return chapTitle.trim();
    }

    // Replaces the default text selection menu with the kitaboo one
    @Override
    public void onActionModeStarted(ActionMode mode) {

        // Only Kitaboo books get the custom menu; other formats keep the system text selection
        // menu.
        if (mVolumeBase instanceof KitabooVolume) {
            // Kept so the custom actions can close the menu once the selection has been read.
            mKitabooTextSelectionActionMode = mode;

            final Menu menu = mode.getMenu();
            menu.clear();

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.kitaboo_text_selection_menu, menu);

            MenuItem copyItem = menu.findItem(R.id.copy_selected_kitaboo_text);
            copyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    copySelectedKitabooText(item);
                    // Returning false lets the default handling of the click go on after the
                    // action.
                    return false;
                }
            });

            MenuItem mapItem = menu.findItem(R.id.send_selected_kitaboo_text_to_map);
            mapItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    sendSelectedKitabooTextToMap(item);
                    return false;
                }
            });
        }

        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        mKitabooTextSelectionActionMode = null;
        super.onActionModeFinished(mode);
    }

    private void completeKitabooTextSelectionActionMode() {
        if (mKitabooTextSelectionActionMode != null) {
            mKitabooTextSelectionActionMode.finish();
        }
    }

    public void copySelectedKitabooText(MenuItem item){
        if (m_reader instanceof UnitKitabooView) {
            ((UnitKitabooView) m_reader).getSelectedText(new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // The mode is closed only after the selected text has arrived, since closing
                    // it first could drop the selection.
                    completeKitabooTextSelectionActionMode();
                    value = StringUtil.convertKitabooTextSelection(value);

                    // Gets a handle to the clipboard service.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // Set the clipboard's primary clip.
                        ClipData clip = ClipData.newPlainText("text", value);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, "Testo copiato", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public void sendSelectedKitabooTextToMap(MenuItem item){
        if (m_reader instanceof UnitKitabooView) {
            ((UnitKitabooView) m_reader).getSelectedText(new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    value = StringUtil.convertKitabooTextSelection(value);
                    completeKitabooTextSelectionActionMode();
                    openStandardOrInteractiveMapFragment(value);
                }
            });
        }
    }

    private void openStandardOrInteractiveMapFragment(String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // "besmode" switches the selection to the interactive dialog instead of the maps detail
        // fragment; it is off by default.
        boolean besMode = sp.getBoolean("besmode", false);

        if (besMode) {
            showInteractiveDialog(value);
        } else {
            ArrayList<String> txt = new ArrayList<String>();
            txt.add(value);
            // The left slide menu is handled before the maps fragment opens with the selected text
            // as its only item.
            handleSlideMenuLeft();
            onOpenMapsDetailFragment(txt);
        }
    }

    @Override
    public void OnSelecting() {}

    @Override
    public void launchLocalServer() {}

    @Override
    public void onDownloadMissingResource(String resourceType, String resourceName, View view, unit portlet) {}

}
