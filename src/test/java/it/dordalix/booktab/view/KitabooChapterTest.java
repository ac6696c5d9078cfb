package it.dordalix.booktab.view;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.github.chrisbanes.photoview.PhotoView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BrowserActivity;
import it.dordalix.booktab.activity.ImageViewer;
import it.dordalix.booktab.activity.MapsActivity;
import it.dordalix.booktab.activity.PDFZoomViewActivity;
import it.dordalix.booktab.activity.UnitNewActivity;
import it.dordalix.booktab.activity.UnitsGridActivity;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reading a chapter of the sample kitaboo book, opened from its units grid: the pages that the
 * app's local server (port 19745) answers for the URLs the page view loads, swipes, and the
 * popups and links that the page's script opens through the bridge "bt". Under Robolectric a
 * WebView runs no script and places no frame: the tests call the bridge as the page does and give
 * the view the frame that the phone's WebView takes.
 */
@RunWith(RobolectricTestRunner.class)
public class KitabooChapterTest {

	private static final String KITABOO = "9780000000002";
	private static final String CH1 = "c1000000-0000-4000-8000-000000000001";
	private static final String LOCAL = "http://localhost:19745/";

	/**
	 * Every activity a test starts is kept here so that close() can take it through pause, stop
	 * and destroy.
	 */
	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	@Before
	public void phone() {
		TestBackend.start(app());
		AppDriver.phone();
	}

	@After
	public void close() {
		for (ActivityController<? extends Activity> c : started) c.pause().stop().destroy();
	}

	@Test
	public void aChapterPageIsServedToItsViewAndASwipeTurnsIt() {
		UnitNewActivity reader = openChapter();
		UnitKitabooView view = shown(reader);

		// On a phone the page loads single, at 1024 by 1366. shown() reports the scale against the
		// same 1024 width.
		assertEquals(LOCAL + "single/" + CH1 + "/p1/?w=1024&h=1366&vpw=1024&stte=0", loaded(view));
		// The single page only frames the chapter's XHTML, which is served under the chapter id.
		assertTrue(get(loaded(view)).contains("<iframe id=\"left\" src=\"/" + CH1 + "/OPS/p1.xhtml\">"));
		assertTrue(get(LOCAL + CH1 + "/OPS/p1.xhtml").contains("<h1>Pagina 1</h1>"));
		assertEquals("Geografia dei fiumi | 1", reader.getTitle().toString());
		// the page's layer (links, notes) follows the page as it scrolls
		view.scrollTo(0, 100);
		assertEquals(-100, ((ViewGroup.MarginLayoutParams) reader.findViewById(34500).getLayoutParams()).topMargin);

		// A leftward drag turns to the next page, and the title follows the page number.
		swipeLeft(view);
		assertTrue(get(loaded(view)).contains("<iframe id=\"left\" src=\"/" + CH1 + "/OPS/p2.xhtml\">"));
		assertTrue(get(LOCAL + CH1 + "/OPS/p2.xhtml").contains("<h1>Pagina 2</h1>"));
		assertEquals("Geografia dei fiumi | 2", reader.getTitle().toString());
	}

	@Test
	public void thePagesPopupsShowTheImageTheDocumentAndTheHtmlActivity() throws Exception {
		UnitNewActivity reader = openChapter();
		UnitKitabooView.HurixApp bt = bt(shown(reader));

		// the image, stored encrypted, shows decrypted in the zoomable viewer
		fromPage(() -> bt.loadPopup("b-foto", "image", "resources/foto.png"));
		ImageViewer viewer = startNext(reader);
		BitmapDrawable image = (BitmapDrawable) ((PhotoView) viewer.findViewById(R.id.photo_view)).getDrawable();
		// 48 by 32 is the image's own size, which is read only once the stored file has been
		// decrypted and decoded.
		assertEquals(48, image.getBitmap().getWidth());
		assertEquals(32, image.getBitmap().getHeight());

		// a document goes to the phone's viewer apps, shared through the app's FileProvider
		fromPage(() -> bt.loadPopup("b-glossario", "documents", "resources/glossario.rtf"));
		Intent document = AppDriver.nextStarted(reader, 5000);
		assertEquals(Intent.ACTION_VIEW, document.getAction());
		// The provider URI points into the cache's _tmp folder, and reading through it gives the
		// RTF text.
		assertEquals("content://it.dordalix.booktab.provider/cache/_tmp/glossario.rtf", document.getDataString());
		try (InputStream in = app().getContentResolver().openInputStream(document.getData())) {
			assertTrue(read(in).startsWith("{\\rtf1\\ansi Glossario del capitolo"));
		}

		// an HTML activity opens in the browser, served by the local server
		fromPage(() -> bt.htmlActivity("/attivita/index.html", "b-attivita", "htmlwrap"));
		BrowserActivity browser = startNext(reader);
		String url = loaded(browser.findViewById(R.id.web_engine));
		// The activity path is resolved against the chapter's OPS folder on the local server.
		assertEquals(LOCAL + CH1 + "/OPS/attivita/index.html", url);
		assertTrue(get(url).contains("<h1>Attività: il percorso del fiume</h1>"));
	}

	@Test
	public void anAutologgingLinkOpensTheBrowserOnTheUrlTheServerTokenizes() throws Exception {
		UnitNewActivity reader = openChapter();
		UnitKitabooView.HurixApp bt = bt(shown(reader));

		fromPage(() -> bt.loadPopup("b-auto", "autologging", "https://www.example.org/area-riservata"));
		// Up to 10 s, since the link first asks the server for a token.
		Intent browser = AppDriver.nextStarted(reader, 10000);
		assertNotNull("the browser did not open", browser);
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		String session = new AccountManager(app()).getSessionId();
		// The token is the current session id, added as a token query parameter.
		assertEquals("https://www.example.org/area-riservata?token=" + session, browser.getStringExtra("uri"));
		assertFalse("the spinner stays", ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anAutologgingLinkOpensAsItIsWhenRefusedAndNotAtAllOffline() throws Exception {
		UnitNewActivity reader = openChapter();
		UnitKitabooView.HurixApp bt = bt(shown(reader));

		// a session the server no longer knows: the original link opens
		new AccountManager(app()).setSessionId("scaduta");
		fromPage(() -> bt.loadPopup("b-auto", "autologging", "https://www.example.org/area-riservata"));
		Intent browser = AppDriver.nextStarted(reader, 10000);
		assertNotNull("the browser did not open", browser);
		assertEquals("https://www.example.org/area-riservata", browser.getStringExtra("uri"));

		// offline nothing is asked and nothing opens
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app counts as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		fromPage(() -> bt.loadPopup("b-auto", "autologging", "https://www.example.org/area-riservata"));
		// The condition never holds, so this waits the full 200 ms.
		AppDriver.idleUntil(() -> false, 200);
		assertEquals(app().getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(reader).getNextStartedActivity());
	}

	@Test
	public void pdfMindMapAndUrlPopupsOpenTheirActivitiesAndAnUnknownKindIsRefused() throws Exception {
		UnitNewActivity reader = openChapter();
		UnitKitabooView.HurixApp bt = bt(shown(reader));

		// a PDF opens in the app's viewer, with its asset and page from the asset repository
		fromPage(() -> bt.loadPopup("b-scheda", "documents", "resources/scheda.pdf"));
		Intent pdf = AppDriver.nextStarted(reader, 5000);
		assertEquals(PDFZoomViewActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals("k-page-1", pdf.getStringExtra("pageBtbid"));
		assertEquals("k-asset-1", pdf.getStringExtra("linkBtbid"));
		assertEquals("resources/scheda.pdf", pdf.getStringExtra("pdfId"));

		// a mind map opens in the maps editor, from the chapter's file
		fromPage(() -> bt.loadPopup("b-mappa", "mindmap", "resources/mappa.sme"));
		Intent map = AppDriver.nextStarted(reader, 5000);
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		// The mind map path must name a file that exists.
		assertTrue(new File(map.getStringExtra("smePath")).isFile());
		assertEquals("b-mappa", map.getStringExtra("mapParentId"));

		// a secure URL opens in the browser as it is
		fromPage(() -> bt.loadPopup("b-sito", "secureurl", "https://www.example.org/fiumi"));
		assertEquals("https://www.example.org/fiumi", AppDriver.nextStarted(reader, 5000).getStringExtra("uri"));

		// A quiz is not a kind the bridge opens: it gets the not-supported dialog, and no activity
		// starts.
		fromPage(() -> bt.loadPopup("b-quiz", "quiz", "resources/quiz.json"));
		AppDriver.idleUntil(() -> false, 200);
		AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app().getString(R.string.dialog_message_content_not_supported), shadowOf(refused).getMessage().toString());
		assertNull(shadowOf(reader).getNextStartedActivity());
	}

	@Test
	public void aJumpTurnsToAPageOfTheChapterOrReopensTheReaderOnAnother() throws Exception {
		UnitNewActivity reader = openChapter();
		UnitKitabooView view = shown(reader);

		// A page of the same chapter turns the view in place.
		fromPage(() -> bt(view).jumpToPage("p2.xhtml", "ch1"));
		AppDriver.idleUntil(() -> loaded(view).contains("/p2/"), 2000);
		assertEquals("Geografia dei fiumi | 2", reader.getTitle().toString());

		fromPage(() -> bt(view).jumpToPage("p4.xhtml", "ch2"));
		// A page of another chapter finishes the reader with result 4, and ch2 and page 1 go in
		// the result intent.
		AppDriver.idleUntil(reader::isFinishing, 2000);
		assertEquals(4, shadowOf(reader).getResultCode());
		Intent another = shadowOf(reader).getResultIntent();
		assertEquals("ch2", another.getStringExtra("unitId"));
		assertEquals(1, another.getIntExtra("pageId", -1));
	}

	@Test
	@Config(qualifiers = "land")
	public void sideBySideTheChapterOpensOnItsRightPageAndASwipeShowsTheNext() {
		UnitNewActivity reader = openChapter();
		UnitKitabooView view = shown(reader);

		// Side by side, the first page goes on the right, and the left frame is empty, marked
		// __empty__ in the URL.
		assertTrue(loaded(view), loaded(view).startsWith(LOCAL + "double/" + CH1 + "/__empty__/p1/?"));
		String spread = get(loaded(view));
		assertTrue(spread.contains("<iframe id=\"left\"></iframe><iframe id=\"right\"  src=\"/" + CH1 + "/OPS/p1.xhtml\">"));

		swipeLeft(view);
		assertTrue(loaded(view), loaded(view).startsWith(LOCAL + "double/" + CH1 + "/p2/?"));
		assertEquals("Geografia dei fiumi | 2", reader.getTitle().toString());
	}

	@Test
	public void theChapterServerAndTheBooksStaticServerAnswerAtOnce() {
		UnitNewActivity reader = openChapter();
		shown(reader);
		String book = new VolumeManager(app()).getBookPath(KITABOO);

		// the browser's server of a book's own files, while the chapter's pages are served
		BrowserActivity browser = start(BrowserActivity.getActionHandler(app(), book, "base/OPS/extra/approfondimento.html"));
		// The book's static server listens on 11477 while the chapter server keeps 19745, and both
		// must answer together.
		assertEquals("http://localhost:11477/base/OPS/extra/approfondimento.html", loaded(browser.findViewById(R.id.web_engine)));
		assertTrue(get("http://localhost:11477/base/OPS/extra/approfondimento.html").contains("<h1>Approfondimento</h1>"));
		assertTrue(get(LOCAL + CH1 + "/OPS/p1.xhtml").contains("<h1>Pagina 1</h1>"));
		// a file that the chapter lacks comes from the book's base package
		assertTrue(get(LOCAL + CH1 + "/OPS/extra/approfondimento.html").contains("<h1>Approfondimento</h1>"));
	}

	/** The first chapter of the sample kitaboo book: downloaded from its units grid, then opened. */
	private UnitNewActivity openChapter() {
		// A student account must be logged in before the book opens.
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
		UnitsGridActivity grid = AppDriver.openBook("Geografia dei fiumi", KITABOO);
		AppDriver.cell(grid, 0).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		// Up to 20 s for the download; the success toast is the only sign checked.
		assertTrue("chapter not downloaded", AppDriver.idleUntil(() -> "Risorsa ch1 scaricata correttamente".equals(ShadowToast.getTextOfLatestToast()), 20000));
		AppDriver.cell(grid, 0).findViewById(R.id.tv_title).performClick();
		Intent intent = AppDriver.nextStarted(grid, 5000);
		assertNotNull("the chapter did not open", intent);
		return start(intent);
	}

	private <T extends Activity> T start(Intent intent) {
		ActivityController<T> controller = AppDriver.start(intent);
		started.add(controller);
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T startNext(Activity from) {
		Intent next = AppDriver.nextStarted(from, 5000);
		assertNotNull("nothing opened", next);
		return (T) start(next);
	}

	/**
	 * The reader's page view once shown: it takes its parent's frame, as the phone's WebView does,
	 * the page it waited for loads, and the engine reports the page's scale.
	 */
	private static UnitKitabooView shown(UnitNewActivity reader) {
		UnitKitabooView view = find(reader.getWindow().getDecorView());
		assertNotNull("no page view", view);
		View parent = (View) view.getParent();
		// Robolectric gives the WebView no frame, so its right and bottom edges are set to the
		// parent's size.
		ReflectionHelpers.setField(View.class, view, "mRight", parent.getWidth());
		ReflectionHelpers.setField(View.class, view, "mBottom", parent.getHeight());
		// 200 ms of main-looper time for the page the view waited to load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNotNull("no page loaded", loaded(view));
		// The scale is the parent width over 1024, the page width in the URL; a 768 px parent
		// gives 0.75.
		shadowOf(view).getWebViewClient().onScaleChanged(view, 1f, parent.getWidth() / 1024f);
		return view;
	}

	private static UnitKitabooView find(View v) {
		if (v instanceof UnitKitabooView) return (UnitKitabooView) v;
		// Depth-first: the first match in child order wins, and null means none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			UnitKitabooView found = find(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static UnitKitabooView.HurixApp bt(UnitKitabooView view) {
		// The object the view registered under "bt", the name the page's script calls.
		return (UnitKitabooView.HurixApp) shadowOf(view).getJavascriptInterface("bt");
	}

	/**
	 * Calls the bridge as the page's script does: on the WebView's own bridge thread (a thread with
	 * a looper), not the main one.
	 */
	private static void fromPage(Runnable call) throws Exception {
		HandlerThread bridge = new HandlerThread("JavaBridge");
		bridge.start();
		try {
			// The call runs on a looper thread, not the main one. get() waits up to 10 s and
			// rethrows the call's failure wrapped in an ExecutionException.
			FutureTask<Void> task = new FutureTask<>(call, null);
			new Handler(bridge.getLooper()).post(task);
			task.get(10, TimeUnit.SECONDS);
		} finally {
			// Quit in finally, so a failed or slow call leaves no thread running.
			bridge.quit();
		}
		// Then runs what the call posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String loaded(View webView) {
		return shadowOf((WebView) webView).getLastLoadedUrl();
	}

	private static void swipeLeft(View view) {
		// A drag of 280 px leftwards in 20 ms: down at x=300, a move to 200, up at 20, all at
		// y=200.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the local server answers for the URL (it binds its port on a thread of its own). */
	private static String get(String url) {
		String[] body = new String[1];
		// Keeps asking until the server has bound its port; the array carries the body out of the
		// lambda.
		assertTrue("no answer from " + url, AppDriver.idleUntil(() -> (body[0] = answer(url)) != null, 5000));
		return body[0];
	}

	private static String answer(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Any status but 200 fails the test at once rather than being retried.
			assertEquals(url, 200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				return read(in);
			}
		} catch (ConnectException e) {
			// The connection was refused because the port is not bound yet, so the caller tries
			// again.
			return null;
		} catch (IOException e) {
			// Any other I/O failure stops the polling.
			throw new UncheckedIOException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		// Decoded as UTF-8, which the accented page titles need.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
