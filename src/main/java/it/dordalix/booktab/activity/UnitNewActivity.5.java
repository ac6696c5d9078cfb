package it.dordalix.booktab.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.navigation.NavigationView;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.AudioPlayEvent;
import it.dordalix.booktab.analytic.events.navigation.LinkClickedEvent;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.Box;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.PDFLinkTarget;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Video;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.PageBoxManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.util.BooktabUtil;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;

import java.io.File;
import java.util.ArrayList;

public class UnitNewActivity extends VolumeBaseActivity implements PostitDialog.PostitDialogListener, OnStoppableViewActionListener,
        UnitCommonViewListener, UnitCommonListener, OnResizableViewActionListener, OnVirtualClassChangeListener, ResourceMissingInterface, NavigationView.OnNavigationItemSelectedListener {

    private MediaPlayer mMediaPlayer;
    private ResourceMissingHandler mResourceMissingHandler;
    private Unit mUnit;
    private UnitBase mUnitBase;
    private String mUnitBtbid;
    private String mUnitId;

    private int mPageId = 0;

    private int multiSheetId = 0;

    private int mLinkId = -1;
    private int mPageForLinkId = -1;

    float mCurrentScale = 1f;
    private PageHandler mDelayedRenderer = new PageHandler(this);
    private Audio mCurrentAudio = null;
    private boolean mUserSeeking = false;
    private boolean mUpdateSeekBar = false;


    /**
     * Aggiunge i box nella pagina
     *
     * @param pageLayout layout xml corrente nel quale aggiungere i bottoni
     * @param boxes      arrayList di box da aggiungere
     */
    private void addBoxes(RelativeLayout pageLayout, ArrayList<Box> boxes, Page page, int zorder) {
        // primo ciclo per leggere da 1 a N elementi box e metterli nei button
        if (boxes.size() > 0) {

            // Boxes keep their manifest order; each one becomes a TextView added on top of the
            // views already in pageLayout.
            for (Box box : boxes) {

                int x = box.getX();
                int y = box.getY();
                int w = box.getW();
                int h = box.getH();

                // Manifest coordinates are unscaled page units, so they are multiplied by the
                // current zoom and truncated to whole pixels. For example, x = 101 at scale 1.5
                // gives 151.5, which becomes 151.
                int xr = (int) (x * mCurrentScale);
                int yr = (int) (y * mCurrentScale);
                int wr = (int) (w * mCurrentScale);
                int hr = (int) (h * mCurrentScale);

                Log.d("BOOKTAB", "\nPARAMETRI BOX:\n ");
                Log.d("BOOKTAB", "x: " + x);
                Log.d("BOOKTAB", "y: " + y);
                Log.d("BOOKTAB", "w: " + w);
                Log.d("BOOKTAB", "h: " + h);

                Log.d("BOOKTAB", "\nPARAMETRI BOX SCALATI:\n ");
                Log.d("BOOKTAB", "mCurrentScale: " + mCurrentScale + "\n");
                Log.d("BOOKTAB", "xr: " + xr);
                Log.d("BOOKTAB", "yr: " + yr);
                Log.d("BOOKTAB", "weight larghezza wr: " + wr);
                Log.d("BOOKTAB", "height altezza hr: " + hr);

                // Size and position both go through the layout params, with the scaled width and
                // height and the left and top margins. This lines the box up with the page content
                // only if pageLayout's origin is the page corner.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wr, hr);
                lp.leftMargin = xr;
                lp.topMargin = yr;


                // The box is stored under the keyed tag R.id.TAG_BOX. The click listener reads it
                // back from there, because the plain tag is overwritten with the "zorder#id" key
                // further down.
                final TextView box_button = new TextView(mContext);
                // passo il box al tag del button
                box_button.setTag(R.id.TAG_BOX, box);

                // A missing or empty color gives a transparent box that still takes clicks. If the
                // color fails to parse, the box falls back to white.
                String boxcolor = box.getColor();
                if (boxcolor != null && !boxcolor.equals("")) {
                    String realcolor = StringUtil.parseColor(boxcolor);
                    try {
                        box_button.setBackgroundColor(Color.parseColor(realcolor));
                        float alpha = box.getAlpha();
                        // Alpha is applied only below 1. A value of 1 or more leaves the view
                        // fully opaque.
                        if (alpha < 1f) {
                            box_button.setAlpha(alpha);
                        }
                    } catch (Exception e) {
                        Log.e("BOOKTAB", e.getMessage());
                        box_button.setBackgroundColor(Color.WHITE);
                    }
                } else {
                    box_button.setBackgroundColor(Color.TRANSPARENT);
                    float alpha = box.getAlpha();
                    if (alpha < 1f) {
                        box_button.setAlpha(alpha);
                    }
                }

                // Visibility and the lookup tag are set only when a page is passed. Without one,
                // the box stays visible by default and keeps no "zorder#id" tag.
                if (page != null) {
                    PageBoxManager mPageBoxManager = new PageBoxManager(mContext);
                    // faccio controllo VISIBILE per boxes
                    if (mUnitBase.getBtbid() == null) {
                        int vis = mPageBoxManager.visibile(mVolumeId, mUnitId, page.getId(), box.getId());
                        // A negative result means no stored value, so the manifest flag applies. 0
                        // forces the box hidden, and any positive value forces it shown.
                        if (vis < 0) {
                            // da manifest
                            box_button.setVisibility(box.isVisible() ? View.VISIBLE : View.GONE);
                        } else if (vis == 0) {
                            box_button.setVisibility(View.GONE);
                        } else {
                            box_button.setVisibility(View.VISIBLE);
                        }
                    } else {
                        box_button.setVisibility(box.isVisible() ? View.VISIBLE : View.GONE);
                    }

                    // The plain tag "zorder#boxId", e.g. "2#17", identifies the box inside the
                    // layout. It replaces any earlier plain tag on the view.
                    box_button.setTag(zorder + "#" + box.getId());
                    Log.d("BOOKTAB", "Added box " + (zorder + "#" + box.getId()));
                }

                pageLayout.addView(box_button, lp);


                // The btbid is copied into a final local so the anonymous listener can capture it.
                // The analytics event is sent only when it is non-null.
                final String boxBtbid = box.getBtbid();

                box_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.d("BOOKTAB", "Cliccato sul button box");
                        if (boxBtbid != null) {
                            queueClickEvent(boxBtbid, "box");
                        }
                        Box box = (Box) v.getTag(R.id.TAG_BOX);

                        Video video = box.getVideo();

                        // Actions are tried in a fixed priority: video, browser URL, openpage,
                        // openpopup, automatic index, then link target. Only the first one present
                        // runs, so a box that defines several acts only as the highest-priority
                        // one.
                        if (video != null) {
                            Intent playerIntent = VideoPlayerActivity.getActionHandler(
                                    mContext,
                                    mVolumeId,
                                    video.getBtbid(),
                                    getLinkPath(video.getUri()),
                                    video.getStartAt(),
                                    video.getStopAt(),
                                    video.getSubtitles());
                            mContext.startActivity(playerIntent);
                        } else {
                            String web = box.getBrowser();
                            if (web != null) {
                                Log.d("BOOKTAB", "Box di tipo link per browser");
                                // A malformed URL or a missing app for ACTION_VIEW lands in the
                                // catch block. The user then gets a toast instead of a crash.
                                try {
                                    Uri uri = Uri.parse(web);
                                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                } catch (Exception ex) {
                                    Log.e("BOOKTAB", "Errore aprendo [" + web + "] : " + ex.getMessage());
                                    Toast.makeText(mContext, "Impossibile aprire l'URL richiesto", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                String openpage = box.getOpenpage();
                                if (openpage != null) {
                                    Log.d("BOOKTAB", "Box di tipo link per openpage");
                                    // The last argument distinguishes a normal page open (false)
                                    // from a popup (true). The current page and the two-page state
                                    // let the target be resolved relative to what is on screen.
                                    BooktabUtil.openPage(mContext, mUnit, openpage, false, mPageId, isSecondPageShown());
                                } else {
                                    String page = box.getOpenpopup();
                                    if (page != null) {
                                        Log.d("BOOKTAB", "[OPENPOPUP] Box di tipo link per openpopup");
                                        BooktabUtil.openPage(mContext, mUnit, page, true, mPageId, isSecondPageShown());
                                    } else {
                                        String index = box.getOpenAutomaticIndex();
                                        if (index != null) {
                                            Intent intent = new Intent(mContext, AutomaticIndexesActivity.class);
                                            intent.putExtra("volumeId", mVolumeId);
                                            intent.putExtra("resourceType", index);
                                            startActivity(intent);
                                        } else {
                                            SparseArray<LinkTarget> targets = box.getTarget();
                                            if(targets != null) {
                                                Log.d("BOOKTAB", "cliccato box che contiene target");
                                                // Only the first target in the array, at key 0, is
                                                // used, and it is handled as a PDF link.
                                                PDFLinkTarget pdfLinkTarget = (PDFLinkTarget)targets.get(0);
                                                pdfLinkTarget.doAction(v);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * This is a convenience overload that never shifts the button upward.
     */
    private void addAudioButton(RelativeLayout mPage, Audio audio, int xx, int yy, String playerAudio, String audioClick, String back) {
        addAudioButton(mPage, audio, xx, yy, playerAudio, audioClick, back, false);
    }

    /**
     * aggiunge un bottone audio alla pagina
     *
     * @param pageLayout layout a cui applicare la modifica
     * @param audio      audio associato al bottone
     * @param addMargin  se vero sposta il bottone di 15 verso l'alto
     */
    private void addAudioButton(RelativeLayout pageLayout, Audio audio, final int zorder, final int zorderSub,
                                final String text1, final String text2, final String text3, boolean addMargin) {

        // setParams with initial scale
        int pstart = audio.getX();
        int pfinish = audio.getY();
        Log.d("addAudioButton x: " + pstart + " y: " + pfinish);
        // The 15-unit upward shift is applied before scaling and clamped at the top edge. For
        // example, y = 10 becomes -5, which is clamped to 0.
        if (addMargin) pfinish -= 15;
        if (pfinish < 0) pfinish = 0;

        // The icon is a fixed 36×36 page units scaled with the zoom, e.g. 54×54 pixels at scale
        // 1.5.
        int width = (int) (36 * mCurrentScale);
        int height = (int) (36 * mCurrentScale);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = (int) (pstart * mCurrentScale);
        lp.topMargin = (int) (pfinish * mCurrentScale);


        final ImageButton audio_button = new ImageButton(this);
        audio_button.setTag(audio);


        // The play bitmap is decoded and resized again for every button, to the same pixel size as
        // the button.
        Bitmap original_audio_icon = BitmapFactory.decodeResource(getResources(), R.drawable.player_play);

        Bitmap audio_icon = ImageUtil.resizeBitmap(original_audio_icon, width, height);

        audio_button.setBackgroundColor(Color.TRANSPARENT);
        audio_button.setImageBitmap(audio_icon);

        pageLayout.addView(audio_button, lp);


        audio_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Audio audio = (Audio) v.getTag();

                // facciamo il player
                if (mCurrentAudio == null || !audio.getUri().equals(mCurrentAudio.getUri())) {

                    if (mMediaPlayer != null) {
                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }

                    File afile = new File(getLinkPath(audio.getUri()));
                    // If the local file is absent, the manifest is searched for a resource at
                    // "<unit btbidReal>/<uri>". A match is handed to the missing-resource handler,
                    // otherwise a toast is shown. Either way, the player bar stays hidden.
                    if (!afile.exists()) {
                        // verifico se la risorsa presente nel manifest
                        Resource resource = ManifestManager.getResourceByFile(
                                mUnitBase.getBtbidReal() + "/" + audio.getUri(),
                                new VolumeManager(mContext),
                                mVolume,
                                mUnitId);
                        if (resource != null) {
                            mResourceMissingHandler.manageResource(resource, false, v);
                        } else {
                            Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
                        }
                        return;
                    }


                    // The bar is shown before creation. If MediaPlayer.create returns null because
                    // the file cannot be prepared, the bar is hidden again.
                    findViewById(R.id.bar_audioplayer).setVisibility(View.VISIBLE);

                    Uri uri = Uri.fromFile(afile);
                    mMediaPlayer = MediaPlayer.create(mContext, uri);
                    // il file puo' non essere riproducibile
                    if (mMediaPlayer == null) {
                        findViewById(R.id.bar_audioplayer).setVisibility(View.GONE);
                        Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // At the end of playback, only the icon is reset to play. The player is kept,
                    // so a new tap restarts it from the end position.
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            ((ImageButton) findViewById(R.id.ap_btn_play)).setImageResource(R.drawable.ic_av_play);
                        }
                    });

                    // The duration in milliseconds becomes the seek bar maximum, so progress
                    // values map directly onto player positions.
                    int albumDuration = mMediaPlayer.getDuration();
                    SeekBar player_seek_bar = (SeekBar) findViewById(R.id.ap_player_seek_bar);
                    player_seek_bar.setMax(albumDuration);
                    player_seek_bar.setEnabled(true);
                    player_seek_bar.setOnSeekBarChangeListener(seekBarListener);

                    // stampo tempo corrente nella textview
                    ((TextView) findViewById(R.id.ap_tv_current_time)).setText(R.string.tv_zerozero);
                    // stampo duration nella textview
                    ((TextView) findViewById(R.id.ap_tv_lenght)).setText(DateUtils.milliToTime(albumDuration));

                    // mCurrentAudio is set only after a successful create. A failed attempt
                    // therefore leaves it null, and the same button can be retried.
                    mCurrentAudio = audio;

                    // This is called while the player is not playing, so it starts playback,
                    // switches the icon to pause and starts the progress thread.
                    onPlayPauseAudioPlayerBar(findViewById(R.id.ap_btn_play));

                    new AudioPlayEvent(mApplication.getSessionId(),
                            mApplication.getInternetHelper().checkConnectivity(),
                            mVolumeId,
                            audio.getBtbid());
                }
            }
        });
    }


    /**
     * Regole di chiusura player audio
     */
    private void closeMediaPlayer() {

        if (mMediaPlayer == null) {
            return;
        }
        // stop() can throw if the player is in an invalid state. The finally block still hides the
        // bar and clears both fields, so the next tap creates a fresh player.
        try {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        } catch (Exception ex) {

        } finally {
            findViewById(R.id.bar_audioplayer).setVisibility(View.GONE);
            mMediaPlayer = null;
            mCurrentAudio = null;
        }
    }

    /**
     * This runs on the thread of mDelayedRenderer, which the polling thread posts to, and it is
     * also called directly from the stop handler.
     */
    private void setCurrentState() {
        if (mMediaPlayer == null) {
            return;
        }

        try {
            int mCurrentPosition = mMediaPlayer.getCurrentPosition();
            // stampo tempo corrente nella textview
            ((TextView) findViewById(R.id.ap_tv_current_time)).setText(DateUtils.milliToTime(mCurrentPosition));
            // se non draggo la seekbar aggiorno il progress della seekbar
            if (!mUserSeeking) {
                ((SeekBar) findViewById(R.id.ap_player_seek_bar)).setProgress(mCurrentPosition);
            }
        } catch (IllegalStateException ex) {
            Log.e("BOOKTAB", ex.getMessage(), ex);
        }
    }

    /**
     * A new thread is started on every play. It polls every 300 ms and exits as soon as playback
     * stops, the player is nulled or the flag is cleared. The flag is reset in finally on every
     * exit path.
     */
    private void startThreadPlayer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mUpdateSeekBar = true;
                try {
                    // mMediaPlayer is read from another thread and may be released meanwhile.
                    // isPlaying() then throws IllegalStateException, which ends the loop.
                    while (mUpdateSeekBar && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mDelayedRenderer.sendGetCurrentState();
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                            Log.e("BOOKTAB", "sleep failure");
                        }
                    }
                    Log.d("BOOKTAB", "startThreadPlayer esco");
                } catch (IllegalStateException ex) {
                    Log.e("BOOKTAB", ex.getMessage(), ex);
                } finally {
                    mUpdateSeekBar = false;
                }
            }
        }).start();
    }

    public void onCloseAudioPlayerBar(View view) {
        closeMediaPlayer();
    }

    /**
     * The view passed in must be the ImageButton whose icon reflects the play or pause state.
     */
    public void onPlayPauseAudioPlayerBar(View view) {
        if (mMediaPlayer == null) {
            return;
        }
        ImageButton button = (ImageButton) view;
        if (mMediaPlayer.isPlaying()) {
            button.setImageResource(R.drawable.ic_av_play);
            mMediaPlayer.pause();
        } else {
            button.setImageResource(R.drawable.ic_av_pause);
            mMediaPlayer.start();
            startThreadPlayer();
        }
    }

    public void onStopAudioPlayerBar(View view) {
        if (mMediaPlayer == null) {
            return;
        }

        if (mMediaPlayer.isPlaying()) {
            ((ImageButton) findViewById(R.id.ap_btn_play)).setImageResource(R.drawable.ic_av_play);
        }
        // Pausing and seeking to 0 keeps the player prepared, so play resumes from the start
        // without re-creating it. setCurrentState then resets the label and the seek bar at once.
        mMediaPlayer.pause();
        mMediaPlayer.seekTo(0);
        setCurrentState();
    }

    /**
     * This only records the page, link and sheet to open later; nothing is displayed here.
     */
    public void setOpenPopup(int openPageId, int linkId, int multiSheetId) {
        Log.d("BOOKTAB", "setOpenPopup");
        mPageForLinkId = openPageId;
        mLinkId = linkId;
        this.multiSheetId = multiSheetId;
    }

    /**
     * The event records the session, connectivity, volume, unit, current page and the clicked
     * element's btbid and type. It is queued rather than sent immediately.
     */
    private void queueClickEvent(String btbid, String type) {
        LinkClickedEvent loggedEvent = new LinkClickedEvent(mApplication.getSessionId(),
                mApplication.getInternetHelper().checkConnectivity(),
                mVolumeId,
                "booktab",
                mVolume.getVersion(),
                mUnitBtbid,
                getBtbid(mPageId),
                btbid,
                type);
        EventListener.getInstance(this).queue(loggedEvent);
    }
}
