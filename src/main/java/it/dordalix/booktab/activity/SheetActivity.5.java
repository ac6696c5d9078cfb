package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.events.navigation.AudioPlayEvent;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.TextArea;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Video;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.fragments.VideoPlayerFragment;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.TextAreaManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;

import java.io.File;
import java.io.IOException;

/**
 * Screen that lays out one sheet's elements (videos, audio buttons, text areas) over a page,
 * scaling every position and size by mScaleFactor. It also drives a single shared audio player
 * bar.
 */
@SuppressWarnings("deprecation")
public class SheetActivity extends Activity implements OnResizableViewActionListener, OnVideoPlayerActionListener, ResourceMissingInterface,
		ReloadSheetInterface, PDFReader.PDFReaderListener, MenuFragmentInterface {

	private RelativeLayout mRelativeLayout,
			mRelativeLayoutExternal;
	private Volume mVolume;
	private Unit mUnit;
	private BooktabApplication mApplication;
	private String mVolumeId,
			mUnitId,
			mUnitBtbid;
	private int mImageSizeX = 0;
	private float mScaleFactor = 1.f;

	PageHandler mDelayedRenderer = new PageHandler(this);
	private ResourceMissingHandler mResourceMissingHandler;
	private TextAreaManager mTextAreaManager = new TextAreaManager(this);

	private String mVirtualClassId = "";

	private Activity mContext;
	private WebView mEmbedVideoWebView;

	private boolean restartAlways = true;

	private MediaPlayer mMediaPlayer;
	private Audio mCurrentAudio = null;

	private boolean mUserSeeking = false,
			mUpdateSeekBar = false;

    private void addVideo(Video video, int nImageText) {
        if (video == null) {
            Log.e("BOOKTAB", "Chiamato addVideo con video nullo...");
            return;
        }
        Log.d("BOOKTAB", "video.getEmbed() " + video.getEmbed() + " video.getUri() " + video.getUri());
        String pathRed = getLinkPath(video.getUri());

        File videoTeStFileRef = new File(pathRed);

        // A missing file is handed to the resource-missing handler when the manifest knows it, and
        // is not laid out. The true flag marks the resource as a video, while the audio path
        // passes false.
        if (!videoTeStFileRef.exists()) {
            Log.e("BOOKTAB", "Il file video non esiste " + videoTeStFileRef.getAbsolutePath());
            VolumeManager volumeManager = new VolumeManager(mContext);
            Resource resource = ManifestManager.getResourceByFile(mUnit.getBtbidReal() + "/" + video.getUri(), volumeManager, mVolume, mUnitId);
            Log.d("BOOKTAB", "Video resource: " + mUnit.getBtbidReal() + "/" + video.getUri());
            if (resource != null) {
                mResourceMissingHandler.manageResource(resource, true, null);
            } else {
                Toast.makeText(mContext, "Impossibile riprodurre il file video.", Toast.LENGTH_LONG).show();
            }
            return;
        } else {

            int x = video.getX();
            int y = video.getY();

            int w = video.getW();
            int h = video.getH();

            boolean isCentered = video.isCentered();
            int xr = (int) (x * mScaleFactor);
            int yr = (int) (y * mScaleFactor);

            // A width of 0 means the size is read from the file itself, and the height is replaced
            // with it. If prepare fails, both stay as given, so the view may get zero size.
            if (w == 0) {
                try {
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(pathRed);
                    mediaPlayer.prepare();
                    w = mediaPlayer.getVideoWidth();
                    h = mediaPlayer.getVideoHeight();
                    Log.d("BOOKTAB", "video w: " + w);
                    Log.d("BOOKTAB", "video h: " + h);
                    mediaPlayer.release();
                } catch (IOException e) {
                    Log.d("BOOKTAB", e.getMessage());
                }
            }

            int wr = (int) (w * mScaleFactor);
            int hr = (int) (h * mScaleFactor);

            // A width of 0 means the parent is not measured yet, so no clamping is done then.
            if (mRelativeLayout.getWidth() > 0 && wr > mRelativeLayout.getWidth()) {
                //ridimensionare
                hr = ((hr * mRelativeLayout.getWidth()) / wr);
                wr = mRelativeLayout.getWidth();
                Log.d("BOOKTAB", "wr > mRelativeLayout.getWidth() " + " hr: " + hr + " wr: " + wr);
            }

            RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(wr, hr);
            prms.leftMargin = xr;
            prms.topMargin = yr;
            if (isCentered) {
                prms.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // A centered video at y 0 gets a scaled 20 px top gap instead of touching the top
                // edge.
                if (yr == 0) {
                    prms.topMargin = (int) (mScaleFactor * 20);
                }
            }
            Log.d("BOOKTAB", "DIMENSIONI PARENT LARGHEZZA: " + mRelativeLayout.getWidth() + " ALTEZZA: " + mRelativeLayout.getHeight() + " altezza rel wr:" + wr);
            Log.d("BOOKTAB", "LARGHEZZA VIDEO: " + w);
            Log.d("BOOKTAB", "ALTEZZA VIDEO: " + h);
            Log.d("BOOKTAB", "X VIDEO: " + x);
            Log.d("BOOKTAB", "Y VIDEO: " + y);
            Log.d("BOOKTAB", "VIDEO CENTRATO: " + isCentered);

            // A video with no uri is treated as an embed snippet. It is shown in a WebView only
            // when online, and otherwise as clickable alt text.
            if (video.getUri() != null) {
                RelativeLayout videoHolder = new RelativeLayout(mContext);
                videoHolder.setBackgroundColor(Color.GRAY);
                // Each video's holder gets its own id, 55700 plus its index, so the fragment for
                // that index can be found again. When a fragment already sits in that container,
                // it is swapped for a new one rather than reused.
                int id = 55700 + nImageText;
                videoHolder.setId(id);
                mRelativeLayout.addView(videoHolder, prms);/* Add Child in Parent's Layout */
                FragmentManager fragmentManager = this.getFragmentManager();
                VideoPlayerFragment videoPlayerFragment = (VideoPlayerFragment) fragmentManager.findFragmentById(id);

                Bundle bundle = new Bundle();
                bundle.putString("volumeId", mVolumeId);
                // The small or large choice uses the unscaled width, so it does not depend on the
                // screen scale.
                bundle.putString("size", (w < 400 ? "small" : "large"));
                bundle.putString("videoUrl", video.getUri());

                if (videoPlayerFragment == null) {
                    Log.d("BOOKTAB", "videoPlayerFragment == null , creo: ID: videoplayer" + video.getBtbid());
                    videoPlayerFragment = new VideoPlayerFragment();
                    videoPlayerFragment.setArguments(bundle);
                    videoPlayerFragment.setVideo(video);
                    fragmentManager.beginTransaction()
                            .add(id, videoPlayerFragment, "videoplayer" + video.getBtbid())
                            .commit();
                } else {
                    VideoPlayerFragment newVideoPlayerFragment = new VideoPlayerFragment();
                    newVideoPlayerFragment.setArguments(bundle);
                    newVideoPlayerFragment.setVideo(video);
                    fragmentManager.beginTransaction()
                            .remove(videoPlayerFragment)
                            .add(id, newVideoPlayerFragment, "videoplayer" + video.getBtbid())
                            .commit();
                }
            } else {
                if (mApplication.getInternetHelper().checkConnectivity()) {
                    Log.d("BOOKTAB", "ANDROID VERSION " + android.os.Build.VERSION.RELEASE + "");
                    // Below API 19 a tappable bar that opens the URL externally is placed above a
                    // shrunk WebView. The bar takes topLayout pixels of the video's height.
                    if (android.os.Build.VERSION.SDK_INT < 19) {
                        prms.topMargin = 0;
                        int topLayout = (int) (mScaleFactor * 30);

                        int heightW = hr - topLayout;
                        // Keeps the aspect ratio after giving up height to the bar. For example,
                        // hr 300, topLayout 30 and wr 400 give heightW 270 and widthW 360.
                        int widthW = (heightW * wr) / hr;
                        prms = new RelativeLayout.LayoutParams(widthW, heightW);
                        prms.leftMargin = xr;
                        prms.topMargin = 0;
                        prms.addRule(RelativeLayout.BELOW, R.id.tv_link_workaround_bug_video);


                        TextView tvLink = new TextView(this);
                        tvLink.setId(R.id.tv_link_workaround_bug_video);
                        tvLink.setText("Se non visualizzi correttamente il video clicca qu\u00ec");
                        tvLink.setBackgroundColor(Color.BLUE);
                        tvLink.setTextColor(Color.WHITE);
                        tvLink.setGravity(Gravity.CENTER);
                        RelativeLayout.LayoutParams prmsLink = new RelativeLayout.LayoutParams(widthW, topLayout);
                        prmsLink.topMargin = yr;
                        prmsLink.leftMargin = xr;
                        String embed = video.getEmbed();
                        int start = embed.indexOf("src");
                        final String url = embed.substring(start + 5, embed.indexOf("\"", start + 6));
                        Log.d("BOOKTAB", "url video " + url);
                        tvLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                        });

                        mRelativeLayout.addView(tvLink, prmsLink);
                    }

                    mEmbedVideoWebView = new WebView(mContext);

                    mEmbedVideoWebView.setWebChromeClient(new WebChromeClient());
                    mEmbedVideoWebView.setBackgroundColor(Color.BLUE);
                    WebSettings webSettings = mEmbedVideoWebView.getSettings();
                    webSettings.setJavaScriptEnabled(true);

                    // The viewport uses the inverse scale so the embed markup, written in page
                    // units, fits the view that was already scaled by mScaleFactor.
                    float scale = 1f / mScaleFactor;

                    String data = "<html><head><meta name=\"viewport\" content=\"initial-scale=" + scale + "\" /></head>" +
                            "<body style=\"margin: 0; padding: 0;\">" + video.getEmbed() +
                            "</body></html>";
                    Log.d("BOOKTAB", data);
                    mEmbedVideoWebView.loadData(data, "text/html", "UTF-8");

                    mRelativeLayout.addView(mEmbedVideoWebView, prms);/* Add Child in Parent's Layout */
                } else {
                    Log.w("BOOKTAB", "EmbedVideo ma OFFLINE");
                    TextView textView = new TextView(mContext);
                    textView.setBackgroundColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(video.getAlt());
                    final String altlink = video.getAltlink();
                    if (altlink != null && !"".equals(altlink)) {
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = BrowserActivity.getActionHandler(mContext, altlink);
                                startActivity(intent);
                            }
                        });
                    }
                    mRelativeLayout.addView(textView, prms);
                }

            }
        }
    }

    private void addAudioButton(Audio audio, int nPlayerPlugin, String repeat, String autoplay, String loop) {
        int x = audio.getX();
        int y = audio.getY();

        int xr = (int) (x * mScaleFactor);
        int yr = (int) (y * mScaleFactor);

        // Audio buttons have a fixed 36 x 36 size in page units, scaled like the other elements.
        int wr = (int) (36 * mScaleFactor);
        int hr = (int) (36 * mScaleFactor);


        RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(wr, hr);
        prms.leftMargin = xr;
        prms.topMargin = yr;

        ImageButton mButton = new ImageButton(this);
        mButton.setBackgroundColor(Color.TRANSPARENT);
        // The Audio travels as the view tag so the shared click listener knows which track to
        // play.
        mButton.setTag(audio);
        Bitmap bPlay = BitmapFactory.decodeResource(getResources(), R.drawable.player_play);
        Bitmap bPlayScaled = ImageUtil.resizeBitmap(bPlay, wr, hr);
        mButton.setBackgroundColor(Color.TRANSPARENT);
        mButton.setImageBitmap(bPlayScaled);
        mRelativeLayout.addView(mButton, prms);/* Add Child in Parent's Layout */
        mButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Audio audioToPlay = (Audio) v.getTag();
                String pathRed = getLinkPath(audioToPlay.getUri());
                File audioFileRef = new File(pathRed);

                if (!audioFileRef.exists()) {
                    VolumeManager volumeManager = new VolumeManager(mContext);
                    Resource resource = ManifestManager.getResourceByFile(mUnit.getBtbidReal() + "/" + audioToPlay.getUri(), volumeManager, mVolume, mUnitId);
                    if (resource != null) {
                        mResourceMissingHandler.manageResource(resource, false, null);
                    } else {
                        Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    findViewById(R.id.bar_audioplayer).setVisibility(android.view.View.VISIBLE);
                    // With restartAlways set, tapping always restarts from the beginning.
                    // Otherwise tapping the track already loaded does nothing.
                    if (restartAlways) {
                        startPlay(audioToPlay);
                    } else {
                        if (mCurrentAudio == null || !audioToPlay.getUri().equals(mCurrentAudio.getUri())) {
                            startPlay(audioToPlay);
                        }
                    }
                }

            }
        });
    }

    /**
     * Only one MediaPlayer exists at a time. Any previous one is stopped and released before a new
     * one is made.
     */
    private void startPlay(Audio audioToPlay) {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        String pathRed = getLinkPath(audioToPlay.getUri());
        File audioToPlayFile = new File(pathRed);

        // On a missing file or a null create, closeMediaPlayer hides the bar and clears the
        // current audio, so the state stays consistent.
        if (!audioToPlayFile.exists()) {
            closeMediaPlayer();
            Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
            return;
        }

        Uri myUri = Uri.fromFile(audioToPlayFile);
        mMediaPlayer = MediaPlayer.create(mContext, myUri);
        // create() returns null when the file cannot be played
        if (mMediaPlayer == null) {
            closeMediaPlayer();
            Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
            return;
        }
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ImageButton imagePlay = (ImageButton) findViewById(R.id.ap_btn_play);
                imagePlay.setImageResource(R.drawable.ic_av_play);
            }
        });
        int endTime = mMediaPlayer.getDuration();

        SeekBar mSeekBar = (SeekBar) findViewById(R.id.ap_player_seek_bar);

        // The seek bar range is in milliseconds, matching getCurrentPosition, so progress can be
        // set directly.
        mSeekBar.setMax(endTime);
        mSeekBar.setEnabled(true);
        mSeekBar.setOnSeekBarChangeListener(seekBarListener);

        TextView tvFirst = (TextView) findViewById(R.id.ap_tv_current_time);
        tvFirst.setText(R.string.tv_zerozero);

        TextView tvLast = (TextView) findViewById(R.id.ap_tv_lenght);
        tvLast.setText(DateUtils.milliToTime(endTime));
        // mCurrentAudio must be set before playback starts, because the restartAlways check
        // compares against it.
        mCurrentAudio = audioToPlay;
        // The new player is not playing yet, so this toggle starts it, switches the icon to pause
        // and launches the seek bar updater.
        onPlayPauseAudioPlayerBar(findViewById(R.id.ap_btn_play));

        new AudioPlayEvent(
                mApplication.getSessionId(),
                mApplication.getInternetHelper().checkConnectivity(),
                mVolumeId,
                audioToPlay.getBtbid());
    }

    /**
     * The finally block runs even if stop or release throws, so the bar is always hidden and both
     * fields are always cleared.
     */
    private void closeMediaPlayer() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch (Exception e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            findViewById(R.id.bar_audioplayer).setVisibility(android.view.View.GONE);
            mMediaPlayer = null;
            mCurrentAudio = null;
        }
    }

    /**
     * The current time label always updates, but the seek bar is left alone while the user drags
     * it, so it does not jump under their finger.
     */
    private void setCurrentState() {
        try {
            if (mMediaPlayer == null) {
                return;
            }
            int mCurrentPosition = mMediaPlayer.getCurrentPosition();
            TextView tvTime = (TextView) findViewById(R.id.ap_tv_current_time);
            tvTime.setText(DateUtils.milliToTime(mCurrentPosition));
            if (!mUserSeeking) {
                SeekBar mSeekBar = (SeekBar) findViewById(R.id.ap_player_seek_bar);
                mSeekBar.setProgress(mCurrentPosition);
            }
        } catch (IllegalStateException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }
    }

    /**
     * A background loop asks for a UI refresh about every 300 ms while audio plays. The refresh
     * itself goes through the handler because views must only be touched on the main thread.
     */
    private void startThreadPlayer() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                mUpdateSeekBar = true;
                try {
                    // The loop ends when playback pauses or completes, when the player is cleared,
                    // or when mUpdateSeekBar is reset. Resuming starts a new loop.
                    while (mUpdateSeekBar && mMediaPlayer != null && mMediaPlayer.isPlaying()) {

                        mDelayedRenderer.sendGetCurrentState();
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            Log.e("BOOKTAB", "sleep failure");
                        }
                    }
                    Log.d("BOOKTAB", "startThreadPlayer esco");
                } catch (IllegalStateException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                } finally {
                    // The flag is cleared on every exit, including an exception from isPlaying on
                    // a released player.
                    mUpdateSeekBar = false;
                }
            }
        }).start();


    }

    public void onCloseAudioPlayerBar(View v) {
        closeMediaPlayer();
    }

    /**
     * Toggles based on the player's real state, not the icon, and only starts the updater when
     * resuming.
     */
    public void onPlayPauseAudioPlayerBar(View v) {
        if (mMediaPlayer == null) {
            return;
        }
        ImageButton button = (ImageButton) v;
        if (mMediaPlayer.isPlaying()) {
            button.setImageResource(R.drawable.ic_av_play);
            mMediaPlayer.pause();
        } else {
            button.setImageResource(R.drawable.ic_av_pause);
            mMediaPlayer.start();
            startThreadPlayer();
        }
    }

    /**
     * Stop means pause and rewind to 0, keeping the player loaded. The display is then refreshed
     * once, because the updater loop has ended.
     */
    public void onStopAudioPlayerBar(View v) {
        if (mMediaPlayer == null) {
            return;
        }
        // The icon only needs changing when the player was playing. When paused, it already shows
        // play.
        if (mMediaPlayer.isPlaying()) {
            ImageButton buttonPlay = (ImageButton) findViewById(R.id.ap_btn_play);
            buttonPlay.setImageResource(R.drawable.ic_av_play);
        }
        mMediaPlayer.pause();
        mMediaPlayer.seekTo(0);
        setCurrentState();
    }

    /**
     * Text areas come from the manager, filtered by volume, unit, page and virtual class. An empty
     * mVirtualClassId is passed as is.
     */
    private void addTextAreas() {
        final String page = getBtbid();
        for (TextArea textArea : mTextAreaManager.getTextAreas(mVolumeId, mUnitBtbid, page, mVirtualClassId)) {
            addTextArea(textArea);
        }

    }

    /**
     * Each text area is a panel plus a small icon at the same origin. Minimizing hides the panel
     * and shows the icon, and tapping the icon does the reverse, so exactly one of the two is
     * visible.
     */
    private void addTextArea(final TextArea textarea) {

        Log.d("BOOKTAB", "[TEXTAREA] aggiungo textarea: " + textarea.toString());
        Log.d("BOOKTAB", "[TEXTAREA] mScaleFactor: " + mScaleFactor);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        final View textareav = inflater.inflate(R.layout.text_area_inflating, null, false);


        int x = textarea.getX();
        int y = textarea.getY();
        float w = textarea.getW();
        float h = textarea.getH();

        Log.w("BOOKTAB", "[TEXTAREA] x: " + x + " textarea.getW(): " + textarea.getW() + " mImageSizeX " + mImageSizeX);
        Log.w("BOOKTAB", "[TEXTAREA] y: " + y + " textarea.getY(): " + textarea.getY() + " mImageSizeX ");

        // The icon has a fixed 40 x 40 size in page units, scaled like the other elements.
        float wIcon = (float) 40 * (float) mScaleFactor;
        float hIcon = (float) 40 * (float) mScaleFactor;

        float wr = w * mScaleFactor;
        float hr = h * mScaleFactor;
        RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams((int) wr, (int) hr);
        prms.topMargin = (int) (y * mScaleFactor);
        prms.leftMargin = (int) (x * mScaleFactor);
        Log.d("BOOKTAB", "[TEXTAREA] x scalato e castato: " + prms.leftMargin);
        Log.d("BOOKTAB", "[TEXTAREA] y scalato e castato: " + prms.topMargin);
        Log.d("BOOKTAB", "[TEXTAREA] wr scalato : " + wr);
        Log.d("BOOKTAB", "[TEXTAREA] hr scalato : " + hr);

        RelativeLayout.LayoutParams prmsIcon = new RelativeLayout.LayoutParams((int) wIcon, (int) hIcon);
        prmsIcon.topMargin = (int) (y * mScaleFactor);
        prmsIcon.leftMargin = (int) (x * mScaleFactor);
        final ImageView iv = new ImageView(mContext);
        Bitmap bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.qz2_on_textarea);
        Bitmap bIconScaled = ImageUtil.resizeBitmap(bIcon, wIcon, hIcon);
        iv.setImageBitmap(bIconScaled);
        // The icon starts hidden. It is only shown by minimizing, or below when the text area is
        // stored as minimized.
        iv.setVisibility(View.GONE);
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textareav.setVisibility(View.VISIBLE);
                iv.setVisibility(View.GONE);
            }
        });

        View btMinimize = textareav.findViewById(R.id.bt_minimize);
        btMinimize.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textareav.setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
            }
        });


        TextView tv = (TextView) textareav.findViewById(R.id.tv_textarea);

        tv.setText(Html.fromHtml(textarea.getContent(), null, null));


        ScrollView scroll = (ScrollView) textareav.findViewById(R.id.sv_textarea);
        scroll.setOnTouchListener(mStopScrollViewTouchListener);

        // These go on the external layout, not the page layout. The panel is added before the
        // icon, so the icon draws on top where they overlap.
        mRelativeLayoutExternal.addView(textareav, prms);/* Add Child in Parent's Layout */
        mRelativeLayoutExternal.addView(iv, prmsIcon);/* Add Child in Parent's Layout */

        // Applies the stored minimized state after both views are attached.
        if (textarea.isMinimized()) {
            textareav.setVisibility(View.GONE);
            iv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Touches inside a text area's scroll view tell the outer scroll view not to intercept. This
     * lets the inner text scroll.
     */
    private View.OnTouchListener mStopScrollViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("BOOKTAB", "CHILD TOUCH");
            mScrollView.requestDisallowInterceptTouchEvent(true);
            // Returning false lets the inner ScrollView still handle the event itself.
            return false;
        }
    };

}
