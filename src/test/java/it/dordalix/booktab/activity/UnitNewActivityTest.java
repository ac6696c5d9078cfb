/*
 * Opens the sample book's unit U01 in the reader on a 1280×800 landscape tablet with native
 * graphics, then works it like a finger: swipes move through the spreads, and taps at page
 * coordinates hit links and boxes. Each result is read from the title, the next started intent,
 * dialogs or views. display() advances the main looper 20 ms at a time and draws the decor view on
 * each step, so work tied to drawing takes place. open() keeps one reader in controller, which
 * close() destroys together with any stub server a test started.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.CloudManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.provider.CloudProvider;
import it.dordalix.booktab.service.DictionaryDownloaderService;
import it.dordalix.booktab.service.ResourceDownloaderService;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;
import it.dordalix.booktab.view.PDFSimpleView;
import it.dordalix.booktab.view.UnitPdfView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.BackendServer;

/**
 * Reading a booktab unit, the sample book's U01 opened from its cover on the shelf: its pages,
 * the links and boxes over them, the page audio, text areas and linkers, the extra contents.
 * On a landscape tablet, where pages show two by two after the first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class UnitNewActivityTest {

	/**
	 * Title of the sample book; the reader's title is this name, " | ", and the pages shown.
	 */
	private static final String TITLE = "Grammatica degli animali";
	private static final String ISBN = "9780000000001";

	/**
	 * Holds the copied server data that the annotated-edition test rewrites.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The reader opened last by open(). reopen() destroys it before opening another, and close()
	 * destroys whatever is left after the test.
	 */
	private ActivityController<UnitNewActivity> controller;
	/**
	 * Set only by the annotated-edition test, which runs its own backend on a free port.
	 */
	private BackendServer server;

	@Before
	public void phone() {
		TestBackend.start(app());
		AppDriver.phone();
	}

	@After
	public void close() {
		if (controller != null) controller.pause().stop().destroy();
		if (server != null) server.stop();
	}

	@Test
	public void aUnitShowsItsPagesAndASwipeTurnsThemAndTheShelfReopensThere() {
		UnitNewActivity reader = open(AppDriver.unitIntent(TITLE, ISBN, 0));
		// The unit has four pages, and the first one shows alone, so the title reads " | 1".
		assertEquals(4, pdf(reader).GetPageCount());
		assertEquals(TITLE + " | 1", reader.getTitle().toString());

		// A swipe from x 1100 to 200 moves forward one spread: pages 2 and 3 together, then page 4
		// alone.
		swipe(reader, 1100, 200);
		assertEquals(TITLE + " | 2 - 3", reader.getTitle().toString());
		swipe(reader, 1100, 200);
		assertEquals(TITLE + " | 4", reader.getTitle().toString());

		// back to the shelf: the book's ribbon reopens the unit at that spread
		reader.onBackPressed();
		// The controller is destroyed and cleared here, so close() does not destroy it a second
		// time.
		controller.pause().stop().destroy();
		controller = null;
		BookGridNewActivity shelf = AppDriver.shelf();
		View[] ribbon = new View[1];
		// The ribbon is polled for up to 10 seconds. The one-element array lets the lambda hand
		// back the view it found.
		AppDriver.idleUntil(() -> (ribbon[0] = ribbon(shelf)) != null, 10000);
		ribbon[0].performClick();
		Intent grid = AppDriver.nextStarted(shelf, 5000);
		// pageId 3 is the zero-based index of page 4, where the reader was left.
		assertEquals(3, grid.getIntExtra("pageId", -1));
		UnitsGridActivity units = AppDriver.<UnitsGridActivity>start(grid).get();
		reader = open(AppDriver.nextStarted(units, 5000));
		assertEquals(TITLE + " | 4", reader.getTitle().toString());
	}

	@Test
	public void eachLinkAndBoxOfThePagesReachesItsTarget() {
		// The dictionary downloader service is made bindable before the reader opens, for the
		// glossary link checked below.
		AppDriver.bindable(DictionaryDownloaderService.class);
		UnitNewActivity reader = open(AppDriver.unitIntent(TITLE, ISBN, 0));

		// page 1: a sheet, a QTI exercise, a video not yet downloaded
		tap(reader, 0, 60, 200);
		// started() consumes the next launch and checks its activity, so each tap must start
		// exactly what is asserted.
		assertEquals(0, started(reader, SheetActivity.class).getIntExtra("esid", -1));
		tap(reader, 0, 140, 200);
		assertEquals(1, started(reader, ExerciseActivity.class).getIntExtra("esid", -1));
		tap(reader, 0, 240, 200);
		// The video is not downloaded, so the tap shows a dialog titled as a missing resource. The
		// dialog is dismissed before the next tap.
		assertEquals("Risorsa \"Video\" mancante", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// pages 2 and 3: web page, map, automatic index, PDF, booktab link, glossary, callout, popup
		swipe(reader, 1100, 200);
		tap(reader, 1, 160, 200);
		assertEquals("html/pagina.html", started(reader, BrowserActivity.class).getStringExtra("uri"));
		tap(reader, 1, 260, 200);
		assertTrue(started(reader, MapsActivity.class).getStringExtra("smePath").endsWith("U01/maps/mappa.sme"));
		tap(reader, 1, 360, 200);
		assertEquals("video", started(reader, AutomaticIndexesActivity.class).getStringExtra("resourceType"));
		// Page index 2 is the right-hand page of the spread 2–3.
		tap(reader, 2, 260, 200);
		assertEquals("docs/scheda.pdf", started(reader, PDFZoomViewActivity.class).getStringExtra("pdfId"));
		tap(reader, 2, 360, 200);
		// The booktab link is started as an implicit VIEW intent, so started() is given null for
		// "no component".
		assertEquals("booktab://libro/9780000000001/t=id:U02/idx=1?fromBooktab=1", started(reader, null).getDataString());
		// after a link whose icon is no picture (it shows no button), an exercise still opens its own
		tap(reader, 2, 160, 300);
		// The tap at (160, 300) lies below the link at (160, 200) on the same page.
		assertEquals(5, started(reader, ExerciseActivity.class).getIntExtra("esid", -1));
		tap(reader, 1, 60, 200);
		assertNotNull("no glossary", reader.getFragmentManager().findFragmentByTag("f_dictionary"));
		// Clicks the first Button found inside the external dictionary view.
		find(reader.findViewById(R.id.rl_external_dictionary), Button.class).performClick();
		// The child count taken before the tap is the index at which the callout balloon is
		// appended to the page layer.
		int views = layer(reader, 1).getChildCount();
		tap(reader, 1, 60, 300);
		View balloon = layer(reader, 1).getChildAt(views);
		assertTrue(balloon instanceof LinearLayout && find(balloon, ImageView.class) != null);
		// a popup: back to page 1, where its link opens by itself
		tap(reader, 2, 160, 200);
		// 1500 ms of frames let the popup's jump to page 1 finish and its link open.
		display(reader, 1500);
		assertEquals(TITLE + " | 1", reader.getTitle().toString());
		assertEquals(0, started(reader, SheetActivity.class).getIntExtra("esid", -1));

		// page 3's link to page 4, whose boxes open a video, a site, an index, a PDF, a popup
		swipe(reader, 1100, 200);
		tap(reader, 2, 60, 200);
		// 300 ms of frames let the jump to page 4 complete before the title is read.
		display(reader, 300);
		assertEquals(TITLE + " | 4", reader.getTitle().toString());
		tap(reader, 3, 60, 200);
		assertTrue(started(reader, VideoPlayerActivity.class).getStringExtra("videoUri").endsWith("U01/media/clip.mp4"));
		tap(reader, 3, 200, 200);
		// A web site opens as an implicit intent with its URL as data.
		assertEquals("https://www.example.org/animali", started(reader, null).getDataString());
		tap(reader, 3, 200, 300);
		assertEquals("video", started(reader, AutomaticIndexesActivity.class).getStringExtra("resourceType"));
		tap(reader, 3, 340, 300);
		assertEquals("docs/scheda.pdf", started(reader, PDFZoomViewActivity.class).getStringExtra("pdfId"));
		tap(reader, 3, 60, 300);
		display(reader, 1500);
		assertEquals(TITLE + " | 1", reader.getTitle().toString());
		assertEquals(1, started(reader, ExerciseActivity.class).getIntExtra("esid", -1));
	}

	@Test
	public void aFeedbackFromABookWhoseVersionIsNotADecimalIsSent() {
		new AccountManager(app()).setLogin("docente@example.com", "docente", "docente@example.com", 0, "teacher");
		Intent intent = AppDriver.unitIntent(TITLE, ISBN, 0);
		// The version is set after unitIntent() has prepared the book and before the reader opens.
		// "3.0.1" has two dots, so no decimal parse accepts it.
		new VolumeManager(app()).updateVolumeVersion(ISBN, "3.0.1");
		UnitNewActivity reader = open(intent);
		shadowOf(reader).clickMenuItem(R.id.mn_open_user_feedback_dialog);
		// The feedback dialog is waited for up to a second before it is used.
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 1000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.feedback_message_input_field)).setText("La pagina resta bianca");
		dialog.findViewById(R.id.send_user_feedback_button).performClick();
		// Sending happens in the background. The stub server's received feedback bodies are polled
		// for the typed text for up to 10 seconds.
		assertTrue(AppDriver.idleUntil(() -> TestBackend.server().feedbackReports().values().stream()
				.anyMatch(body -> body.contains("La pagina resta bianca")), 10000));
	}

	@Test
	public void backReturnsToThePageAnOpenPageLinkLeft() {
		UnitNewActivity reader = open(AppDriver.unitIntent(TITLE, ISBN, 0));
		swipe(reader, 1100, 200);
		swipe(reader, 1100, 200);
		View back = reader.findViewById(R.id.unitBack);
		// The back control stays invisible until a link has jumped away from a page.
		assertEquals(View.INVISIBLE, back.getVisibility());

		// On page 4, the point (340, 200) is a link to page 1.
		tap(reader, 3, 340, 200);
		display(reader, 300);
		assertEquals(TITLE + " | 1", reader.getTitle().toString());
		assertEquals(View.VISIBLE, back.getVisibility());

		// Back returns to the spread that was showing before the jump and hides the control again.
		back.performClick();
		display(reader, 300);
		assertEquals(TITLE + " | 4", reader.getTitle().toString());
		assertEquals(View.INVISIBLE, back.getVisibility());
	}

	@Test
	public void aToggleShowsAndHidesItsBoxAndTheReaderKeepsItsState() {
		Intent intent = AppDriver.unitIntent(TITLE, ISBN, 0);
		UnitNewActivity reader = open(intent);
		// B1 is shown when the unit opens and B2 is hidden.
		assertFalse(box(reader, "0#B2").isShown());
		assertTrue(box(reader, "0#B1").isShown());

		// On page 1, (60, 300) is the toggle for B2.
		tap(reader, 0, 60, 300);
		assertTrue(box(reader, "0#B2").isShown());
		// the page turned away and back, twice, rebuilds its boxes as the user left them
		for (int i = 0; i < 2; i++) {
			swipe(reader, 1100, 200);
			// A swipe from 200 to 1100 goes back one spread, to page 1.
			swipe(reader, 200, 1100);
			assertEquals(TITLE + " | 1", reader.getTitle().toString());
			assertTrue(box(reader, "0#B2").isShown());
		}
		// opening the unit again, the box stays shown
		reader = reopen(intent);
		assertTrue(box(reader, "0#B2").isShown());

		tap(reader, 0, 60, 300);
		assertFalse(box(reader, "0#B2").isShown());
		assertTrue(box(reader, "0#B1").isShown());
		// Reopening after hiding the box checks that the hidden state is kept as well, not only
		// the shown one.
		reader = reopen(intent);
		assertFalse(box(reader, "0#B2").isShown());
	}

	@Test
	public void aBoxTheUnitShowsStaysHiddenByItsToggleWhenThePageIsShownAgain() {
		UnitNewActivity reader = open(AppDriver.unitIntent(TITLE, ISBN, 0));
		// On page 1, (340, 300) toggles B1, which the unit shows by default, so the tap hides it.
		tap(reader, 0, 340, 300);
		assertFalse(box(reader, "0#B1").isShown());
		swipe(reader, 1100, 200);
		swipe(reader, 200, 1100);
		assertEquals(TITLE + " | 1", reader.getTitle().toString());
		assertFalse(box(reader, "0#B1").isShown());
	}

	@Test
	public void thePageAudioPlaysInTheAudioBarAndStops() {
		// the phone's player plays any sound as three seconds long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		UnitNewActivity reader = open(AppDriver.unitIntent(TITLE, ISBN, 0));
		View bar = reader.findViewById(R.id.bar_audioplayer);
		assertEquals(View.GONE, bar.getVisibility());

		// On page 1, (340, 200) starts the page audio, which brings up the bar and plays.
		tap(reader, 0, 340, 200);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(reader.isMediaPlayerPlaying());
		// The length reads 0:00:03 because of the 3000 ms duration set above.
		assertEquals("0:00:03", text(bar, R.id.ap_tv_lenght));
		ImageView play = bar.findViewById(R.id.ap_btn_play);
		// While playing, the play button shows the pause icon; getCreatedFromResId tells which
		// drawable the image was made from.
		assertEquals(R.drawable.ic_av_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		// One second of playback runs before the stop.
		display(reader, 1000);

		find(bar, "Stop").performClick();
		assertFalse(reader.isMediaPlayerPlaying());
		assertEquals(R.drawable.ic_av_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertTrue(reader.isMediaPlayerPlaying());
		// The button labelled "Chiudi" hides the bar and stops playback.
		find(bar, "Chiudi").performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(reader.isMediaPlayerPlaying());
	}

	@Test
	public void textAreasAndLinkersFromASharedStateAreShownOnTheirPage() throws Exception {
		// The book is set up by unitIntent() before the shared state is restored onto it.
		Intent intent = AppDriver.unitIntent(TITLE, ISBN, 0);
		// the state received from the cloud: a note and a link over page 1
		share(new JSONArray()
				.put(new JSONObject("{annotation_type: 'text', id: 'T1', ref: 'P1', frame: '60,480,200,120', minimized: false, content: '<html><head><title>x</title></head><body><p>Nota della classe</p></body></html>'}"))
				.put(new JSONObject("{annotation_type: 'link', id: 'K1', ref: 'P1', position: '300,500', src: {href: 'https://www.example.org/classe'}}")));

		UnitNewActivity reader = open(intent);
		TextView note = reader.findViewById(R.id.tv_textarea);
		assertEquals("Nota della classe", note.getText().toString().trim());
		// The note's text view sits two levels inside its box, and the box's minimize button hides
		// the text.
		View box = (View) note.getParent().getParent();
		box.findViewById(R.id.bt_minimize).performClick();
		assertFalse(note.isShown());

		// Linker K1 is at position 300,500 on P1, so a tap there starts its href as an implicit
		// intent.
		tap(reader, 0, 300, 500);
		assertEquals("https://www.example.org/classe", started(reader, null).getDataString());
	}

	@Test
	public void aDownloadedFileLinkerOpensInAnotherAppThroughTheProviderWithItsType() throws Exception {
		Intent intent = AppDriver.unitIntent(TITLE, ISBN, 0);
		// The linker's src names resource R1 and its MIME type instead of a web address.
		share(new JSONArray().put(new JSONObject("{annotation_type: 'link', id: 'K2', ref: 'P1', position: '300,500', src: {id: 'R1', mime_type: 'application/pdf'}}")));
		Path file = new File(((BooktabApplication) app()).getLocalResourceDataPath(), "R1").toPath();
		// The file is written into the app's local resource folder under the resource id, so the
		// linker finds it already downloaded.
		Files.write(file, "%PDF-1.4 scheda".getBytes(StandardCharsets.UTF_8));

		UnitNewActivity reader = open(intent);
		tap(reader, 0, 300, 500);
		Intent view = started(reader, null);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The file is offered as a content URI of the app's provider, not as a file path, and it
		// carries the linker's MIME type.
		assertEquals("content", view.getData().getScheme());
		assertEquals("it.dordalix.booktab.provider", view.getData().getAuthority());
		assertEquals("application/pdf", view.getType());
		// Reading the URI back through the content resolver must return exactly the bytes written
		// above.
		try (InputStream in = app().getContentResolver().openInputStream(view.getData())) {
			assertEquals("%PDF-1.4 scheda", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void extraContentsListTheBooksVideosAndGetTheMissingOne() {
		UnitNewActivity reader = open(AppDriver.unitIntent(TITLE, ISBN, 0));
		NavigationView drawer = reader.findViewById(R.id.nav_view);
		drawer.getMenu().performIdentifierAction(R.id.mn_extracontents_ctx, 0);
		// The extra-contents item opens the automatic index for the video type.
		Intent intent = started(reader, AutomaticIndexesActivity.class);
		assertEquals("video", intent.getStringExtra("resourceType"));

		AutomaticIndexesActivity index = AppDriver.<AutomaticIndexesActivity>start(intent).get();
		assertEquals("Indice dei video", index.getTitle().toString());
		assertEquals("Unità 1 - Gli animali", text(index.getWindow().getDecorView(), R.id.tv_unit));
		// The row is the parent of the resource label, and the row takes the click.
		View row = (View) index.findViewById(R.id.tv_resource_label).getParent();
		assertEquals("Il gatto in video", text(row, R.id.tv_resource_label));
		assertEquals("1", text(row, R.id.tv_resource_page));

		// the video is not on the phone yet: a tap asks to download it
		row.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Risorsa mancante", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("video not downloaded", AppDriver.idleUntil(
				() -> new UnitResourceManager(app()).getResourceStateNew(ISBN, "U01", "U01", "video") == 100, 20000));
		row.performClick();
		// Once the video is downloaded, the same row opens the player directly.
		Intent video = shadowOf(index).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
	}

	@Test
	public void theAnnotatedEditionSwitchesToThePlainOne() throws Exception {
		// a 3.1 book whose unit comes with an annotated edition (larger pages)
		Path data = tmp.newFolder("data").toPath();
		// Copies stubs/server/data into the temporary folder, so the edits below do not touch the
		// shared stub data. Files.walk lists each directory before what it contains, so each
		// directory is created before any file is copied into it.
		try (Stream<Path> files = Files.walk(Paths.get("stubs", "server", "data"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = data.resolve(Paths.get("stubs", "server", "data").relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target);
			}
		}
		// base.zip is a directory in the stub data; config.xml and the added PDF are resolved
		// inside it.
		Path unit = data.resolve("books/" + ISBN + "/U01/base.zip");
		edit(data.resolve("books/" + ISBN + "/volume.xml"), "<booktab version=\"3.0\">", "<booktab version=\"3.1\">");
		// edit() fails if either marker is missing, so a changed stub file stops the test here.
		edit(unit.resolve("config.xml"), "<filesMap>", "<filesMap><entry key=\"content-annotato.pdf\">content-annotato.pdf</entry>");
		try (PDDocument annotated = new PDDocument()) {
			// Four pages, the same count as the plain PDF, each 700 wide, so the edition in use
			// can be told apart by page width.
			for (int i = 0; i < 4; i++) annotated.addPage(new PDPage(new PDRectangle(700, 900)));
			annotated.save(unit.resolve("content-annotato.pdf").toFile());
		}
		// Port 0 lets the server pick a free port. pref_test_url points the app at it, and
		// commit() writes the preference before the reader starts.
		server = BackendServer.start(0, data);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_test_url", server.baseUrl()).commit();
		// The resource downloader service is made bindable before the reader opens.
		AppDriver.bindable(ResourceDownloaderService.class);
		Intent intent = AppDriver.unitIntent(TITLE, ISBN, 0);

		UnitNewActivity reader = open(intent);
		ToggleButton edition = reader.findViewById(R.id.bt_unitSwitchAnnotation);
		assertEquals(View.VISIBLE, edition.getVisibility());
		// The reader opens on the annotated edition, with a checked toggle and pages 700 wide.
		assertTrue(edition.isChecked());
		assertEquals(700, pdf(reader).GetPageWidth(0), 0);

		// Switching the edition finishes the reader and starts it again; reopen() opens that new
		// intent.
		edition.performClick();
		assertTrue(reader.isFinishing());
		reader = reopen(started(reader, UnitNewActivity.class));
		edition = reader.findViewById(R.id.bt_unitSwitchAnnotation);
		assertFalse(edition.isChecked());
		assertEquals(595, pdf(reader).GetPageWidth(0), 1);
	}

	@Test
	public void thePlusBookLandingPageShowsThePdfsFirstPage() {
		// The returned intent is not used; the call is made only for the book it sets up.
		AppDriver.unitIntent(TITLE, ISBN, 0);
		// what a link of a plus book the user lacks opens: the plus book's default sheet
		PlusBookLandingActivity landing = AppDriver.<PlusBookLandingActivity>start(PlusBookLandingActivity.getActionHandler(app(), ISBN, "U01/docs/scheda")).get();
		// The page view is looked up by type anywhere in the landing screen's window.
		PDFSimpleView page = find(landing.getWindow().getDecorView(), PDFSimpleView.class);
		assertNotNull("no page shown", page);
		assertEquals(595, page.getWidth(), 1);
		assertEquals(842, page.getHeight(), 1);
		// The page is drawn into a bitmap, and every second pixel in each direction is checked for
		// one darker than 0x404040 in RGB. Alpha is masked off, and both loops stop at the first
		// dark pixel found.
		Bitmap shown = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(shown));
		boolean ink = false;
		for (int y = 0; y < shown.getHeight() && !ink; y += 2) {
			for (int x = 0; x < shown.getWidth() && !ink; x += 2) ink = (shown.getPixel(x, y) & 0xffffff) < 0x404040;
		}
		assertTrue("the page is blank", ink);
	}

	/** Starts the reader and shows it on the screen. */
	@Test
	public void theClassBarOpensOnTheBooksClasses() {
		UnitNewActivity reader = open(AppDriver.unitIntent(TITLE, ISBN, 0));
		// The class item starts an action mode. The test passes once an ActionBarContextView is
		// found visible in the window within 3 seconds.
		shadowOf(reader).clickMenuItem(R.id.mn_classevirtuale);
		View decor = reader.getWindow().getDecorView();
		assertTrue("no class bar", AppDriver.idleUntil(() -> {
			View bar = find(decor, androidx.appcompat.widget.ActionBarContextView.class);
			return bar != null && bar.getVisibility() == View.VISIBLE;
		}, 3000));
	}

	private UnitNewActivity open(Intent intent) {
		// Fails before anything starts if the intent is null.
		assertNotNull("the unit did not open", intent);
		controller = AppDriver.start(intent);
		// 300 ms of frames let the first page lay out before the reader is handed back.
		display(controller.get(), 300);
		return controller.get();
	}

	/**
	 * The screen at work for ms milliseconds: time passes and the window is drawn every frame, as
	 * the display draws it (under Robolectric nothing draws the window).
	 */
	private static void display(UnitNewActivity reader, int ms) {
		View root = reader.getWindow().getDecorView();
		// The bitmap takes the decor view's current size, so the window must already be laid out;
		// a zero width or height makes createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Each step advances the clock 20 ms and draws one frame, so 300 ms gives 15 frames and
		// 1000 ms gives 50.
		for (int t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			root.draw(new Canvas(screen));
		}
	}

	/** A finger drawn sideways across the page, from x1 to x2, half way down the screen. */
	private static void swipe(UnitNewActivity reader, int x1, int x2) {
		long down = SystemClock.uptimeMillis();
		int y = 600;
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y, 0));
		// Ten moves, 20 ms apart. From 1100 to 200, each move is 90 px further, the tenth reaching
		// 200 just before the finger lifts; y stays at 600.
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			reader.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y, 0));
		}
		reader.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y, 0));
		// One second of frames lets the page turn finish before the caller reads the title.
		display(reader, 1000);
	}

	/** A state shared from the cloud with these annotations on U01, restored as the cloud panel restores it. */
	private static void share(JSONArray annotations) throws Exception {
		// btbid "U01:U01" ties this entry to unit U01. The keys the state needs but these tests do
		// not use are given empty arrays.
		JSONObject unit = new JSONObject().put("book", ISBN).put("btbid", "U01:U01").put("bookmarks", new JSONArray())
				.put("annotations", annotations).put("exercises_state", new JSONArray()).put("toggles", new JSONArray());
		JSONObject state = new JSONObject().put("state_id", "S1").put("units", new JSONArray().put(unit)).put("crops", new JSONArray())
				.put("generic_notebooks", new JSONArray()).put("zanichelli_schoolbooks", new JSONArray());
		new CloudManager((BooktabApplication) app(), new CloudProvider(app())).restoreState(state);
	}

	/** Leaves the reader and opens the unit again. */
	private UnitNewActivity reopen(Intent intent) {
		// The activity is finished before it is destroyed, as when a user leaves. open() then
		// replaces controller with the new reader.
		controller.get().finish();
		controller.pause().stop().destroy();
		return open(intent);
	}

	private static View box(UnitNewActivity reader, String tag) {
		// Boxes are looked up by tag inside rl_container, and a missing tag fails at once.
		View box = reader.findViewById(R.id.rl_container).findViewWithTag(tag);
		assertNotNull("no box " + tag, box);
		return box;
	}

	private static UnitPdfView pdf(UnitNewActivity reader) {
		// The page view is taken as the first child of rl_view.
		return (UnitPdfView) ((ViewGroup) reader.findViewById(R.id.rl_view)).getChildAt(0);
	}

	private static void edit(Path file, String from, String to) throws IOException {
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		// The text to replace must be present, so a changed stub file fails here instead of
		// leaving the edit silently undone. replace() changes every occurrence.
		assertTrue(text.contains(from));
		Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** The layer of links and boxes over the page with this index. */
	private static ViewGroup layer(UnitNewActivity reader, int page) {
		ViewGroup layer = reader.findViewById(34500 + page);
		// Fails when the page is not currently laid out, as with a page of another spread.
		assertNotNull("page " + page + " is not shown", layer);
		return layer;
	}

	/** A finger's tap at (x, y) of the page with this index, in the page's own units. */
	private static void tap(UnitNewActivity reader, int page, int x, int y) {
		ViewGroup layer = layer(reader, page);
		// The scale is the layer's width in pixels over the page's width in page units.
		float scale = layer.getWidth() / pdf(reader).GetPageWidth(page);
		int[] at = new int[2];
		layer.getLocationInWindow(at);
		// The point is moved 5 units inward, scaled, and then offset by the layer's position in
		// the window. For example, a layer 600 px wide over a page 600 units wide gives scale 1,
		// so tap(0, 60, 200) lands at the layer's origin plus (65, 205).
		float wx = at[0] + (x + 5) * scale;
		float wy = at[1] + (y + 5) * scale;
		long down = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, wx, wy, 0));
		// The finger lifts 50 ms after it touches down, at the same point, and idle() runs
		// whatever the tap posted.
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, wx, wy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the reader started last, of this activity (or with no component, for null). */
	private static Intent started(UnitNewActivity reader, Class<?> activity) {
		// Each call consumes the next started intent, so consecutive calls check consecutive
		// launches. Class names are compared, and null stands for an implicit intent.
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(activity == null ? null : activity.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Searches depth first, taking the view itself before its children in order, and returns
		// the first view of the type.
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The button with this text. */
	private static View find(View view, String text) {
		// Only Buttons match, and the label must equal the text exactly.
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static View ribbon(BookGridNewActivity shelf) {
		View cover = AppDriver.cover(shelf.getWindow().getDecorView(), TITLE);
		View ribbon = cover == null ? null : cover.findViewById(R.id.last_viewed_book_ribbon);
		// Returns null until the book's cover is present and its ribbon is visible; the first
		// test's polling relies on this.
		return ribbon != null && ribbon.getVisibility() == View.VISIBLE ? ribbon : null;
	}
}
