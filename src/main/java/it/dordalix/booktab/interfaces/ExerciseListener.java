/*
 * Declares host services for an exercise: the current audio and its playback, view lookup by id,
 * finishing, and FragmentManager and Activity access.
 */
package it.dordalix.booktab.interfaces;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.View;

import it.dordalix.booktab.element.Audio;

public interface ExerciseListener {
	Audio getCurrentAudio();

	void startPlay(Audio audio);

	View getViewById(int id);

	void doFinish();

	FragmentManager getFragmentManagerInterface();
	
	Activity getActivity();
}
