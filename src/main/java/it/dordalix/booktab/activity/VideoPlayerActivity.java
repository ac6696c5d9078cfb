/*
 * Plays one video full screen with play, pause, stop, seek and exit controls, and can show timed
 * captions loaded from an XML file. onCreate reads the launch extras and wires the views, and
 * onPrepared then seeks to the requested position and may start playback. While playing, a
 * background thread posts a message to VideoHandler every 50 or 200 ms, and the handler runs
 * setCurrentState on the main thread to refresh the clock, the seek bar, the caption and the
 * optional stop point. Analytics events are queued when the screen opens and on the first play.
 * When launched for a result, the exit button returns the position, play state and caption toggle.
 */
package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.VideoPlayEvent;
import it.dordalix.booktab.analytic.events.userinteraface.VideoViewEvent;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VideoPlayerActivity extends AppCompatActivity
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnTouchListener {

    /**
     * Extras read in onCreate; the two getActionHandler factories below fill them.
     */
    public static final String EXTRA_URI = "videoUri";
    public static final String EXTRA_STARTAT = "videoStartAt";
    public static final String EXTRA_STOPAT = "videoStopAt";
    public static final String EXTRA_PLAYING_POS = "videoPlayingPos";
    public static final String EXTRA_PLAYING_STATE = "videoPlayingState";
    public static final String EXTRA_WANT_RESULT = "videoWantResult";
    public static final String EXTRA_SUBTITILE = "videoSubtitle";
    public static final String EXTRA_SUBTITILE_SIZE = "videoSubtitleSize";
    public static final String EXTRA_SUBTITILE_SHOWN = "videoSubtitleShown";
    public static final String EXTRA_VOLUME_ID = "volumeId";
    public static final String EXTRA_BTBID = "videoBtbid";

    public static final String VIDEO_STATE = "videoState";

    private String mVolumeId;
    private String mVideoBtbid;

    private String mVideoUri;
    private VideoView mVV;

    private ImageButton mStopButton;
    private ImageButton mPlayPauseButton;
    private ToggleButton mSubtitleState;

    private static SeekBar mSeekBar;
    private TextView mTextViewCurrentTime;
    private TextView mTextViewSub;
    private String mSubtitleUri;
    private VideoHandler mHandler = new VideoHandler(this);
    private boolean mUserSeeking = false;
    private boolean mUpdateSeekBar = false;
    /**
     * Identifies the one poll thread allowed to keep running; it is volatile because poll threads
     * read it while the main thread replaces it.
     */
    private volatile Thread mSeekBarThread;
    private boolean mPlayingBeforeSeek = false;
    /**
     * Position in ms that onStopTrackingTouch seeks to, taken from the user's drag or from the
     * last poll.
     */
    private int mCurrentPosition = 0;
    private boolean mHasSubtitles = false;
    private boolean mSubShown = false;
    private int mSubtitleSize;
    /**
     * Position in ms that onPrepared seeks to: EXTRA_PLAYING_POS if present, otherwise
     * EXTRA_STARTAT.
     */
    private int mPlayingPos = 0;
    /**
     * Playback pauses once the position reaches this value; 0 means no stop point.
     */
    private int mStopPlayingPos = 0;
    private boolean mWantResult = false;
    /**
     * Cues keyed by start time; SparseArray keeps keys in ascending order, which the lookup in
     * setSubtitle relies on.
     */
    private SparseArray<Subtitle> mSubtitles;
    private Subtitle mCurrentSubtitle;
    private boolean mPlayingState;
    private boolean mFullscreen = false;

    /**
     * Keeps onError from stacking a second dialog when several errors are reported.
     */
    private boolean mErrorShown = false;

    /* Analytics related */
    private BooktabApplication mApplication;
    /**
     * Makes VideoPlayEvent fire only on the first play of this activity instance.
     */
    private boolean mAnalyticsAlreadyRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BOOKTAB", "VideoPlayer.onCreate");

        setContentView(R.layout.videoplayer);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mVideoUri = extras.getString(EXTRA_URI);
            // Bundle.getInt returns 0 for a missing key, so with no start extra playback begins at
            // the beginning.
            mPlayingPos = extras.getInt(EXTRA_STARTAT);
            if (extras.containsKey(EXTRA_PLAYING_POS)) {
                mPlayingPos = extras.getInt(EXTRA_PLAYING_POS);
            }

            if (extras.containsKey(EXTRA_PLAYING_STATE)) {
                mPlayingState = extras.getBoolean(EXTRA_PLAYING_STATE);
            }

            if (extras.containsKey(EXTRA_STOPAT)) {
                mStopPlayingPos = extras.getInt(EXTRA_STOPAT);
            }

            if (extras.containsKey(EXTRA_WANT_RESULT)) {
                mWantResult = extras.getBoolean(EXTRA_WANT_RESULT);
            }

            if (extras.containsKey(EXTRA_SUBTITILE_SHOWN)) {
                mSubShown = extras.getBoolean(EXTRA_SUBTITILE_SHOWN);
            }

            if (extras.containsKey(EXTRA_SUBTITILE)) {
                mSubtitleUri = extras.getString(EXTRA_SUBTITILE);
                // A missing size extra reads as 0, and a size of 0 or less leaves the layout's
                // text size unchanged.
                mSubtitleSize = extras.getInt(EXTRA_SUBTITILE_SIZE);
            }
            mVolumeId = extras.getString(EXTRA_VOLUME_ID);
            mVideoBtbid = extras.getString(EXTRA_BTBID);
        }

        mVV = (VideoView) findViewById(R.id.myvideoview);
        mVV.setOnTouchListener(this);
        mVV.setOnCompletionListener(this);
        mVV.setOnPreparedListener(this);
        mVV.setOnErrorListener(this);

        if (mVideoUri.equals("")) {
            Toast.makeText(this, "Video vuoto", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Log.d("BOOKTAB", "VideoUri: " + mVideoUri);
        Uri videoUri = Uri.parse(mVideoUri);
        mSubtitleState = (ToggleButton) findViewById(R.id.btn_sub);

        // The subtitle bar is shown and mTextViewSub is assigned only when the file parses; the
        // later caption code checks mHasSubtitles before it touches them.
        if (mSubtitleUri != null && !"".equals(mSubtitleUri)) {
            if (prepareSubtitle()) {
                findViewById(R.id.subtitlebar).setVisibility(View.VISIBLE);
                mTextViewSub = ((TextView) findViewById(R.id.tv_subtitle));

                if (mSubtitleSize > 0) {
                    mTextViewSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, mSubtitleSize);
                }
            }
        }
        mVV.setVideoURI(videoUri);
        mPlayPauseButton = ((ImageButton) findViewById(R.id.btn_play));
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mVV.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });
        mStopButton = ((ImageButton) findViewById(R.id.btn_stop));
        mStopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stop();
            }
        });
        ImageButton exitButton = ((ImageButton) findViewById(R.id.btn_exit_from_fullscreen));
        exitButton.setVisibility(View.VISIBLE);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("btn_exit");
                final boolean playing = mVV.isPlaying();
                mVV.pause();
                // The video is paused before the position is read, so the value returned matches
                // the frame the user last saw.
                final int position = mVV.getCurrentPosition();

                // The result bundle is built only when the caller used getActionHandlerForReturn;
                // otherwise the activity just closes.
                if (mWantResult) {
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putBoolean("VIDEOPLAYING", playing);
                    b.putBoolean("VIDEOSUBTITLE", mSubtitleState.isChecked());
                    b.putInt("VIDEOPOSITION", position);
                    intent.putExtra(VIDEO_STATE, b);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        mTextViewCurrentTime = (TextView) findViewById(R.id.tv_current_time);
        mSeekBar = (SeekBar) findViewById(R.id.PlayerSeekBar);
        mSeekBar.setOnSeekBarChangeListener(seekBarListener);

        mApplication = (BooktabApplication) getApplication();
        // Queued on every creation, before playback starts, to record that the video screen was
        // opened.
        VideoViewEvent videoViewEvent = new VideoViewEvent(
                mApplication.getSessionId(),
                mApplication.getInternetHelper().checkConnectivity(),
                mVolumeId,
                mVideoBtbid);

        EventListener.getInstance(this).queue(videoViewEvent);
    }

    /**
     * Toggles the top and bottom control bars, so each call flips between full screen and controls
     * shown.
     */
    private void setFullScreen() {
        if (mFullscreen) {
            findViewById(R.id.topbar).setVisibility(View.VISIBLE);
            findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
            mFullscreen = false;
        } else {
            findViewById(R.id.topbar).setVisibility(View.GONE);
            findViewById(R.id.bottombar).setVisibility(View.GONE);
            mFullscreen = true;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only the first touch of a gesture toggles full screen; returning true claims the
        // gesture, so the later move and up events also come here and are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setFullScreen();
                return true;
        }

        return false;
    }

    /**
     * Parses the caption file into mSubtitles and returns true only when every title element was
     * read. A missing start or end attribute, an element with no text, or bad XML throws, is
     * logged, and leaves mHasSubtitles false, so captions stay off.
     */
    private boolean prepareSubtitle() {

        mSubtitleState.setVisibility(View.VISIBLE);
        if (mSubShown) {
            // performClick flips the toggle, turning captions on when the caller asked for them to
            // start shown.
            mSubtitleState.performClick();
        }

        mSubtitles = new SparseArray<Subtitle>();
        Log.d("BOOKTAB", "Subtitle file: " + mSubtitleUri);
        File fXmlFile = new File(mSubtitleUri);
        // An empty or absent file skips parsing, and the method returns false.
        if (fXmlFile.length() > 0 && fXmlFile.exists()) {
            DocumentBuilderFactory dbFactory;
            DocumentBuilder dBuilder;

            try {
                dbFactory = DocumentBuilderFactory.newInstance();
                dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(fXmlFile);
                doc.getDocumentElement().normalize();
                NodeList nList = doc.getDocumentElement().getElementsByTagName("title");

                for (int index = 0; index < nList.getLength(); index++) {
                    Node nNode = nList.item(index);
                    NamedNodeMap attrs = nNode.getAttributes();

                    final String start = attrs.getNamedItem("start").getNodeValue();
                    final String end = attrs.getNamedItem("end").getNodeValue();
                    Subtitle subtitle = new Subtitle();
                    subtitle.text = nNode.getFirstChild().getNodeValue();
                    subtitle.start = DateUtils.millsFromString(start);
                    subtitle.end = DateUtils.millsFromString(end);
                    // Two cues with the same start time share a key, so the later one replaces the
                    // earlier one.
                    mSubtitles.put(subtitle.start, subtitle);
                }
                mHasSubtitles = true;
                return true;

            } catch (Exception e) {
                Log.e("BOOKTAB", "Fallito load sottotitoli", e);
            }
        }
        return false;
    }

    /**
     * Builds a plain launch intent. It sets no playing state, so onPrepared only seeks to the
     * start time and waits for the user to press play.
     */
    public static Intent getActionHandler(Context context, String volumeId, String btbId, String uri, int timeStart, int timeStop, String subtitle) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);

        intent.putExtra(EXTRA_VOLUME_ID, volumeId);
        intent.putExtra(EXTRA_BTBID, btbId);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_STARTAT, timeStart);
        intent.putExtra(EXTRA_STOPAT, timeStop);
        intent.putExtra(EXTRA_SUBTITILE, subtitle);

        return intent;
    }

    /**
     * Builds an intent that restores an earlier session: position, play state and caption toggle.
     * It also asks for a result, so the exit button reports the state back to the caller.
     */
    public static Intent getActionHandlerForReturn(Context context, String volumeId, String btbId, String uri, int timeStart, int timeStop, String subtitle,
                                                   int lastPlayingPos, boolean lastPlayingStatus, boolean lastPlayingSubtitle) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_VOLUME_ID, volumeId);
        intent.putExtra(EXTRA_BTBID, btbId);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_STARTAT, timeStart);
        intent.putExtra(EXTRA_STOPAT, timeStop);
        intent.putExtra(EXTRA_SUBTITILE, subtitle);

        intent.putExtra(EXTRA_PLAYING_STATE, lastPlayingStatus);
        intent.putExtra(EXTRA_PLAYING_POS, lastPlayingPos);
        intent.putExtra(EXTRA_SUBTITILE_SHOWN, lastPlayingSubtitle);
        intent.putExtra(EXTRA_WANT_RESULT, true);

        return intent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayPauseButton.setImageResource(R.drawable.ic_av_play);
        // Rewinds to 0 so the next play starts from the beginning, and leaves full screen so the
        // controls are visible again.
        mVV.seekTo(0);

        if (mFullscreen) {
            setFullScreen();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int duration = mVV.getDuration();
        ((TextView) findViewById(R.id.tv_lenght)).setText(DateUtils.milliToTime(duration));
        mSeekBar.setMax(duration);
        mSeekBar.setEnabled(true);

        Log.d("BOOKTAB", "onPrepared: [pos] " + mPlayingPos);

        mVV.seekTo(mPlayingPos);
        // Refreshes the clock, bar and caption at the restored position before any playback
        // starts.
        setCurrentState();
        // Starts automatically only when EXTRA_PLAYING_STATE was true, which only
        // getActionHandlerForReturn sets.
        if (mPlayingState) {
            play();
        }
    }

    private void play() {
        if (!mAnalyticsAlreadyRegistered) {
            VideoPlayEvent videoPlayEvent = new VideoPlayEvent(
                    mApplication.getSessionId(),
                    mApplication.getInternetHelper().checkConnectivity(),
                    mVolumeId,
                    mVideoBtbid);

            EventListener.getInstance(this).queue(videoPlayEvent);
            mAnalyticsAlreadyRegistered = true;
        }

        mPlayPauseButton.setImageResource(R.drawable.ic_av_pause);
        mVV.start();
        // Starts a new poll thread; any older poll thread sees that it is no longer mSeekBarThread
        // and stops.
        startSeekBar();
    }

    private void pause() {
        // No explicit call stops the poll thread; its loop ends on its own once isPlaying turns
        // false.
        mVV.pause();
        mPlayPauseButton.setImageResource(R.drawable.ic_av_play);

        Log.d("BOOKTAB", "pause: [pos] " + mVV.getCurrentPosition());

    }

    /**
     * Pauses and rewinds instead of releasing the player, so play can start again from 0 without
     * preparing the media again.
     */
    private void stop() {
        if (mVV.isPlaying()) {
            mVV.pause();
        }
        mVV.seekTo(0);
        setCurrentState();
        mPlayPauseButton.setImageResource(R.drawable.ic_av_play);

    }

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags move mCurrentPosition here; progress set by setCurrentState is
            // ignored.
            if (fromUser) {
                mCurrentPosition = progress;
                mTextViewCurrentTime.setText(DateUtils.milliToTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mVV.isPlaying()) {
                // Clearing the flag and pausing both end the poll loop, so it cannot move the bar
                // while the user is dragging.
                mUpdateSeekBar = false;
                mPlayingBeforeSeek = true;
                mVV.pause();
            }
            mUserSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mUserSeeking = false;
            // If the user touched the bar without dragging, mCurrentPosition still holds the last
            // polled position, so the seek leaves playback where it was.
            mVV.seekTo(mCurrentPosition);
            if (mHasSubtitles) {
                // The caption is refreshed right away, because no poll runs while paused.
                setSubtitle();
            }
            // Playback resumes only if it was playing when the drag began; a video that was paused
            // stays paused at the new position.
            if (mPlayingBeforeSeek) {
                mVV.start();
                mPlayingBeforeSeek = false;
                startSeekBar();
            }
        }
    };

    private void startSeekBar() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop runs only while this thread is still the current poller, updates
                    // are wanted and the video plays. It posts to mHandler instead of touching
                    // views here, since views may only be changed on the main thread.
                    while (mSeekBarThread == Thread.currentThread() && mUpdateSeekBar && mVV.isPlaying()) {
                        mHandler.sendGetCurrentState();

                        try {
                            // Captions need the shorter 50 ms step so cue changes land close to
                            // their times; without captions, 200 ms is enough for the clock and
                            // bar.
                            Thread.sleep(mHasSubtitles ? 50 : 200);
                        } catch (InterruptedException e) {
                            Log.e("BOOKTAB", "sleep failure");
                        }
                    }
                } catch (IllegalStateException ex) {
                    Log.e("BOOKTAB", ex.getMessage(), ex);
                } finally {
                    // An older thread that exits after being replaced must not clear the flag that
                    // the newer thread depends on.
                    if (mSeekBarThread == Thread.currentThread()) {
                        mUpdateSeekBar = false;
                    }
                }
            }
        });
        // The flag and the thread field are set before start() so the new thread's first loop
        // check passes.
        mUpdateSeekBar = true;
        mSeekBarThread = thread;
        thread.start();
    }

    private void setCurrentState() {
        try {
            final int currentPosition = mVV.getCurrentPosition();
            mTextViewCurrentTime.setText(DateUtils.milliToTime(currentPosition));
            // While the user drags, the bar keeps the thumb position and only the clock text
            // follows playback.
            if (!mUserSeeking) {
                mSeekBar.setProgress(currentPosition);
            }
            setSubtitle();

            mCurrentPosition = currentPosition;

            // For example, with a stop point of 30000, the first poll at or past 30000 ms pauses
            // playback. Resetting the value to 0 makes the stop fire once, so pressing play again
            // continues past it.
            if (mStopPlayingPos > 0 && currentPosition >= mStopPlayingPos) {
                pause();
                mStopPlayingPos = 0;
            }
        } catch (IllegalStateException ex) {
            Log.e("BOOKTAB", ex.getMessage(), ex);
        }
    }

    /**
     * Shows the cue whose start is before the current position and whose end is after it. For
     * example, with cues at 1000–3000 and 5000–7000, position 2000 picks the first cue and shows
     * it. Position 4000 also picks the first cue, but its end has passed, so the text is cleared.
     * Position 500 finds no earlier cue and leaves the text as it was.
     */
    private void setSubtitle() {
        if (mHasSubtitles) {
            // Turning the toggle off clears the text once, and mSubShown keeps this from repeating
            // on every poll.
            if (!mSubtitleState.isChecked()) {
                if (mSubShown) {
                    mTextViewSub.setText("");
                    mSubShown = false;
                }
            } else {
                final int currentPosition = mVV.getCurrentPosition();

                Subtitle at = null;
                for (int i = 0; i <= mSubtitles.size(); i++) {
                    // past the last cue a key that no position reaches, so the last cue shows too
                    int key = i < mSubtitles.size() ? mSubtitles.keyAt(i) : Integer.MAX_VALUE;
                    if (key < currentPosition) {
                        at = mSubtitles.get(key);
                    } else {
                        if (at != null) {
                            if (at.end > currentPosition) {
                                // Comparing against mCurrentSubtitle sets the text only when the
                                // cue changes, not on every poll.
                                if (mCurrentSubtitle != at) {
                                    mTextViewSub.setText(at.text);
                                    mCurrentSubtitle = at;
                                    mSubShown = true;
                                }
                            } else {
                                if (mSubShown) {
                                    mTextViewSub.setText("");
                                    mSubShown = false;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a closed activity
     * alive. A message that arrives after the activity is collected is dropped.
     */
    static class VideoHandler extends Handler {
        private static final int MSG_CURRENT_STATE = 1;

        private final WeakReference<VideoPlayerActivity> mTarget;

        public VideoHandler(VideoPlayerActivity target) {
            mTarget = new WeakReference<VideoPlayerActivity>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final VideoPlayerActivity target = mTarget.get();
            if (target == null) {
                return;
            }
            if (msg.what == MSG_CURRENT_STATE) {
                target.setCurrentState();
            }
        }

        void sendGetCurrentState() {
            // Posts to the looper this handler was created on, which is the main thread because
            // the activity builds it as a field.
            sendEmptyMessage(MSG_CURRENT_STATE);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (!mErrorShown) {
            mErrorShown = true;
            new AlertDialog.Builder(this).setCancelable(false)
                    .setTitle("ATTENZIONE")
                    .setMessage("Impossibile riprodurre il video.")
                    .setPositiveButton("Chiudi",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create().show();
        }
        // Returning true marks the error as handled, so the view does not fall back to its own
        // error handling.
        return true;
    }

    /**
     * A single caption cue; start and end are compared directly with VideoView positions in
     * setSubtitle.
     */
    private class Subtitle {
        int start;
        int end;
        String text;

        @Override
        public String toString() {
            return "start: " + start + " | end: " + end + " | text: " + text;
        }
    }
}
