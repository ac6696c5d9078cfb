/*
 * Starts a SCORM exercise from the intent built by getActionHandler and checks the round trip of
 * its data. Back asks the page to unload, and the activity stays open until the bridge delivers
 * the data. That data is saved in preferences named for the book and chapter, under the activity
 * id. A second opening passes the saved data to the wrapper page once it has loaded.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * A SCORM activity of a kitaboo chapter, opened with the intent the kitaboo reader sends for it.
 * No JavaScript runs here: the test plays the wrapper page's part, calling the app's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class ScormExerciseActivityTest {

	private static final String BOOK = "9780000000002", CHAPTER = "ch1", ACTIVITY = "a1b2c3";
	private static final String DATA = "{\"cmi.core.lesson_status\":\"completed\",\"cmi.core.score.raw\":\"80\"}";

	@Test
	public void thePagesDataIsStoredBackWaitsForItAndTheNextOpeningGetsItBack() {
		String path = app().getFilesDir() + "/" + BOOK + "/" + CHAPTER + "/attivita/index.html";
		Intent intent = ScormExerciseActivity.getActionHandler(app(), BOOK, CHAPTER, ACTIVITY, path);
		ScormExerciseActivity scorm = AppDriver.<ScormExerciseActivity>start(intent).get();
		ShadowWebView page = shadowOf((WebView) scorm.findViewById(R.id.web_engine));
		// The wrapper page is the one that loads, not the exercise path, which it receives later.
		assertEquals("file:///android_asset/kitaboo/scorm-wrapper/index.html", page.getLastLoadedUrl());

		scorm.onBackPressed();
		// Back only asks the page to unload its iframe; it must not close the activity yet.
		assertEquals("unloadIframe();", page.getLastEvaluatedJavascript());
		assertFalse("Back waits for the activity's data", scorm.isFinishing());
		((ScormExerciseActivity.HurixAppInterface) page.getJavascriptInterface("bt")).sendDataToApp(DATA);
		// The preferences name joins PREFERENCES_NAME, book and chapter, for example
		// PREFERENCES_NAME + "9780000000002#ch1", with the data stored under the key "a1b2c3".
		assertEquals(DATA, app().getSharedPreferences(ScormExerciseActivity.PREFERENCES_NAME + BOOK + "#" + CHAPTER,
				Context.MODE_PRIVATE).getString(ACTIVITY, null));
		// The activity finishes only after the data has arrived and been stored.
		assertTrue(scorm.isFinishing());

		ScormExerciseActivity again = AppDriver.<ScormExerciseActivity>start(intent).get();
		WebView web = again.findViewById(R.id.web_engine);
		// onPageFinished is called by hand because no page really loads here; the activity must
		// then call openpopup with the exercise path and the saved JSON written in as an object
		// literal.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/kitaboo/scorm-wrapper/index.html");
		assertEquals("openpopup('" + path + "'," + DATA + ");", shadowOf(web).getLastEvaluatedJavascript());
	}
}
