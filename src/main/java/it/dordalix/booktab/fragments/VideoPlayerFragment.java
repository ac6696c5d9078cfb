/*
 * Plays one video inside a host activity that must implement OnVideoPlayerActionListener, with
 * play/pause, a stop button and seek bar in the large layout, a fullscreen hand-off and timed
 * subtitles read from an XML file. Setup runs once in initializeVideo, called from onCreateView or
 * setVideo, whichever finds both the view tree and the Video present; onPrepared then seeks to the
 * start position and plays if a play was requested. While playing, a background thread posts
 * messages to VideoHandler, which runs setCurrentState to refresh the time label, seek bar,
 * subtitle and stop-at check. Playing state, position and subtitle choice go into
 * onSaveInstanceState and come back in onCreateView through resumeCurrentState.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.SheetActivity;
import it.dordalix.booktab.activity.VideoPlayerActivity;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.VideoPlayEvent;
import it.dordalix.booktab.element.Video;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;

import java.io.File;
import java.lang.ref.WeakReference;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The VideoView's prepared, error, completion and touch callbacks all land on this fragment, wired
 * in onCreateView.
 */
public class VideoPlayerFragment extends BooktabBaseFragment implements  MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, View.OnTouchListener{

    /**
     * Set in onAttach; used for dimension resources and for the analytics queue.
     */
    private Context mContext;
    /**
     * The host activity, cast in onAttach; it turns stored paths into playable links and is told
     * which player is currently playing.
     */
    private OnVideoPlayerActionListener videoPlayerActionListener;

    /**
     * Each instance holds its own seek bar; the small layout never assigns it, and null checks
     * guard its use.
     */
    private SeekBar mSeekBar;
    private TextView mTextViewCurrentTime;
    private TextView mTextViewTotalTime;
    private TextView mTextViewSub;
    private VideoView mVV;
    private View mBottomBar;

    private View mContainer;

    /**
     * True while the user drags the thumb; setCurrentState then leaves the progress alone so
     * polling does not pull the thumb away from the finger.
     */
    private boolean mUserSeeking = false;
    /**
     * Loop condition of the polling thread; clearing it ends that thread at its next check.
     */
    private boolean mUpdateSeekBar = false;
    /**
     * Volatile so each worker sees the newest assignment made on the UI thread; only the worker
     * stored here may keep polling.
     */
    private volatile Thread mSeekBarThread;
    /**
     * Remembers that a drag paused playback, so releasing the thumb resumes it.
     */
    private boolean mPlayingBeforeSeek = false;
    /**
     * Drag target in milliseconds, or the last polled position; onStopTrackingTouch seeks here.
     */
    private int mCurrentPosition = 0;

    //sottotitoli
    private boolean mHasSubtitles = false;
    /**
     * Whether subtitle text is on screen; set before loading, it also asks prepareSubtitle to
     * switch the toggle on.
     */
    private boolean mSubShown = false;
    private int mSubtitleBottom;
    private ToggleButton mSubtitleState;
    /**
     * Cues keyed by start time in milliseconds.
     */
    private SparseArray<Subtitle> mSubtitles;
    /**
     * The cue on screen, compared by reference so the text view is only rewritten when the cue
     * changes.
     */
    private Subtitle mCurrentSubtitle;

    //path sottotitoli
    private String mSubtitleUri;

    /**
     * Receives messages from the polling thread and runs setCurrentState on the handler's own
     * looper thread.
     */
    private VideoHandler mHandler = new VideoHandler(this);
    private Video mVideo;

    /**
     * Whether playback should begin once the video is prepared; onPrepared reads it.
     */
    private boolean mPlayingState;
    private ImageButton mPlayPauseButton;

    /**
     * Position in milliseconds that onPrepared seeks to; taken from the video's start point or
     * from resumeCurrentState.
     */
    private int mPlayingPos = 0;
    /**
     * Stop-at position in milliseconds; 0 disables the check, and it is reset to 0 after it fires
     * once.
     */
    private int mStopPlayingPos = 0;

    /**
     * Set in onPrepared; before that getCurrentPosition returns mLastPosition and
     * resumeCurrentState only records its arguments.
     */
    private boolean mVideoPrepared = false;

    private boolean mSmallLayout = false;

    private View mSubtitleBar;

    /**
     * The play event is queued at most once per fragment instance.
     */
    private boolean mAnalyticsAlreadyRegistered = false;
    private String mVolumeId;

    /**
     * Restored from saved state, reported by isSubtitleActive and written back on save.
     */
    private boolean mWasSub = false;
    /**
     * True between play and pause or completion; isPlaying and onSaveInstanceState report it.
     */
    private boolean mWasPlaying;

    /**
     * Restored position, returned by getCurrentPosition until the video is prepared.
     */
    private int mLastPosition = 0;
    /**
     * Keeps initializeVideo to a single run even though two call sites can reach it.
     */
    private boolean mInitialized = false;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreateView.
     */
    private static final String EXTRA_LAST_POS = "extraLastPos";
    private static final String EXTRA_WAS_PLAYING = "extraWasPlaying";
    private static final String EXTRA_SUB_SHOWN = "extraSubShown";
    private static final String EXTRA_SUB_URI = "extraSubUri";
    private static final String EXTRA_VIDEO_URI = "extraVideoUri";


    /**
     * Static with a weak reference so queued messages do not keep a discarded fragment alive; a
     * message for a collected fragment is dropped.
     */
    static class VideoHandler extends Handler {

        private final static int MSG_CURRENT_STATE = 1;

        private final WeakReference<VideoPlayerFragment> mTarget;

        public VideoHandler(VideoPlayerFragment target) {
            mTarget = new WeakReference<VideoPlayerFragment>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerFragment target = mTarget.get();
            if (target == null) return;
            if (msg.what == MSG_CURRENT_STATE) {
                target.setCurrentState();
            }
        }

        /**
         * Called from the polling thread; the message queue moves the work onto the handler's
         * thread, where views may be touched.
         */
        void sendGetCurrentState() {
            sendEmptyMessage(MSG_CURRENT_STATE);
        }
    }

    /**
     * One cue: start and end in milliseconds plus the text shown between them.
     */
    private class Subtitle {
        int start;
        int end;
        String text;

        public Subtitle() {
        }

        public String toString() {
            return "start: " + start + " | end: " + end + " | text: " + text;
        }
    }

    /**
     * Attached only in the large layout, the only one with a seek bar.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are recorded; the setProgress calls made by setCurrentState arrive
            // with fromUser false and are ignored here.
            if (fromUser) {
                mCurrentPosition = progress;
                mTextViewCurrentTime.setText(DateUtils.milliToTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pausing and clearing the flag end the polling thread for the drag, so it cannot move
            // the thumb meanwhile.
            if (mVV.isPlaying()) {
                mUpdateSeekBar = false;
                mPlayingBeforeSeek = true;
                mVV.pause();
            }
            mUserSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mUserSeeking = false;
            // The seek happens once on release, not on each move.
            mVV.seekTo(mCurrentPosition);
            // Refreshes the cue for the new spot at once, since no poller runs while paused.
            if (mHasSubtitles) setSubtitle();
            // The old poller ended when the drag began, so resuming playback needs a new one.
            if (mPlayingBeforeSeek) {
                mVV.start();
                mPlayingBeforeSeek = false;
                startSeekBar();
            }
        }
    };

    /**
     * Schedules mHideRunnable; delayedHide and pause add and remove it.
     */
    Handler mHideHandler = new Handler();
    /**
     * Hides the bottom bar; in the small layout it also lowers the subtitle bar back to
     * subtitle_bottom, undoing the raise made when the container is tapped.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("BOOKTAB", "Show video controller");
            if(mBottomBar != null) {
                mBottomBar.setVisibility(View.GONE);
                if (mSmallLayout)
                    setSubtitlePosition((int) mContext.getResources().getDimension(R.dimen.subtitle_bottom));
            }
        }
    };

    //Autohide delay in millis
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;


    /**
     * The volume id comes from saved state first, else from the arguments; analytics and the
     * fullscreen intent use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BOOKTAB", "onCreate");
        if (savedInstanceState != null) {
            mVolumeId = savedInstanceState.getString("volumeId");
            Log.d("onCreate savedInstance " + mVolumeId);
        } else {
            Bundle args =  getArguments();
            if (args != null) {
                mVolumeId = args.getString("volumeId");
                Log.d("onCreate bundle " + mVolumeId);
            }
        }
    }

    /**
     * Inflates and wires the views only the first time; mContainer is kept, so a later call
     * returns the same view tree with its listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("BOOKTAB", "onCreateView");
            //inflate view
        if (mContainer == null) {
            Log.d("BOOKTAB", "mContainer == null");
            Bundle arguments = getArguments();

            int layout = R.layout.videoplayer_fragment;

            // A "size" argument of "small" picks the compact layout without seek bar or stop
            // button; anything else, or no argument, keeps the large one.
            if (arguments != null && arguments.getString("size", "large").equals("small")) {
                mSmallLayout = true;
                layout = R.layout.videoplayer_fragment_small;
            }

            mContainer = inflater.inflate(layout, container, false);

            mVV = (VideoView) mContainer.findViewById(R.id.myvideoview);

            mVV.setOnPreparedListener(this);
            mVV.setOnCompletionListener(this);
            mVV.setOnTouchListener(this);
            mVV.setOnErrorListener(this);

            mTextViewTotalTime = (TextView) mContainer.findViewById(R.id.tv_lenght);
            mTextViewCurrentTime = (TextView) mContainer.findViewById(R.id.tv_current_time);

            mBottomBar = mContainer.findViewById(R.id.bottombar);

            mSubtitleBar = mContainer.findViewById(R.id.subtitlebar);

            if(!mSmallLayout) {
                Log.d("mSmallLayout " + mSmallLayout);
                mSeekBar = (SeekBar) mContainer.findViewById(R.id.PlayerSeekBar);
                mSeekBar.setOnSeekBarChangeListener(seekBarListener);

                ImageButton mBTNStop = (ImageButton) mContainer.findViewById(R.id.btn_stop);
                mBTNStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stop acts only while playing: performClick goes through pause, then the
                        // video rewinds to 0 and the labels refresh.
                        if (mVV.isPlaying()) {
                            mPlayPauseButton.performClick();
                            mVV.seekTo(0);
                            setCurrentState();
                        }
                    }
                });
            } else {
                Log.d("mSmallLayout " + mSmallLayout);
            }

            mPlayPauseButton = (ImageButton) mContainer.findViewById(R.id.btn_play);
            mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles on the VideoView's real state, not on mWasPlaying.
                    if (mVV.isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                }
            });

            ImageButton mBTNFullScreen = (ImageButton) mContainer.findViewById(R.id.btn_fullscreen);
            mBTNFullScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //handler to start activity for return
                    boolean wasPlaying = false;
                    // The inline player pauses so it does not keep playing behind the fullscreen
                    // activity, which gets the position, stop-at point, subtitle path and toggle
                    // state to continue from here.
                    if (mVV.isPlaying()) {
                        mVV.pause();
                        wasPlaying = true;
                    }
                    Intent newIntent = VideoPlayerActivity.getActionHandlerForReturn(getActivity(), mVolumeId, "", mVideo.getUri(),
                            0, mStopPlayingPos, mSubtitleUri, mVV.getCurrentPosition(), wasPlaying, mSubtitleState.isChecked());
                    getActivity().startActivityForResult(newIntent, SheetActivity.RESULT_VIDEO);
                }
            });

            // A tap shows the bottom bar; in the small layout the subtitle bar moves up to
            // subtitle_bottom_up so it stays above it.
            mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mBottomBar.setVisibility(View.VISIBLE);
                    if (mSmallLayout)
                        setSubtitlePosition((int) mContext.getResources().getDimension(R.dimen.subtitle_bottom_up));
                }
            });
        } else {
            Log.d("BOOKTAB", "mContainer != null");
        }

        // Covers the case where setVideo came before the views existed; otherwise setVideo runs
        // initializeVideo itself.
        if (mVideo != null) {
            if (!mInitialized) {
                initializeVideo();
            }
        } else {
            Log.d("BOOKTAB", "mVideo è nullo in onCreate");
        }

        // initializeVideo has already run above, so subtitles are loaded and resumeCurrentState
        // can set the toggle; before preparation it only stores the position and play flag for
        // onPrepared.
        if (savedInstanceState != null) {
            Log.d("BOOKTAB", "AHAHAHAHAHA savedInstanceState NON NULLO");
            mPlayingState = savedInstanceState.getBoolean(EXTRA_WAS_PLAYING);
            Log.d("BOOKTAB", "mPlayingState " + mPlayingState);
            mWasSub = savedInstanceState.getBoolean(EXTRA_SUB_SHOWN);
            setSubtitleActive(mWasSub);
            mLastPosition = savedInstanceState.getInt(EXTRA_LAST_POS);
            Log.d("BOOKTAB", "mLastPosition " + mLastPosition);
            resumeCurrentState(mLastPosition, mPlayingState, mWasSub);
        }

        return mContainer;
    }

    /**
     * Changes only the bottom margin; the cast requires the subtitle bar to sit in a
     * RelativeLayout.
     */
    private void setSubtitlePosition(int margin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSubtitleBar.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, margin);
        mSubtitleBar.setLayoutParams(params);
    }

    /**
     * The resolved link replaces the Video's own URI, so getUri and saved state return the
     * resolved path. The subtitle path is resolved only when the video names a non-empty one;
     * onPrepared follows once the VideoView has loaded the URI.
     */
    private void initializeVideo() {
        Log.d("BOOKTAB", "onActivityCreated mVideo.getUri(): " + mVideo.getUri());
        String videoURL = videoPlayerActionListener.getLinkPath(mVideo.getUri());
        Log.d("BOOKTAB", "onActivityCreated videoURL: " + videoURL);
        mVideo.setUri(videoURL);
        //ottengo la path dei sottotitoli
        if (mVideo.getSubtitles() != null && !"".equals(mVideo.getSubtitles())) {
            mSubtitleUri = videoPlayerActionListener.getLinkPath(mVideo.getSubtitles());
        }
        //preparo il video
        Uri uri = Uri.parse(mVideo.getUri());
        Log.d("BOOKTAB", "onActivityCreated uri: " + uri);
        mVV.setVideoURI(uri);
        mSubtitleState = (ToggleButton) mContainer.findViewById(R.id.btn_sub);
        // The subtitle bar is shown and the file parsed only when a subtitle path was resolved.
        if (mSubtitleUri != null){
            mContainer.findViewById(R.id.subtitlebar).setVisibility(View.VISIBLE);
            mTextViewSub = (TextView) mContainer.findViewById(R.id.tv_subtitle);
            prepareSubtitle();
        }

        mPlayingPos = mVideo.getStartAt();
        mStopPlayingPos = mVideo.getStopAt();

        mInitialized = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("BOOKTAB", "onPause");
    }

    public VideoPlayerFragment() {
        // Required empty public constructor
    }



    /**
     * The host check reads mActivity rather than the context argument; a host without
     * OnVideoPlayerActionListener fails at attach time with ClassCastException.
     */
    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        mContext = context;
        if (!(mActivity instanceof OnVideoPlayerActionListener)) {
            throw new ClassCastException(mActivity.toString()
                    + " must implemenet OnVideoPlayerActionListener");
        }
        videoPlayerActionListener = (OnVideoPlayerActionListener) mActivity;
    }

    /**
        Called first to attach on versions before API 23.
        @param context Activity context.
    */
    @Override
    public void onAttach(Activity context) {
        // Below M this overload does the check and assignment; on M and later it only calls super
        // and leaves the work to the Context overload.
        super.onAttach(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!(context instanceof OnVideoPlayerActionListener)) {
                throw new ClassCastException(context.toString()
                        + " must implemenet OnVideoPlayerActionListener");
            }
            videoPlayerActionListener = (OnVideoPlayerActionListener) context;
            mContext = context;
        }
    }

    /**
     * Reports the flag kept by play, pause and completion, not the VideoView's own state.
     */
    public boolean isPlaying() {
        Log.d("BOOKTAB", "isPlaying " + mWasPlaying);
        return mWasPlaying;
    }

    public int getCurrentPosition() {
        // Falls back to the restored position while the player is not yet prepared, since the
        // VideoView cannot report one then.
        return (mVV != null && mVideoPrepared) ? mVV.getCurrentPosition() : mLastPosition;
    }

    public boolean isSubtitleActive() {
        return mWasSub;
    }

    /**
     * Imposta la posizione di riproduzione del video
     * @param position posizione espressa come millisecondi da 0 a lunghezza totale del video
     */
    public void setCurrentPosition(int position) {
        // Labels and seek bar catch up only at the next poll or setCurrentState call.
        mVV.seekTo(position);
    }

    /**
     *
     * @param isActive se vero indica che i sottotitoli sono stati mostrati
     */
    public void setSubtitleActive(boolean isActive) {
        mSubShown = isActive;
    }

    public String getUri() {
        if (mVideo == null) {
            return null;
        }
        return mVideo.getUri();
    }

    /**
     * Only sets the flag; it takes effect only if onPrepared has yet to run.
     */
    public void startPlay() {
        mPlayingState = true;
    }

    /**
     * The toggle is flipped through performClick so the button changes state as a user tap would.
     * For example, position 42000 with isPlaying true before preparation stores both, and
     * onPrepared later seeks to 42000 and plays; once prepared, it seeks and plays at once.
     */
    public void resumeCurrentState(int position, boolean isPlaying, boolean activeSubtitle) {
        if (mHasSubtitles) {
            //gestione del sottotitolo
            if (activeSubtitle) {
                if(!mSubtitleState.isChecked()) mSubtitleState.performClick();
            } else {
                if(mSubtitleState.isChecked()) mSubtitleState.performClick();
            }
        }
        mPlayingPos = position;
        mPlayingState = isPlaying;
        if (mVV != null && mVideoPrepared) {
            mVV.seekTo(position);
            setCurrentState();
            if (isPlaying) {
                play();
            }
        }
    }

    /**
     * Initializes straight away only when the views exist; otherwise onCreateView does it.
     */
    public void setVideo(Video video) {
        Log.d("BOOKTAB", "setVideo");
        mVideo = video;
        if (mVV != null) {
            if (!mInitialized) {
               initializeVideo();
            }
        } else {
            Log.d("BOOKTAB", "setVideo ma mVV ancora nullo");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /*-----------------------------------------------------------------------------------------|
     |------------------------------MEDIAPLAYER INTERFACE--------------------------------------|
     |-----------------------------------------------------------------------------------------*/

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Resets the button, clears the host's current player and rewinds to 0; the poller stops
        // on its own because the video is no longer playing.
        mPlayPauseButton.setImageResource(R.drawable.ic_av_play);
        videoPlayerActionListener.setCurrentVideoPlayer(null);
        mWasPlaying = false;
        mVV.seekTo(0);
        setCurrentState();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mVideoPrepared = true;
        // Duration becomes the seek bar maximum, so progress values are milliseconds and need no
        // scaling.
        int duration = mVV.getDuration();
        mTextViewTotalTime.setText(DateUtils.milliToTime(duration));
        mPlayPauseButton.setEnabled(true);
        if (mSeekBar != null) {
            mSeekBar.setMax(duration);
            mSeekBar.setEnabled(true);
        }
        Log.d("BOOKTAB", "onPrepared: [pos] " + mPlayingPos);
        mVV.seekTo(mPlayingPos);
        setCurrentState();
        if (mPlayingState) {
            play();
        }
    }

    /**
     * Runs on the UI thread from VideoHandler or directly. With a stop-at of 30000, a poll at
     * 30150 pauses and resets the stop-at to 0, so playing again continues past it; it fires only
     * as exactly as the poll interval allows. IllegalStateException from the player is logged
     * rather than thrown.
     */
    private void setCurrentState() {
        try {
            int currentPos = mVV.getCurrentPosition();

            // se makeStopAt attivo, controlla la posizione attuale di riproduzione
            if (mStopPlayingPos > 0) {
                if (currentPos > mStopPlayingPos) {
                    pause();
                    mStopPlayingPos = 0;
                }
            }
            mTextViewCurrentTime.setText(DateUtils.milliToTime(currentPos));
            if (!mUserSeeking && mSeekBar != null) {
                mSeekBar.setProgress(currentPos);
            }
            setSubtitle();
            // Keeps the drag target in step, so a release without movement seeks to the current
            // spot.
            mCurrentPosition = currentPos;
        } catch (IllegalStateException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }
    }

    /**
     * Gestisce la visualizzazione dei sottotitoli
     *
     * Attenzione:
     * Questo metodo deve essere fast, idealmente O(1) e, in ogni
     * caso, è meglio evitare che vada oltre O(n) di una lineare
     * ricerca sequenziale.
     *
     * Questo metodo è invocato ad ogni aggiornamento della seekbar,
     * quindi perché la riproduzione video sia fluida deve completare
     * prima che il prossimo aggiornamento parta.
     *
     */
    private void setSubtitle() {
        // Trace with cues at 1000 to 3000 and 5000 to 7000: at now 2000, key 1000 is below now and
        // key 5000 is not, and end 3000 is past now, so cue one shows; at 4000 the same cue has
        // ended and the text clears; at 500 no cue starts earlier, so nothing changes. A cue
        // starting exactly at now waits for the next poll because the comparison is strict.
        if (mHasSubtitles) {

            //Nascondo i sottotitoli se il bottone non è attivo
            if (!mSubtitleState.isChecked()) {
                // With the toggle off the text is cleared only once, when something was shown.
                if (mSubShown) {
                    mTextViewSub.setText("");
                    mSubShown = false;
                    mCurrentSubtitle = null;
                }
                return;
            }

            //ottengo posizione attuale
            int now = mVV.getCurrentPosition() ;
            Subtitle currentSubtitle = null;

            // SparseArray keeps its keys sorted ascending, so keyAt walks subtitles by start time;
            // the loop keeps the last start before now and stops at the first key at or after now,
            // or just past the last entry.
            for (int i = 0; i <= mSubtitles.size(); i++) {
                // The Integer.MAX_VALUE sentinel lets the last cue be judged after the loop passes
                // the final key.
                int key = i < mSubtitles.size() ? mSubtitles.keyAt(i) : Integer.MAX_VALUE;

                //assumo che i sottotitoli siano in ordine temporale crescente
                if (key < now) {
                    currentSubtitle = mSubtitles.get(key);
                } else if (currentSubtitle != null) {
                    if (currentSubtitle.end > now) {
                        //mostra il sottotitolo
                        if (mCurrentSubtitle != currentSubtitle) {
                            mTextViewSub.setText(currentSubtitle.text);
                            mCurrentSubtitle = currentSubtitle;
                            mSubShown = true;
                        }
                        break;
                    } else {
                        //nascondi il sottotitolo
                        if (mSubShown) {
                            mTextViewSub.setText("");
                            mSubShown = false;
                            mCurrentSubtitle = null;
                        }
                        break;
                    }
                }
            }
        }
    }

    /*---------------------------------------------------------------------------------------------|
     |------------------------------------SUBTITLE-------------------------------------------------|
     |-------------------------------------------------------------------------------------------*/

    private void prepareSubtitle(){
        // The subtitle path must be a local file path since it is opened as a File. A repeated
        // start time overwrites the earlier cue. mHasSubtitles is set only after the whole file
        // parses, so any exception, such as a missing attribute or an empty element, leaves
        // subtitles off.
        mSubtitleState.setVisibility(View.VISIBLE);

        if (mSubShown) {
            Log.d("BOOKTAB", "mSubShown true");
            mSubtitleState.performClick();
        }

        // prepara i sottotitoli XML
        mSubtitles = new SparseArray<Subtitle>();

        File fSubtitles = new File(mSubtitleUri);
        // A missing or empty file skips parsing and leaves subtitles disabled.
        if (fSubtitles.exists() && fSubtitles.length() > 0) {
            // legge il file
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(fSubtitles);
                // ottengo il root element
                doc.getDocumentElement().normalize();
                NodeList nList = doc.getDocumentElement().getElementsByTagName("title");

                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Node nNode = nList.item(temp);
                    //inizio - fine display e testo
                    NamedNodeMap map = nNode.getAttributes();
                    String attStart = map.getNamedItem("start").getNodeValue();
                    String attEnd = map.getNamedItem("end").getNodeValue();
                    Subtitle item = new Subtitle();
                    item.text = nNode.getFirstChild().getNodeValue();
                    item.start = DateUtils.millsFromString(attStart);
                    item.end = DateUtils.millsFromString(attEnd);
                    mSubtitles.put(item.start, item);
                }
                mHasSubtitles = true;
            } catch (Exception e) {
                Log.e("BOOKTAB", "Fallito load sottotitoli", e);
            }
        } else {
            Log.e("fSubtitles DOESN'T exists, path cercato: " + fSubtitles);
        }
    }

    /*-----------------------------------------------------------------------------------------|
     |-------------------------------------PLAYBACK--------------------------------------------|
     |-----------------------------------------------------------------------------------------*/

    private void play() {
        // The analytics event needs a video id and is sent once, with the session id and current
        // connectivity.
        if (mVideo.getBtbid() != null && mAnalyticsAlreadyRegistered == false) {
            VideoPlayEvent event = new VideoPlayEvent(booktabApp.getSessionId(),
                    booktabApp.getInternetHelper().checkConnectivity(), mVolumeId, mVideo.getBtbid());
            EventListener.getInstance(mContext).queue(event);
            mAnalyticsAlreadyRegistered = true;
        }

        // The control bar hides after the auto-hide delay once playback starts.
        mPlayPauseButton.setImageResource(R.drawable.ic_av_pause);
        mVV.start();
        startSeekBar();
        // Registering as current player lets the host act on this fragment while it plays; pause
        // and completion clear it.
        videoPlayerActionListener.setCurrentVideoPlayer(this);
        mWasPlaying = true;

        //close overlay
        delayedHide(AUTO_HIDE_DELAY_MILLIS);

    }

    /**
     * Cancelling the pending hide keeps the bar visible while paused; the poller ends by itself
     * once the video stops playing.
     */
    public void pause() {
        mVV.pause();
        mPlayPauseButton.setImageResource(R.drawable.ic_av_play);
        Log.d("BOOKTAB", "pause: [pos] " + mVV.getCurrentPosition());
        videoPlayerActionListener.setCurrentVideoPlayer(null);
        mWasPlaying = false;

        //stop Handler
        mHideHandler.removeCallbacks(mHideRunnable);

    }

    /*-----------------------------------------------------------------------------------------|
     |---------------------SEEKBAR and using VIDEOHANDLER for call UI---------------------------|
     |------------------------------------------------------------------------------------------*/

    private void startSeekBar() {

        // via Handler, controlla posizione valida
        Thread thread = new Thread(new Runnable() {
            // Polls every 50 ms when subtitles exist so cues change on time, else every 200 ms; an
            // interrupt is logged and the loop goes on.
            public void run() {

                // The flag is checked with isPlaying each turn, and only the latest worker keeps
                // polling; onStartTrackingTouch clears it to stop the loop, and finally resets it
                // only if no later startSeekBar replaced this worker.
                try {
                    //quando il video è riprodotto aggiorna l'indicatore
                    while (mSeekBarThread == Thread.currentThread() && mUpdateSeekBar && mVV.isPlaying()) {
                        //scheduling di una get posizione sull'UI Thread
                        mHandler.sendGetCurrentState();

                        //dormi
                        try {
                            //ogni frazione di secondo
                            Thread.sleep(mHasSubtitles ? 50L : 200L);
                        } catch (InterruptedException e) {
                            Log.e("BOOKTAB", "sleep failure");
                        }
                    }
                } catch (IllegalStateException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                } finally {
                    if (mSeekBarThread == Thread.currentThread()) mUpdateSeekBar = false;
                }
            }
        });
        // Flag and owner are set before start, so the first loop check passes; an older worker
        // sees it was replaced and exits.
        mUpdateSeekBar = true;
        mSeekBarThread = thread;
        thread.start();
    }
    /**
     * Schedules hiding the controller bar in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on the video restarts the 3-second countdown; returning false leaves the
        // event unconsumed.
        delayedHide(AUTO_HIDE_DELAY_MILLIS);

        return false;

    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle("ATTENZIONE")
                .setMessage("Impossibile riprodurre il video.")
                .setPositiveButton("Chiudi", null)
                .create()
                .show();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Stores the resolved video URI but the subtitle value as the video declares it; volumeId
        // is read back in onCreate, the rest in onCreateView.
        outBundle.putString("volumeId", mVolumeId);
        outBundle.putString(EXTRA_VIDEO_URI, mVideo.getUri());
        outBundle.putString(EXTRA_SUB_URI, mVideo.getSubtitles());
        outBundle.putBoolean(EXTRA_WAS_PLAYING, mWasPlaying);
        Log.d("BOOKTAB", "SAVING EXTRA mVV.getCurrentPosition(): " + mVV.getCurrentPosition());
        outBundle.putInt(EXTRA_LAST_POS, mVV.getCurrentPosition());
        outBundle.putBoolean(EXTRA_SUB_SHOWN, mWasSub);

        super.onSaveInstanceState(outBundle);
    }
}
