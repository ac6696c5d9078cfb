/*
 * Coordinates a set of audio buttons that share a single MediaPlayer, so at most one clip is
 * loaded at a time. activeAudio holds the view id of the button that currently owns the player, or
 * -1 when none does. A click stops the other registered buttons and toggles the clicked one, and a
 * long click stops it. play, pause and stop(AudioButton) act on the shared player and create,
 * reuse or release it depending on whether the caller is the active button.
 */
package it.dordalix.booktab.listener;

import android.media.MediaPlayer;
import android.view.View;

import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.AudioButton;

import java.util.ArrayList;

public class AudioClickListener implements View.OnClickListener, View.OnLongClickListener {

    private MediaPlayer mMediaPlayer;
    private ArrayList<AudioButton> audioButtons = new ArrayList<AudioButton>();
    /**
     * View id of the button owning the player; -1 means no owner.
     */
    private int activeAudio = -1;

    @Override
    public void onClick(View v) {

        Log.d("AudioClickListener", "onClick: activeAudio " + activeAudio + " premuto " + v.getId());

        if (v instanceof AudioButton) {
            // Other buttons are stopped only when an owner is recorded and differs from the
            // clicked one; an id of 0 counts as no owner here.
            if (activeAudio > 0 && activeAudio != v.getId()) {
                for (AudioButton o : audioButtons) {
                    if (o.getId() != v.getId()) {
                        o.stop();
                    }
                }

            }
            // The owner is recorded before the button toggles its state.
            activeAudio = v.getId();
            ((AudioButton)v).changeState();



        }
    }

    @Override
    public boolean onLongClick(View v) {

        if (v instanceof AudioButton) {

            ((AudioButton)v).stop();
            activeAudio = -1;
            // Consuming the long click keeps Android from also delivering a click for the same
            // press.
            return true;
        }
        return false;
    }

    public void stopAll() {
        for (AudioButton o : audioButtons) {
            o.stop();
        }
        // After each button is stopped, the shared player is released as well, even if no button
        // owned it.
        this.stop();
    }

    public void addAudioButton(AudioButton o) {
        if (!audioButtons.contains(o)) {
            audioButtons.add(o);
        }
    }

    /**
     * Three cases: with no player, one is created for the button; if the same button already owns
     * it, playback resumes; otherwise the old player is released and a new one is created. If
     * MediaPlayer.create returns null, the method returns before activeAudio is updated.
     */
    public void play(AudioButton o) {
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(o.getContext(), o.getAudioUri());
            if (mMediaPlayer == null) return;
            mMediaPlayer.start();
            activeAudio = o.getId();

        } else {

            if (activeAudio == o.getId()) {
                if (!mMediaPlayer.isPlaying()){
                    mMediaPlayer.start();
                }

            } else {

                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                mMediaPlayer = MediaPlayer.create(o.getContext(),o.getAudioUri());
                if (mMediaPlayer == null) return;
                mMediaPlayer.start();
                activeAudio = o.getId();
            }
        }
    }

    public void pause(AudioButton o) {
        if (mMediaPlayer == null) return;

        if (activeAudio == o.getId()) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.pause();
        }
    }

    /**
     * Only the owning button may release the player; a stop from any other button does nothing.
     */
    public void stop(AudioButton o) {
        if (mMediaPlayer != null) {
            if (o.getId() == activeAudio) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
                activeAudio = -1;
            }
        }
    }

    /**
     * Releases the player regardless of owner, but leaves activeAudio unchanged.
     */
    public void stop() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


}
