/*
 * Drives the shelf's settings panel through menu clicks and dialogs, then checks the effects on
 * storage, bookmarks, toasts, preferences and the error reports the backend received. Each test
 * first runs TestBackend.start from the @Before, then AppDriver.openShelf, which waits up to 10 s
 * for a loaded book list. The two move tests share moveFromSettings: it makes the app's
 * StorageService bindable, then clicks through the picker and both confirmations. It leaves the
 * main looper unrun, so each caller decides how far the move gets before it checks.
 */
package it.dordalix.booktab.fragments;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BookGridNewActivity;
import it.dordalix.booktab.activity.LockedActivity;
import it.dordalix.booktab.activity.MainActivity;
import it.dordalix.booktab.manager.BookmarkManager;
import it.dordalix.booktab.manager.StorageManager;
import it.dordalix.booktab.service.StorageService;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;
import it.dordalix.booktab.util.BTLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings panel of the shelf (menu "Impostazioni"): moving the data to another storage,
 * resetting all contents, the error-report switch and the test server's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuSettingsCustomFragmentTest {

	/** The running service, held as the system holds it. */
	private StorageService service;

	/**
	 * Runs before every test, so each one talks to the backend TestBackend starts; the test URL
	 * read later in the error-report test is the one saved by the time setup is over.
	 */
	@Before
	public void pointAtBackend() {
		TestBackend.start(app());
	}

	@Test
	public void movingTheDataToAnotherStorageLocksMovesAndUnlocks() throws IOException {
		BookGridNewActivity shelf = AppDriver.openShelf();
		StorageManager storage = new StorageManager(app());
		File source = new File(storage.getCurrentStorageDirectory(), "Booktab");
		// a file of the user's data on the current storage
		Files.write(new File(source, "data/appunto.txt").toPath(), "appunto".getBytes());
		// the storage the picker offers, with the app's folder a device has on it
		File target = new File(app().getExternalFilesDirs(null)[0], "Android/data/it.dordalix.booktab/files");
		// The destination must exist; without this line the service refuses the move, which is the
		// case the next test checks.
		target.mkdirs();
		moveFromSettings(shelf);
		// Runs only one queued task, enough for the lock to be taken while the move is still
		// unfinished, so the next assertion sees the locked state.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(storage.isLocked());
		// a relaunch meanwhile shows the lock screen
		MainActivity relaunched = AppDriver.<MainActivity>start(AppDriver.launcherIntent()).get();
		// While the storage is locked, the launcher's MainActivity hands over to the lock screen
		// instead of the shelf.
		assertEquals(LockedActivity.class.getName(), shadowOf(relaunched).getNextStartedActivity().getComponent().getClassName());

		// The move runs off the main looper; idleUntil keeps running the looper and polls every 20
		// ms for up to 10 s until the lock is released.
		assertTrue(AppDriver.idleUntil(() -> !storage.isLocked(), 10000));
		assertEquals("Spostamento iniziato", ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity takes entries off the shelf's queue in order, so this reads the
		// lock screen the shelf itself opened when the move began.
		assertEquals(LockedActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		// The current storage becomes the target folder itself, and the data sits under its
		// Booktab subfolder, the same layout as the source.
		assertEquals(target.getAbsolutePath(), storage.getCurrentStorageDirectory());
		assertEquals("appunto", new String(Files.readAllBytes(new File(target, "Booktab/data/appunto.txt").toPath())));
		// The source folder is removed after the unlock, so this waits for it separately.
		assertTrue("the old folder is left", AppDriver.idleUntil(() -> !source.exists(), 10000));
	}

	@Test
	public void aMoveToAMissingFolderShowsTheServicesReasonOnTheLockScreen() {
		BookGridNewActivity shelf = AppDriver.openShelf();
		// the storage the picker offers, without the app's folder on it
		assertFalse(new File(app().getExternalFilesDirs(null)[0], "Android/data/it.dordalix.booktab/files").exists());
		moveFromSettings(shelf);
		// The lock screen the shelf opens is what shows the service's error, so it has to be
		// started before the dialog can appear.
		AppDriver.<LockedActivity>start(AppDriver.nextStarted(shelf, 10000));
		assertTrue(AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Il path di destinazione non esiste".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
		// A failed move leaves the storage unlocked.
		assertFalse(new StorageManager(app()).isLocked());
	}

	@Test
	public void resetAllEmptiesTheShelf() throws IOException {
		BookGridNewActivity shelf = AppDriver.openShelf();
		// the user's contents: a file on the storage and a bookmark
		File file = new File(((BooktabApplication) app()).getLocalPath(), "data/appunto.txt");
		Files.write(file.toPath(), "appunto".getBytes());
		new BookmarkManager(app()).create("", "9780000000001", "U01", "", 1);

		shadowOf(shelf).clickMenuItem(R.id.mn_settings);
		// Lets the settings fragment appear so its reset button can be found on the shelf.
		shadowOf(Looper.getMainLooper()).idle();
		shelf.findViewById(R.id.btn_reset_all).performClick();
		confirmLatestDialog();

		// The reset completes asynchronously; its toast marks the point after which the file and
		// the bookmark are checked.
		assertTrue(AppDriver.idleUntil(() -> "Reset completato".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(file.exists());
		assertTrue(new BookmarkManager(app()).getVolumes().isEmpty());
	}

	@Test
	public void errorReportsFollowTheirSwitchAndOnlyAValidTestUrlIsSaved() {
		BookGridNewActivity shelf = AppDriver.openShelf();
		shadowOf(shelf).clickMenuItem(R.id.mn_settings);
		shadowOf(Looper.getMainLooper()).idle();

		((ToggleButton) shelf.findViewById(R.id.toogle_button_enable_btlogger)).setChecked(false);
		BTLogger.postLog(shelf, "segnalazione spenta", null, null);
		((ToggleButton) shelf.findViewById(R.id.toogle_button_enable_btlogger)).setChecked(true);
		BTLogger.postLog(shelf, "segnalazione accesa", null, new IOException("zip rotto"));
		assertTrue(AppDriver.idleUntil(() -> TestBackend.server().errorReports().toString().contains("segnalazione accesa"), 10000));
		// This absence check runs only after the later report has arrived.
		assertFalse(TestBackend.server().errorReports().toString().contains("segnalazione spenta"));
		// The exception passed to postLog travels with the report, so its message appears in what
		// the server stored.
		assertTrue(TestBackend.server().errorReports().toString().contains("zip rotto"));

		String url = PreferenceManager.getDefaultSharedPreferences(app()).getString("pref_test_url", null);
		EditText testUrl = shelf.findViewById(R.id.et_test_url);
		testUrl.setText("non è un indirizzo");
		shelf.findViewById(R.id.btn_test_url).performClick();
		assertEquals("URL non valido", ShadowToast.getTextOfLatestToast());
		// An invalid URL is rejected with a toast and the saved preference keeps its previous
		// value.
		assertEquals(url, PreferenceManager.getDefaultSharedPreferences(app()).getString("pref_test_url", null));
		// Adding a trailing slash gives a different but still valid URL, so the save is visible as
		// a change.
		testUrl.setText(url + "/");
		shelf.findViewById(R.id.btn_test_url).performClick();
		assertEquals("URL Salvato", ShadowToast.getTextOfLatestToast());
		assertEquals(url + "/", PreferenceManager.getDefaultSharedPreferences(app()).getString("pref_test_url", null));
	}

	/**
	 * Settings, the storage picker's first storage, both confirmations, with the app's
	 * StorageService running as the system runs it for whoever binds it.
	 */
	private void moveFromSettings(BookGridNewActivity shelf) {
		Intent intent = new Intent(app(), StorageService.class);
		// Creating the service before the clicks matters, because the storage picker's flow binds
		// it.
		service = Robolectric.buildService(StorageService.class, intent).create().get();
		// Registers the service's binder for this intent, so a bindService call with it is handed
		// this instance under Robolectric.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), StorageService.class), service.onBind(intent));

		shadowOf(shelf).clickMenuItem(R.id.mn_settings);
		shadowOf(Looper.getMainLooper()).idle();
		shelf.findViewById(R.id.btn_storage_directory_kitkat).performClick();
		// Picks the first storage the picker lists, the same external files folder the tests
		// prepare or check.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		confirmLatestDialog();
		// the confirmation alone: the move itself has not started yet
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Clicks the positive button of the dialog on screen.
	 */
	private static void confirmLatestDialog() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted, such as the next dialog, before the caller asks for the
		// latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
