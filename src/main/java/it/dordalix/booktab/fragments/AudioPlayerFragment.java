/*
 * Plays one local audio file with play/pause and stop buttons, a seek bar and time labels. The
 * caller sets the file path with setAudioUri before the view is created; onCreateView then builds
 * the MediaPlayer and prepares it asynchronously, and onPrepared seeks to the saved position and
 * starts playback if requested. While playing, a background thread asks AudioHandler every 200 ms
 * to refresh the position, so setCurrentState updates views on the handler's thread. onPause saves
 * play state and position, which a host can read and pass back through resumeCurrentState.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.events.navigation.AudioPlayEvent;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AudioPlayerFragment extends Fragment
		implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {
	
	public static final String FRAGMENT_TAG_NAME = "bt_fragment_player";
	private Activity mContext;
	private View mContainer;
	private View mBottomBar;
	private TextView mTextViewCurrentTime;
	private TextView mTextViewTotalTime;
	private String mAudioUri;
	/**
	 * Static, so it is shared by every instance and points at the seek bar of the most recently
	 * created view.
	 */
	private static SeekBar mSeekBar;
	private ImageButton mPlayPauseButton;
	private MediaPlayer mMediaPlayer;
	private boolean mUserSeeking = false;
	private boolean mUpdateSeekBar = false;
	/**
	 * Identifies the one live updater thread; an older thread sees a different value and leaves
	 * its loop.
	 */
	private volatile Thread mSeekBarThread;
	private boolean mPlayingBeforeSeek = false;
	private int mCurrentPosition = 0;
	/**
	 * Handler() with no looper binds to the looper of the thread that constructs the fragment.
	 */
	private AudioHandler mHandler = new AudioHandler(this);
	/**
	 * Position in ms that onPrepared, or resumeCurrentState once prepared, seeks to.
	 */
	private int mPlayingPos = 0;
	/**
	 * When positive, setCurrentState pauses playback once the position passes it; 0 means no
	 * limit.
	 */
	private int mStopPlayingPos = 0;
	private boolean mVideoPrepared = false;
	private boolean mPlayAsReady = false;
	private boolean mPlayingState;
	private boolean mWasPlaying = false;
	private int mLastPosition = 0;
	/**
	 * Static and reset in each onCreate, so the play event is built at most once per fragment
	 * creation.
	 */
	private static boolean sNotified;
	private String mVolumeId;
	private String mAudioBtbid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BOOKTAB", "onCreate");    
		
		sNotified = false;
	}

	public void setAudioUri(String uri, boolean play, String mVolumeId, String mAudioBtbid) {
		Log.d("BOOKTAB", "setAudioUri: "+uri);
		mAudioUri = uri;
		mPlayAsReady = play;
		this.mVolumeId = mVolumeId;
		this.mAudioBtbid = mAudioBtbid;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("BOOKTAB", "onCreateView");
		
		// View and player are built only once; later calls return the same view so playback state
		// survives.
		if (null == mContainer) {
			mContainer = inflater.inflate(R.layout.audioplayer_fragment, container, false);

			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);		
			try {
				mMediaPlayer.setDataSource(getActivity(), Uri.parse("file://"+mAudioUri));
				Log.d("BOOKTAB", "Audio URI: file://"+mAudioUri);
				// Returns at once; until onPrepared runs, mVideoPrepared is false and seeking,
				// state updates and the updater thread do nothing. After an IOException it never
				// becomes true.
				mMediaPlayer.prepareAsync();
			} catch (IOException ioe) {
				Log.e("BOOKTAB", ioe.getMessage(), ioe);
			}

			mTextViewTotalTime = (TextView) mContainer.findViewById(R.id.tv_lenght); 
			mTextViewCurrentTime = (TextView) mContainer.findViewById(R.id.tv_current_time);
			mBottomBar = mContainer.findViewById(R.id.bottombar);
			mSeekBar = (SeekBar) mContainer.findViewById(R.id.PlayerSeekBar);
			mSeekBar.setOnSeekBarChangeListener(seekBarListener);
			this.mPlayPauseButton = (ImageButton) mContainer.findViewById(R.id.btn_play);

			this.mPlayPauseButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (mMediaPlayer.isPlaying()) {
						pause();
					} else {
						play();
					}
				}
			});
			ImageButton stop =  (ImageButton) mContainer.findViewById(R.id.btn_stop);
			stop.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					stop();
				}

			});

			mContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {					
					mBottomBar.setVisibility(View.VISIBLE);

				}
			});
		}

		return mContainer;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("BOOKTAB", "onPause");
		// Captures state for isPlaying and getCurrentPosition, so a host can later restore it via
		// resumeCurrentState.
		if(mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mWasPlaying = true;
		} else {
			mWasPlaying = false;
		}
		mLastPosition = mMediaPlayer.getCurrentPosition();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// getActivity supplies the host because this overload receives a plain Context.
		mContext = getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// handles the case before Marshmallow only
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mContext = activity;
		}
	}
	
	/**
	 * Returns the state saved at the last onPause, not whether audio is playing now.
	 */
	public boolean isPlaying() {
		Log.d("BOOKTAB", "isPlaying "+mWasPlaying);
		return mWasPlaying;
	}
	
	public int getCurrentPosition() {
		return mLastPosition;
	}
	
	/**
	 * Has effect only when onPrepared later seeks to it.
	 */
	public void setCurrentPosition(int pos) {
		mPlayingPos = pos;
	}

	public void startPlay() {
		mPlayingState = true;
	}

	public void resumeCurrentState(int pos, boolean playing, boolean isLandscape) {
		mPlayingPos = pos;
		mPlayingState = playing;
		// If not yet prepared, the values are only stored and onPrepared applies them.
		if (null != mMediaPlayer && mVideoPrepared) {
			mMediaPlayer.seekTo(pos);
			setCurrentState();
			if (mPlayingState) play();
		}
	}
	
	@Override  
    public void onActivityCreated(Bundle savedInstanceState) { 
		Log.d("BOOKTAB", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);  
    }  
	
	@Override  
    public void onDetach() { 
		super.onDetach();
    }

	@Override
	public void onDestroy() {
		// Lets the updater loop exit at its next check before the player is released.
		mUpdateSeekBar = false;
		if (null != mMediaPlayer) {
			mMediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		mPlayPauseButton.setImageResource(R.drawable.ic_av_play);
		// Rewinds to the start and refreshes the labels; the updater thread stops on its own
		// because isPlaying is now false.
		mMediaPlayer.seekTo(0);
		setCurrentState();
		
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		mVideoPrepared = true;
		// Duration in ms becomes the seek bar maximum, so progress values are positions in ms.
		int dur = mMediaPlayer.getDuration();
		mTextViewTotalTime.setText(DateUtils.milliToTime(dur));
		mPlayPauseButton.setEnabled(true);         
		mSeekBar.setMax(dur);
		mSeekBar.setEnabled(true);
		
		Log.d("BOOKTAB", "onPrepared: [pos] "+mPlayingPos);
		mMediaPlayer.seekTo(mPlayingPos);
		setCurrentState();
		// Either an explicit startPlay/resume request or the play flag from setAudioUri starts
		// playback.
		if (mPlayingState) 
			play();
		else if (mPlayAsReady) {
			play();
		}
	}

	private void setCurrentState() {
		if (!mVideoPrepared) return;

		try {
			int currentPos = mMediaPlayer.getCurrentPosition();
			// verify that audio is still under limits
			if (0 < mStopPlayingPos && currentPos > mStopPlayingPos) {
				pause();
				mStopPlayingPos = 0;
			}
			mTextViewCurrentTime.setText(DateUtils.milliToTime(currentPos));
			// Skipped while the user drags, so the thumb does not jump back under their finger.
			if(!mUserSeeking)
				mSeekBar.setProgress(currentPos);
			mCurrentPosition = currentPos;
		} catch (IllegalStateException ise) {
			Log.e("BOOKTAB",ise.getMessage(), ise);
		}
	}

	private void play() {
		mPlayPauseButton.setImageResource(R.drawable.ic_av_pause);
		mMediaPlayer.start();
		// Starts a fresh updater thread that replaces any earlier one.
		startSeekBar();

		if (!sNotified) {
			// The event object is not kept, so whatever it records happens during its
			// construction.
			BooktabApplication ctx = (BooktabApplication)mContext.getApplication();
			new AudioPlayEvent(
					ctx.getSessionId(),
					ctx.getInternetHelper().checkConnectivity(),
						mVolumeId, mAudioBtbid);
			sNotified = true;
		}
	}

	private void pause() {
		mMediaPlayer.pause();
		mPlayPauseButton.setImageResource(R.drawable.ic_av_play);
		Log.d("BOOKTAB", "pause: [pos] "+mMediaPlayer.getCurrentPosition() );
	}
	
	private void stop() {
		if(mMediaPlayer.isPlaying()){
			// The click goes through the play/pause listener, which pauses because audio is
			// playing; when already paused, stop does nothing and the position is kept.
			mPlayPauseButton.performClick();
			mMediaPlayer.seekTo(0);
			setCurrentState();
		}
	}
	
	public void stopAudio() {
		stop();
	}

	private void startSeekBar() {
		if (!mVideoPrepared) return;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Stops when a newer thread replaces this one, when mUpdateSeekBar is cleared,
					// or when playback stops.
					while (mSeekBarThread == Thread.currentThread() && mUpdateSeekBar){
						if(mMediaPlayer.isPlaying()) {
							// Views are touched only in setCurrentState on the handler's thread,
							// never from this worker thread.
							mHandler.sendGetCurrentState();
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								Log.e("BOOKTAB","sleep failure");
							}
						} else {
							break;
						}
					}
				} catch (IllegalStateException ise) {
					Log.e("BOOKTAB",ise.getMessage(), ise);
				} finally {
					// Only the current thread clears the flag, so a stale thread finishing late
					// cannot stop the newer one.
					if (mSeekBarThread == Thread.currentThread()) mUpdateSeekBar = false;
				}
			}
		});
		// Set before start so the new thread's first loop check sees true.
		mUpdateSeekBar = true;
		mSeekBarThread = thread;
		thread.start();
	}

	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar arg0, final int progress, boolean fromUser) {        	     	
			//진행바를 사용자가 직접 움직여서 변경한 경우에만 탐색.
			if(fromUser){           
				//The user moved the cursor, thus clicking on the bar.            
				mCurrentPosition = progress;           
				// Only previews the target time; the actual seek waits for onStopTrackingTouch.
				mTextViewCurrentTime.setText(DateUtils.milliToTime(progress));
			}           
		}        

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {            
			if (!mVideoPrepared) return;

			if(mMediaPlayer.isPlaying()){
				// Stops the updater and records the playing state so release can resume.
				mUpdateSeekBar = false;
				mPlayingBeforeSeek = true;      
				mMediaPlayer.pause(); //pause currently playing song while user touches seekbar,
				// allows seekbar to be moved to corresponding position
			}           
			mUserSeeking = true;//user is in the process of seeking, seekbar will not be updated             
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {   
			if (!mVideoPrepared) return;

			mUserSeeking = false;           
			mMediaPlayer.seekTo(mCurrentPosition); // seek to corresponding position for currently playing media
			if(mPlayingBeforeSeek){
				mMediaPlayer.start();
				mPlayingBeforeSeek = false; // setup playback to continue from where it left off
				// The updater was stopped when the drag began, so it has to be restarted here.
				startSeekBar();
			}           
		}
	};

	/**
	 * Static with a weak reference so queued messages do not keep a destroyed fragment in memory.
	 */
	static class AudioHandler extends Handler {
		private static final int MSG_CURRENT_STATE = 1;
		
		private final WeakReference<AudioPlayerFragment> mTarget; 

		public AudioHandler(AudioPlayerFragment frag) { 
			mTarget = new WeakReference<AudioPlayerFragment>(frag); 
		} 

		@Override
		public void handleMessage(Message msg) {
			AudioPlayerFragment frag = mTarget.get();
			// The fragment has been collected, so the message is dropped.
			if (null == frag) return;

			switch (msg.what) {
			case MSG_CURRENT_STATE:
				frag.setCurrentState();
				break;
			}

		}

		void sendGetCurrentState() {
			sendEmptyMessage(MSG_CURRENT_STATE);
		}
	}

	
	
}
