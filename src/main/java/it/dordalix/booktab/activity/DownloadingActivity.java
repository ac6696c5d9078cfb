/*
 * Starts a background thread on each resume that sleeps in 400 ms steps while mRunning is true.
 * onPause clears the flag, so the loop ends within about one sleep, and an interrupt also ends it.
 */
package it.dordalix.booktab.activity;

import android.app.Activity;
import android.os.Bundle;

public class DownloadingActivity extends Activity {

	private boolean mRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiThread();
	}

	@Override
	protected void onPause() {
		mRunning = false;
		super.onPause();
	}

	// Background loop that keeps running until the activity is paused or interrupted
	private void uiThread() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				mRunning = true;
				boolean err = false;
				while (mRunning && !err) {
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
						err = true;
					}
				}
				mRunning = false;

			}

		};
		(new Thread(r)).start();
	}
}
