/*
 * Plays, pauses and resumes one audio URI through a MediaPlayer, showing a bitmap for each state.
 * changeState creates the player on first use, then toggles between start and pause and swaps the
 * icon. stop releases the player, so the next press builds a new one. setIcons or setCustomIcons
 * fill the three bitmaps, and both reapply the stop icon through init.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.Toast;

import it.dordalix.booktab.R;
import it.dordalix.booktab.util.ImageUtil;

public class AudioButton extends ImageButton implements MediaPlayer.OnCompletionListener {

	/**
	 * All three keys name the same drawable, so the default icons look alike in every state.
	 */
	private static final int K_IMG_PLAY = R.drawable.player_play;
	private static final int K_IMG_PAUSED = R.drawable.player_play;
	private static final int K_IMG_STOPPED = R.drawable.player_play;

	private MediaPlayer mMediaPlayer;
	private Uri audioUri;

	/**
	 * These stay null until setIcons or setCustomIcons runs.
	 */
	private Bitmap mPlayBitmap;
	private Bitmap mPauseBitmap;
	private Bitmap mStopBitmap;

	public AudioButton (Context context) {
		super(context);
		init();
	}

	private void init() {
		setBackgroundColor(Color.TRANSPARENT);
		setImageBitmap(mStopBitmap);
	}
	
	/**
	 * Each bitmap gets a fresh decode because resizeBitmap recycles its input; a 48 by 48 size
	 * gives 44 by 44 icons. The path arguments are not read.
	 */
	public void setIcons(float w, float h, String pIconPath, String sIconPath, String bIconPath) {
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), K_IMG_PLAY);
		mPlayBitmap = resizeBitmap(bmp, w - 4, h - 4);
		
		bmp = BitmapFactory.decodeResource(getResources(), K_IMG_PLAY);
		mPauseBitmap = resizeBitmap(bmp, w - 4, h - 4);
		
		bmp = BitmapFactory.decodeResource(getResources(), K_IMG_PLAY);
		mStopBitmap = resizeBitmap(bmp, w - 4, h - 4);
		
		init();
	}
	
	/**
	 * Ridimensiona un bitmap
	 */
	private Bitmap resizeBitmap(Bitmap bitmap, float newWidth, float newHeight) {
		 
		// X holds the height and Y the width.
		int X = bitmap.getHeight();
		int Y = bitmap.getWidth();
		
		Matrix matrix = new Matrix();
        // Example: a 100 px wide source scaled to 44 px gives a horizontal factor of 0.44.
        matrix.postScale(newWidth/Y, newHeight/X);
 
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, Y, X,
                                                     matrix, true);
 
        // The source is recycled, so callers must not use it after this call.
        bitmap.recycle();
        return (scaledBitmap);
	}
	
	/**
	 * A null path falls back to the bundled drawable, which is not resized here.
	 */
	public void setCustomIcons(String pIconPath, String sIconPath, String bIconPath) {
		
		if (pIconPath != null) {
			mPlayBitmap = ImageUtil.getBitmapFromFile(pIconPath);
		} else {
			mPlayBitmap = BitmapFactory.decodeResource(getResources(), K_IMG_PLAY);
		}
		
		
		if (sIconPath != null) {
			mPauseBitmap = ImageUtil.getBitmapFromFile(sIconPath);
		} else {
			mPauseBitmap = BitmapFactory.decodeResource(getResources(), K_IMG_PLAY);
		}
		
		if (bIconPath != null) {
			mStopBitmap = ImageUtil.getBitmapFromFile(bIconPath);
		} else {
			mStopBitmap = BitmapFactory.decodeResource(getResources(), K_IMG_PLAY);
		}
		
		init();
	}
	
	public boolean isPlaying() {

		if (mMediaPlayer != null) {
			return mMediaPlayer.isPlaying();
		} else {
			return false;
		}
	}

	/**
	 * Does nothing when no player exists; clearing the field makes changeState create a fresh
	 * player.
	 */
	public void stop() {

		if (mMediaPlayer != null) {

			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
			setImageBitmap(mStopBitmap);
		}
	}

	public void changeState() {		

		if (audioUri == null) {
			Toast.makeText(getContext(), R.string.error_no_audiofile, Toast.LENGTH_SHORT).show();
			return;
		}

		if (mMediaPlayer == null) {

			mMediaPlayer = MediaPlayer.create(getContext(), audioUri);	
		}

		// Checked again because MediaPlayer.create returns null when it cannot prepare the URI.
		if (mMediaPlayer == null) {
			Toast.makeText(getContext(), R.string.error_no_audiofile, Toast.LENGTH_SHORT).show();
			return;
		}

		// The icon tracks the state being entered: the pause bitmap while paused, the play bitmap
		// while playing.
		if (mMediaPlayer.isPlaying() ) {
			setImageBitmap(mPauseBitmap);
			mMediaPlayer.pause();
		} else {
			setImageBitmap(mPlayBitmap);
			mMediaPlayer.start();
		}
	}

	public void setAudioFile(Uri audioUri) {
		this.audioUri = audioUri;
	}

	public Uri getAudioUri() {
		return audioUri;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		setImageBitmap(mStopBitmap);
	}
}
