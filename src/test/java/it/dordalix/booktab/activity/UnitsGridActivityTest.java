/*
 * Drives the book and units screens end to end through AppDriver against a local backend. Each
 * test opens a book from its cover and taps cells of the units grid, then checks what landed under
 * the app's local asset path and the per-resource state that UnitResourceManager reports. Before
 * each test, phone starts TestBackend and prepares the device. Tests that must alter server data
 * call serverOfItsOwn, which copies the data into a temporary folder, starts a separate
 * BackendServer and points the app at it through a preference. stopServers shuts those servers
 * down afterwards, and the helpers book and state read the results the assertions compare.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.service.ResourceDownloaderService;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * Getting a book and its units, from a cover on the shelf against the server stand-in: the units
 * grid, unit and chapter downloads unpacked where the reader reads them, an extra resource, a
 * failing download and deleting a unit.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitsGridActivityTest {

	/**
	 * ISBN of the book listed by the plain units grid; its units are U01 and U02, and each unit id
	 * is also used as its btbid.
	 */
	private static final String BOOKTAB = "9780000000001";
	/**
	 * ISBN of the book that opens in KitabooUnitsGridActivity, with chapters ch1 and ch2.
	 */
	private static final String KITABOO = "9780000000002";
	/**
	 * btbid of chapter ch1 and the folder name its files are unpacked into, instead of the chapter
	 * id.
	 */
	private static final String CH1_UUID = "c1000000-0000-4000-8000-000000000001";
	/**
	 * btbid and folder name of chapter ch2.
	 */
	private static final String CH2_UUID = "c2000000-0000-4000-8000-000000000002";

	/**
	 * A fresh folder for each test, holding serverOfItsOwn's copy of the data; JUnit removes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Servers started by serverOfItsOwn, kept so stopServers can stop each one; it starts empty
	 * because JUnit builds a new instance for every test method.
	 */
	private final List<BackendServer> servers = new ArrayList<>();

	@Before
	public void phone() {
		// The shared backend is started before the phone is prepared, so the shelf and book
		// opening that follow have a server to reach.
		TestBackend.start(app());
		// A phone with its storage mounted and room on it, whose process starts afresh.
		AppDriver.phone();
	}

	@Test
	public void coverOpensTheUnitsGridListingTheUnits() {
		UnitsGridActivity grid = AppDriver.openBook("Grammatica degli animali", BOOKTAB);

		assertEquals("Unità 1 - Gli animali", cellTitle(grid, 0));
		assertEquals("Unità 2 - Le piante", cellTitle(grid, 1));
		// The count pins the grid to exactly these two units, so an extra or duplicated cell fails
		// here.
		assertEquals(2, AppDriver.units(grid).getCount());
	}

	@Test
	public void downloadingAUnitUnpacksItWhereTheReaderReadsItAndOpensIt() {
		UnitsGridActivity grid = AppDriver.openBook("Grammatica degli animali", BOOKTAB);
		// The download-all label of the first cell starts fetching U01. Running pending
		// transactions at once attaches the downloading fragment before Back is pressed.
		AppDriver.cell(grid, 0).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		grid.getFragmentManager().executePendingTransactions();

		// while it downloads, Back asks to be pressed twice
		grid.onBackPressed();
		assertEquals("Download in corso, premi 2 volte per chiudere", ShadowToast.getTextOfLatestToast());
		assertFalse(grid.isFinishing());

		// The reader only opens once the download completes, so this allows the grid up to 20000
		// to start it.
		Intent reader = AppDriver.nextStarted(grid, 20000);
		assertNotNull("the unit did not open", reader);
		assertEquals(UnitNewActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(BOOKTAB, reader.getStringExtra("volumeId"));
		assertEquals("U01", reader.getStringExtra("unitId"));
		assertEquals("Risorsa U01 scaricata correttamente", ShadowToast.getTextOfLatestToast());

		File unit = book(BOOKTAB, "U01");
		assertTrue(new File(unit, "config.xml").isFile());
		assertTrue(new File(unit, "content.pdf").isFile());
		// The package's absence shows it was removed once unpacked.
		assertFalse("the package is kept", new File(unit, "base.zip").exists());
		// Parsing the unpacked config.xml and getting last page 4 ties the file to this unit's
		// content.
		assertEquals(4, new UnitParser(app(), BOOKTAB, "U01").getUnit().getLastPage());
		// 100 is the state a completed download reads as; the base of U01 is keyed by U01 both as
		// unit id and as btbid.
		assertEquals(100, state(BOOKTAB, "U01", "U01", "base"));
	}

	@Test
	public void turningThePhoneWhileAUnitDownloadsLetsTheDownloadFinish() {
		BookGridNewActivity shelf = AppDriver.shelf();
		AppDriver.tapCover(shelf, "Grammatica degli animali");
		// Starting the grid through a controller, not openBook, keeps the handle that recreate
		// needs below.
		ActivityController<UnitsGridActivity> controller = AppDriver.start(AppDriver.nextStarted(shelf, 10000));
		AppDriver.cell(controller.get(), 0).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		// A state above 0 shows the download has begun, so the recreation happens mid-download
		// rather than before it.
		assertTrue("the download did not start", AppDriver.idleUntil(() -> state(BOOKTAB, "U01", "U01", "base") > 0, 5000));
		assertNotNull(controller.get().getFragmentManager().findFragmentByTag("f_resources_downloading"));

		// Recreating, as a rotation does, destroys the activity the click was made on while the
		// download runs.
		controller.recreate();
		UnitsGridActivity grid = controller.get();
		assertTrue("the download did not finish", AppDriver.idleUntil(() -> state(BOOKTAB, "U01", "U01", "base") == 100, 20000));
		// A condition that never holds idles a further 200, letting the main looper remove the
		// downloading fragment after the state reaches 100.
		AppDriver.idleUntil(() -> false, 200);
		assertNull(grid.getFragmentManager().findFragmentByTag("f_resources_downloading"));
		assertTrue(new File(book(BOOKTAB, "U01"), "config.xml").isFile());
	}

	@Test
	public void downloadingAKitabooChapterUnpacksItWhereTheReaderReadsItAndOpensIt() {
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
		UnitsGridActivity grid = AppDriver.openBook("Geografia dei fiumi", KITABOO);
		assertTrue(grid instanceof KitabooUnitsGridActivity);
		// Opening the book alone has already unpacked its base, including OPS/book_toc.xml.
		assertTrue("base not unpacked", new File(book(KITABOO, "base"), "OPS/book_toc.xml").isFile());
		assertEquals("Capitolo 1 - Il fiume", cellTitle(grid, 0));
		assertEquals("Capitolo 2 - Il mare", cellTitle(grid, 1));

		AppDriver.cell(grid, 0).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		// Success is seen through the toast, which names the chapter by its id ch1, not by its
		// uuid.
		assertTrue("chapter not downloaded", AppDriver.idleUntil(() -> "Risorsa ch1 scaricata correttamente".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// Chapter state is keyed by chapter id, uuid btbid and type BASE in upper case, unlike the
		// lower-case base of the other book.
		assertEquals(100, state(KITABOO, "ch1", CH1_UUID, "BASE"));
		File ops = new File(book(KITABOO, CH1_UUID), "OPS");
		assertTrue(new File(ops, "p1.xhtml").isFile());
		assertTrue(new File(ops, "p2.xhtml").isFile());
		assertTrue(new File(ops, "resources/lettura.mp3").isFile());

		// the chapter now reads: its title opens it
		AppDriver.cell(grid, 0).findViewById(R.id.tv_title).performClick();
		Intent reader = AppDriver.nextStarted(grid, 5000);
		assertNotNull("the chapter did not open", reader);
		assertEquals(UnitNewActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(KITABOO, reader.getStringExtra("volumeId"));
		assertEquals("ch1", reader.getStringExtra("unitId"));
	}

	@Test
	public void acceptingAChapterUpdateFetchesAgainThePackagesItsFolderHeld() {
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
		UnitsGridActivity grid = AppDriver.openBook("Geografia dei fiumi", KITABOO);
		AppDriver.cell(grid, 0).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		assertTrue(AppDriver.idleUntil(() -> "Risorsa ch1 scaricata correttamente".equals(ShadowToast.getTextOfLatestToast()), 20000));

		// the publisher changes the chapter's text alone
		new UnitResourceManager(app()).updateResourceState(KITABOO, "ch1", CH1_UUID, "BASE", UnitResourceManager.RESOURCE_NEED_UPDATE);
		// A chapter marked RESOURCE_NEED_UPDATE asks first when its title is tapped, instead of
		// opening.
		AppDriver.cell(grid, 0).findViewById(R.id.tv_title).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.dialog_message_chapter_need_update), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File ops = new File(book(KITABOO, CH1_UUID), "OPS");
		// foto.png was not checked after the first download. Waiting for it together with p1.xhtml
		// and lettura.mp3 checks that accepting brings back the folder's packages, not only the
		// text.
		assertTrue(AppDriver.idleUntil(() -> new File(ops, "p1.xhtml").isFile() && new File(ops, "resources/lettura.mp3").isFile()
				&& new File(ops, "resources/foto.png").isFile(), 20000));
	}

	@Test
	public void deletingFromARowReboundToAnotherChapterSparesTheChapterItShowedBefore() {
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
		UnitsGridActivity grid = AppDriver.openBook("Geografia dei fiumi", KITABOO);
		// ch2 is downloaded before ch1, so both are complete before a row is reused.
		AppDriver.cell(grid, 1).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		assertTrue(AppDriver.idleUntil(() -> "Risorsa ch2 scaricata correttamente".equals(ShadowToast.getTextOfLatestToast()), 20000));
		AppDriver.cell(grid, 0).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		assertTrue(AppDriver.idleUntil(() -> "Risorsa ch1 scaricata correttamente".equals(ShadowToast.getTextOfLatestToast()), 20000));
		GridView units = AppDriver.units(grid);
		// The view built for position 1, the ch2 row, is kept to be handed back to the adapter as
		// a recycled view.
		View row = units.getAdapter().getView(1, null, units);

		// the first chapter gets an extra package waiting in the download queue; the row is reused for it
		new UnitResourceManager(app()).updateResourceState(KITABOO, "ch1", CH1_UUID, "ALTRO", UnitResourceManager.RESOURCE_QUEUED);
		// Rebinding that same view at position 0 makes it show ch1; the delete below must act on
		// ch1, not on the ch2 it showed before.
		units.getAdapter().getView(0, row, units);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_delete_unit).getVisibility());
		row.findViewById(R.id.btn_delete_unit).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation is pressed only if a dialog appeared, so the checks below run either
		// way.
		if (confirm != null) confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> false, 200);

		assertEquals("the other chapter was deleted", 100, state(KITABOO, "ch2", CH2_UUID, "BASE"));
		assertTrue(new File(book(KITABOO, CH2_UUID), "OPS").isDirectory());
	}

	@Test
	public void downloadingAResourceChosenFromTheUnitsList() {
		UnitsGridActivity grid = AppDriver.openBook("Grammatica degli animali", BOOKTAB);
		// Opens the choice of what to download for U01 instead of downloading everything.
		AppDriver.cell(grid, 0).findViewById(R.id.btn_scegli_cosa_scaricare).performClick();
		AppDriver.idleUntil(() -> false, 200);
		// The search starts at the decor view, so the list is found wherever in the window it was
		// added.
		View video = row(grid.getWindow().getDecorView(), "Video");
		assertNotNull("no Video row", video);
		video.findViewById(R.id.btn_download).performClick();

		assertTrue("video not downloaded", AppDriver.idleUntil(() -> state(BOOKTAB, "U01", "U01", "video") == 100, 20000));
		assertTrue(new File(book(BOOKTAB, "U01"), "media/clip.mp4").isFile());
		assertTrue(new File(book(BOOKTAB, "U01"), "media/clip.vtt").isFile());
		// Fetching the video alone leaves the base at 0, not downloaded.
		assertEquals("the base stays to download", 0, state(BOOKTAB, "U01", "U01", "base"));
		assertNull("the list did not close", row(grid.getWindow().getDecorView(), "Video"));
	}

	@Test
	public void aDownloadTheServerRefusesShowsTheMessageAndLeavesTheUnitAsItWas() throws IOException {
		// the unit package goes missing on the server after the book was opened
		Path data = serverOfItsOwn();
		UnitsGridActivity grid = AppDriver.openBook("Grammatica degli animali", BOOKTAB);
		// Deleting after openBook leaves U02 listed in the grid while the server no longer has its
		// base.zip.
		delete(data.resolve("books/" + BOOKTAB + "/U02/base.zip"));

		AppDriver.cell(grid, 1).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		assertTrue(AppDriver.idleUntil(() -> "Si \u00e8 verificato un errore nel downoad della risorsa".equals(ShadowToast.getTextOfLatestToast()), 20000));
		AppDriver.idleUntil(() -> false, 200);

		// A refused download opens nothing and removes the downloading fragment, and the checks
		// below show the unit left undownloaded.
		assertNull(shadowOf(grid).getNextStartedActivity());
		assertNull(grid.getFragmentManager().findFragmentByTag("f_resources_downloading"));
		assertEquals(0, state(BOOKTAB, "U02", "U02", "base"));
		assertFalse(new File(book(BOOKTAB, "U02"), "config.xml").exists());
		assertEquals(View.GONE, AppDriver.cell(grid, 1).findViewById(R.id.btn_delete_unit).getVisibility());
	}

	@Test
	public void aUnitChangedOnTheServerAsksToDownloadItsNewVersion() throws IOException {
		Path data = serverOfItsOwn();
		UnitsGridActivity grid = AppDriver.openBook("Grammatica degli animali", BOOKTAB);
		AppDriver.cell(grid, 1).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		// U02 is downloaded once at its current version, so a later change has something to
		// update.
		assertNotNull("the unit did not open", AppDriver.nextStarted(grid, 20000));

		// the publisher changes the unit; the next start syncs the shelf, the cover rereads the manifest
		try (Stream<Path> files = Files.walk(data.resolve("books/" + BOOKTAB + "/U02/base.zip"))) {
			// Times move one hour, 3600_000 ms, past now, so the server's copy reads as newer than
			// the downloaded one.
			FileTime later = FileTime.fromMillis(System.currentTimeMillis() + 3600_000);
			// Files.walk on the zip yields the file itself, or every entry if it is a folder, so
			// each gets the later time.
			for (Path p : (Iterable<Path>) files::iterator) Files.setLastModifiedTime(p, later);
		}
		BookGridNewActivity shelf = AppDriver.shelf();
		// the user taps the cover once the shelf's sync has marked the book's manifest as changed
		assertTrue(AppDriver.idleUntil(() -> new File(book(BOOKTAB, ""), Volume.MANIFEST_NEED_UPDATE).exists(), 10000));
		AppDriver.tapCover(shelf, "Grammatica degli animali");
		grid = AppDriver.<UnitsGridActivity>start(AppDriver.nextStarted(shelf, 10000)).get();
		// The reopened grid marks U02 as having a newer version.
		assertEquals(View.VISIBLE, AppDriver.cell(grid, 1).findViewById(R.id.iv_unit_upgrade).getVisibility());

		AppDriver.cell(grid, 1).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app().getString(R.string.dialog_message_chapter_need_update), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent reader = AppDriver.nextStarted(grid, 20000);
		assertNotNull("the unit did not open", reader);
		assertEquals("U02", reader.getStringExtra("unitId"));
		assertEquals(100, state(BOOKTAB, "U02", "U02", "base"));
	}

	@Test
	public void deletingAUnitReturnsItToNotDownloaded() {
		UnitsGridActivity grid = AppDriver.openBook("Grammatica degli animali", BOOKTAB);
		AppDriver.cell(grid, 1).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		assertNotNull("the unit did not open", AppDriver.nextStarted(grid, 20000));
		// U02 was just downloaded, so its cell now offers deletion.
		View delete = AppDriver.cell(grid, 1).findViewById(R.id.btn_delete_unit);
		assertEquals(View.VISIBLE, delete.getVisibility());

		delete.performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> false, 200);

		// Deletion removes the unit's whole folder, not just its files.
		assertFalse(book(BOOKTAB, "U02").exists());
		assertEquals(0, state(BOOKTAB, "U02", "U02", "base"));
		assertEquals(View.GONE, AppDriver.cell(grid, 1).findViewById(R.id.btn_delete_unit).getVisibility());
	}

	@Test
	public void aFileMissingInTheReaderIsFetchedOnDemand() {
		UnitsGridActivity grid = AppDriver.openBook("Grammatica degli animali", BOOKTAB);
		AppDriver.cell(grid, 0).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		// The reader is started from the intent the grid sent, so the handler below gets a live
		// UnitNewActivity and its unit.
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.nextStarted(grid, 20000)).get();
		AppDriver.idleUntil(() -> false, 200);

		// the reader finds a linked file missing: the manifest tells it which resource holds it
		Volume volume = new VolumeParser(app(), BOOKTAB).getVolume();
		// Finds which resource of U01 lists U01/media/clip.mp4 in the manifest.
		Resource video = ManifestManager.getResourceByFile("U01/media/clip.mp4", new VolumeManager(app()), volume, "U01");
		assertEquals("video", video.getType());
		// manageResource is called directly, as the reader would on a missing link; it shows a
		// dialog titled with the resource's label.
		new ResourceMissingHandler(reader, reader, BOOKTAB, volume.getUnit("U01"), reader.getUnit()).manageResource(video, false, null);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Risorsa \"Video\" mancante", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(AppDriver.idleUntil(() -> "Risorsa Video scaricata correttamente".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(new File(book(BOOKTAB, "U01"), "media/clip.mp4").isFile());
		assertEquals(100, state(BOOKTAB, "U01", "U01", "video"));
		// The reader's single-resource fragment is tagged f_resource_downloading, not the grid's
		// f_resources_downloading.
		assertTrue(AppDriver.idleUntil(() -> reader.getFragmentManager().findFragmentByTag("f_resource_downloading") == null, 3000));
	}

	@Test
	public void offlineABookNeverOpenedAsksToGoOnline() {
		BookGridNewActivity shelf = AppDriver.shelf();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device appear offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		AppDriver.tapCover(shelf, "Grammatica degli animali");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Devi essere online per accedere a questo libro", shadowOf(dialog).getMessage().toString());
		// The shelf opens no grid for a book never opened while offline.
		assertNull(shadowOf(shelf).getNextStartedActivity());
	}

	/** A server of the test's own, on a copy of the stand-in's data that the test may change. */
	private Path serverOfItsOwn() throws IOException {
		// newFolder fails if the folder already exists, so this runs at most once per test.
		Path data = tmp.newFolder("data").toPath();
		// The source is a relative path, resolved against the working directory the tests run in.
		copy(Paths.get("stubs", "server", "data"), data);
		BackendServer server = BackendServer.start(0, data);
		// Recorded so stopServers stops it after the test.
		servers.add(server);
		// commit writes synchronously, so the app reads the new base URL at once.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_test_url", server.baseUrl()).commit();
		AppDriver.bindable(ResourceDownloaderService.class);
		return data;
	}

	@After
	public void stopServers() {
		// Runs after every test; the list is empty unless serverOfItsOwn was called.
		for (BackendServer server : servers) server.stop();
	}

	/** The row of the resources list with this label. */
	private static View row(View view, String label) {
		// Depth-first search. At the ll_list_resources list it checks only the tv_label of its
		// direct children; elsewhere it descends into every child group. It returns null when no
		// row matches.
		if (view.getId() == R.id.ll_list_resources) {
			ViewGroup list = (ViewGroup) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = list.getChildAt(i).findViewById(R.id.tv_label);
				// contentEquals compares with any CharSequence the TextView returns, a styled one
				// included.
				if (label.contentEquals(t.getText())) return list.getChildAt(i);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = row(((ViewGroup) view).getChildAt(i), label);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String cellTitle(UnitsGridActivity grid, int position) {
		return ((TextView) AppDriver.cell(grid, position).findViewById(R.id.tv_title)).getText().toString();
	}

	private static File book(String isbn, String path) {
		// A book's files sit under the local asset path in a folder named by its ISBN. An empty
		// path gives the book folder itself, where the MANIFEST_NEED_UPDATE marker is looked for.
		return new File(((BooktabApplication) app()).getLocalAssetPath(), isbn + File.separator + path);
	}

	private static int state(String isbn, String unitId, String btbid, String type) {
		// Reads the stored state of one resource; the tests compare it with 100 for finished and 0
		// for not downloaded.
		return new UnitResourceManager(app()).getResourceStateNew(isbn, unitId, btbid, type);
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Each path is made relative to the source and resolved on the target, keeping the
				// layout. Files.walk lists a folder before its contents, so folders exist before
				// their files are copied.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target);
			}
		}
	}

	private static void delete(Path dir) throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse order puts a path's descendants before it, so files are deleted before the
			// folders holding them.
			for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
		}
	}
}
