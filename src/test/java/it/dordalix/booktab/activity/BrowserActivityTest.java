/*
 * Drives the in-app browser under Robolectric. Each test opens U01's reader through AppDriver,
 * starts the browser the reader asks for, and checks two things: the URL the shadowed WebView was
 * told to load, and what a real HTTP request to port 11477 gets back. Every test destroys its
 * controller in finally, so no browser is left running into the next test.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The in-app browser on a page of the unit: the app serves the unit's folder on localhost:11477
 * and its WebView loads the page from there; the karaoke variant also shows the page's videos
 * fullscreen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

	private static final String BOOKTAB = "9780000000001";
	private static final String PAGE = "http://localhost:11477/html/pagina.html";

	@Before
	public void phone() {
		// The backend goes up before any reader is opened, since opening the reader starts from
		// the unit it serves.
		TestBackend.start(app());
		AppDriver.phone();
	}

	@Test
	public void aLocalPageOfTheIndexIsServedOnLocalhostAndLoaded() throws Exception {
		ActivityController<BrowserActivity> controller = localPageOfTheIndex();
		try {
			// The shadowed WebView only records the URL asked for. The HTTP fetch below is what
			// shows the page really is served.
			assertEquals(PAGE, shadowOf((WebView) controller.get().findViewById(R.id.web_engine)).getLastLoadedUrl());
			String[] page = new String[1];
			// The one-slot array lets the lambda keep the body it fetched. idleUntil keeps the app
			// running and retries while get returns null, up to 5000 ms.
			assertTrue("nothing served", AppDriver.idleUntil(() -> (page[0] = get(PAGE)) != null, 5000));
			assertTrue(page[0], page[0].contains("Il gatto dorme fino a sedici ore al giorno."));

			// "Chiudi" closes it
			assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.mn_chiudi));
			assertTrue(controller.get().isFinishing());
		} finally {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void theKaraokeBrowserLeavesAFullscreenVideoBeforeClosing() {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		// The karaoke browser is built from the reader's unit base path and the page's relative
		// path, yet must load the same localhost URL as the index browser.
		Intent intent = BrowserKaraokeActivity.getActionHandler(reader, reader.getUnit().getUnitBasePath(), "html/pagina.html");
		ActivityController<BrowserKaraokeActivity> controller = AppDriver.start(intent);
		BrowserKaraokeActivity browser = controller.get();
		try {
			ShadowWebView web = shadowOf((WebView) browser.findViewById(R.id.web_engine));
			assertEquals(PAGE, web.getLastLoadedUrl());

			// the page's video goes fullscreen, then Back brings the page back
			boolean[] hidden = new boolean[1];
			View video = new View(browser);
			// Calls the chrome client as the WebView would when a video asks for fullscreen. The
			// callback sets hidden, so the test sees when the browser dismisses the custom view.
			web.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
			assertTrue(video.isShown());
			browser.onBackPressed();
			assertTrue(hidden[0]);
			assertFalse(browser.isFinishing());
			assertTrue(browser.findViewById(R.id.web_engine).isShown());

			// With no custom view left, Back must load a stopVideo script into the page and then
			// finish.
			browser.onBackPressed();
			assertEquals("javascript:stopVideo();", web.getLastLoadedUrl());
			assertTrue(browser.isFinishing());
		} finally {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void aConnectionResetDoesNotStopServingLocalPages() throws Exception {
		ActivityController<BrowserActivity> controller = localPageOfTheIndex();
		try {
			assertTrue("nothing served", AppDriver.idleUntil(() -> get(PAGE) != null, 5000));

			// a client resets its connection before asking for anything
			Socket reset = new Socket("localhost", 11477);
			// Linger on with a zero timeout makes close send a reset instead of an orderly
			// shutdown, so the server sees a connection torn down before any request.
			reset.setSoLinger(true, 0);
			reset.close();

			String[] page = new String[1];
			assertTrue("nothing served after a reset", AppDriver.idleUntil(() -> (page[0] = get(PAGE)) != null, 5000));
			assertTrue(page[0], page[0].contains("Il gatto dorme fino a sedici ore al giorno."));
		} finally {
			controller.pause().stop().destroy();
		}
	}

	/** The browser that the index of U01's reader opens on its local page. */
	private static ActivityController<BrowserActivity> localPageOfTheIndex() {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		// Taps the first of the five resources listed for U01. nextStarted catches the intent it
		// fires within 3000 ms, and that intent is started as a real activity.
		AppDriver.tocResources(reader, BOOKTAB, "U01", 5).getChildAt(0).performClick();
		return AppDriver.start(AppDriver.nextStarted(reader, 3000));
	}

	/** The body the server sends for url, or null while nothing answers. */
	private static String get(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// The read timeout stops one attempt from hanging when a connection is accepted but
			// never answered, so idleUntil can try again.
			c.setReadTimeout(1000);
			try (InputStream in = c.getInputStream()) {
				// A non-200 status counts as not served, like a refused connection or a timeout,
				// which land in the catch.
				return c.getResponseCode() == 200 ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : null;
			}
		} catch (IOException e) {
			return null;
		}
	}
}
