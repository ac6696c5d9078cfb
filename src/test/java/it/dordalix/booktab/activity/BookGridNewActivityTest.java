/*
 * Starts the app from its launcher against the test server from TestBackend, waits for the shelf's
 * first tab to fill, then acts on cells, menus and dialogs and checks the grid, the volume store
 * and the intents the shelf starts. Tests that change the server's books or clock restore them in
 * finally, so later tests find the server as it was. Most checks go through waitFor(), since the
 * sync, covers and fragments arrive later and can only be seen once the looper has run long
 * enough. Cells are found by tab: the fragment of that type, its grid, then the grid's laid-out
 * children.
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
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.fragments.BookgridFragment;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.MessageManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.BackendServer;

/**
 * The bookshelf, reached from the launcher against the backend stand-in, on a tablet screen:
 * its tabs, the sync with the server, covers, order, subject filter, search, favourites,
 * deletion, the last viewed book, books the app can't open as they are, about, the server's
 * messages and the clock check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BookGridNewActivityTest {

	/**
	 * Login name, and also the account whose books dropBook and giveBook change on the server, so
	 * both uses must name the same user.
	 */
	private static final String USER = "studente@example.com";
	/** Free booktab book: "Grammatica degli animali" by Mario Rossi, Italiano. */
	private static final String FREE = "9780000000001";
	/** Kitaboo book of the user's account: "Geografia dei fiumi" by Lucia Bianchi, Geografia. */
	private static final String OWNED = "9780000000002";
	/**
	 * Titles as the grid cells show them; titles() and cell() match on this exact text.
	 */
	private static final String GRAMMATICA = "Grammatica degli animali";
	private static final String GEOGRAFIA = "Geografia dei fiumi";

	/**
	 * Handle from TestBackend.start, used to change books, book properties and the clock.
	 */
	private BackendServer server;
	/**
	 * Set by startShelf(), so leaveTheShelf() has nothing to tear down in a test that never opened
	 * the shelf.
	 */
	private ActivityController<BookGridNewActivity> controller;

	@Before
	public void pointAtBackend() {
		server = TestBackend.start(app());
	}

	/** The user leaves the shelf: its pause lets go of the tap manager, as on a phone. */
	@After
	public void leaveTheShelf() {
		if (controller != null) controller.pause().stop().destroy();
	}

	@Test
	public void listsTheUsersBooksAfterStart() {
		BookGridNewActivity shelf = startShelf(true, 2);

		// With the default order the owned book comes first, and syncing it has also stored its
		// volume.
		assertEquals(Arrays.asList(GEOGRAFIA, GRAMMATICA), titles(shelf, 0));
		assertEquals("La mia libreria", ((ViewPager) shelf.findViewById(R.id.bookpager)).getAdapter().getPageTitle(0));
		assertNotNull(new VolumeManager(app()).getVolume(OWNED));
	}

	@Test
	public void aBookTheServerDropsDisappearsAfterRefresh() {
		BookGridNewActivity shelf = startShelf(true, 2);
		// dropBook returns true once the book is gone from the account; giveBook in finally gives
		// it back for the later tests.
		assertTrue(server.dropBook(USER, OWNED));
		try {
			assertTrue(clickMenu(shelf, R.id.mn_refresh));
			// Waits until the refreshed grid lists only the free book, and the owned volume has
			// been removed from local storage too.
			waitFor(() -> titles(shelf, 0).equals(Arrays.asList(GRAMMATICA)));
			assertNull(new VolumeManager(app()).getVolume(OWNED));
		} finally {
			server.giveBook(USER, OWNED);
		}
	}

	@Test
	public void afterAFailedBookListARefreshStillUpdatesTheShelf() {
		BookGridNewActivity shelf = startShelf(true, 2);
		// a revision the server can't read makes its book list answer an error
		server.setBookProperty(OWNED, "book_revision", "illeggibile");
		try {
			assertTrue(clickMenu(shelf, R.id.mn_refresh));
			// The books response time turning negative marks the failed list, so the revision is
			// restored only after the failure has happened.
			waitFor(() -> ((BooktabApplication) app()).getBooksResponseTime() < 0);
		} finally {
			server.setBookProperty(OWNED, "book_revision", null);
		}
		// The second refresh, after the failure, must still bring the grid in line with the
		// server.
		assertTrue(server.dropBook(USER, OWNED));
		try {
			assertTrue(clickMenu(shelf, R.id.mn_refresh));
			waitFor(() -> titles(shelf, 0).equals(Arrays.asList(GRAMMATICA)));
		} finally {
			server.giveBook(USER, OWNED);
		}
	}

	@Test
	public void coversAreDownloaded() {
		// Not logged in, the shelf lists only the free book.
		BookGridNewActivity shelf = startShelf(false, 1);

		// the sample cover is 120 px wide, the placeholder 150
		waitFor(() -> cell(shelf, 0, GRAMMATICA) != null && ((ImageView) cell(shelf, 0, GRAMMATICA).findViewById(R.id.iv_cover)).getDrawable().getIntrinsicWidth() == 120);
		assertTrue(new VolumeManager(app()).isAvailable(FREE, "covers/" + FREE + ".png"));
	}

	@Test
	public void sortingByAuthorChangesTheOrder() {
		BookGridNewActivity shelf = startShelf(true, 2);
		assertEquals(Arrays.asList(GEOGRAFIA, GRAMMATICA), titles(shelf, 0));

		// The order button opens the panel; the row is clicked through the label's parent, since
		// the parent takes the click.
		shelf.findViewById(R.id.order_books_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((View) textView(shelf.findViewById(R.id.rl_ext_shelves), "Autore (Z-A)").getParent()).performClick();

		waitFor(() -> titles(shelf, 0).equals(Arrays.asList(GRAMMATICA, GEOGRAFIA)));
		// The chosen order is shown with a leading space and is no longer offered in the panel.
		assertEquals(" Autore (Z-A)", ((TextView) shelf.findViewById(R.id.tv_current_books_order)).getText().toString());
		assertNull(textView(shelf.findViewById(R.id.rl_ext_shelves), "Autore (Z-A)"));
	}

	@Test
	public void theSubjectFilterNarrowsTheGrid() {
		BookGridNewActivity shelf = startShelf(true, 2);

		// The subject filter is opened from the toolbar; picking a subject and confirming leaves
		// only that subject's books and shows its name.
		textView(shelf.findViewById(R.id.toolbar), "Tutte le materie").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		textView(dialog.findViewById(R.id.ll_items_container), "Geografia").performClick();
		press(dialog, AlertDialog.BUTTON_POSITIVE);

		waitFor(() -> titles(shelf, 0).equals(Arrays.asList(GEOGRAFIA)));
		assertNotNull(textView(shelf.findViewById(R.id.toolbar), "Geografia"));
	}

	@Test
	public void aSearchFindsABookByPartOfItsTitleAndTheShelfOpensIt() {
		BookGridNewActivity shelf = startShelf(true, 2);
		assertTrue(clickMenu(shelf, R.id.mn_search_popup));
		Intent toSearch = AppDriver.nextStarted(shelf, 1000);
		assertEquals(SearchActivity.class.getName(), toSearch.getComponent().getClassName());
		// The shelf is paused and stopped, as when the search screen covers it.
		controller.pause().stop();

		ActivityController<SearchActivity> searchController = AppDriver.start(toSearch);
		SearchActivity search = searchController.get();
		((SearchView) search.findViewById(R.id.search_view)).setQuery("FIUMI", false);
		waitFor(() -> titles(search, 0).equals(Arrays.asList(GEOGRAFIA)));

		tap(search, 0, GEOGRAFIA);
		waitFor(search::isFinishing);
		controller.restart().resume();
		// Once the search has finished, the shelf is restarted and the search's result is handed
		// to it through its shadow, after which it opens the owned book's units grid.
		shadowOf(shelf).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		Intent next = AppDriver.nextStarted(shelf, 1000);
		assertEquals(KitabooUnitsGridActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(OWNED, next.getStringExtra("volumeId"));
	}

	@Test
	public void aStarPutsABookUnderPreferiti() {
		BookGridNewActivity shelf = startShelf(false, 1);
		// The book is opened once before its star is tapped; shown() then waits for the star to
		// become visible.
		openAndComeBack(shelf, GRAMMATICA);

		shown(shelf, GRAMMATICA, R.id.starred).performClick();

		((ViewPager) shelf.findViewById(R.id.bookpager)).setCurrentItem(2);
		waitFor(() -> titles(shelf, 2).equals(Arrays.asList(GRAMMATICA)));
		assertTrue(new VolumeManager(app()).isStarred(FREE));
	}

	@Test
	public void deleteReturnsABookToNotDownloaded() {
		BookGridNewActivity shelf = startShelf(false, 1);
		openAndComeBack(shelf, GRAMMATICA);
		shown(shelf, GRAMMATICA, R.id.delete_volume).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sei sicuro di voler cancellare il libro dal tuo dispositivo?", shadowOf(sure).getMessage().toString());
		press(sure, AlertDialog.BUTTON_POSITIVE);
		// Two dialogs in a row, each confirmed with its positive button.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		// Done once the cell's delete button is hidden; the manifest file is then gone and tab 1
		// lists no book.
		waitFor(() -> cell(shelf, 0, GRAMMATICA) != null
				&& cell(shelf, 0, GRAMMATICA).findViewById(R.id.delete_volume).getVisibility() != View.VISIBLE);
		assertFalse(new VolumeManager(app()).isAvailable(FREE, "manifest.log.booktabfile"));
		((ViewPager) shelf.findViewById(R.id.bookpager)).setCurrentItem(1);
		waitFor(() -> titles(shelf, 1).isEmpty());
	}

	@Test
	public void theLastViewedRibbonReopensTheBookWhereItWasLeft() {
		BookGridNewActivity shelf = startShelf(false, 1);
		// what the reader stores when the user leaves page 3 of unit U01
		leaveReaderAt(FREE, "U01", 3);
		// The full cycle makes the shelf read again what leaveReaderAt() stored.
		controller.pause().stop().restart().resume();

		// The ribbon opens the units grid on unit U01 at page 3.
		shown(shelf, GRAMMATICA, R.id.last_viewed_book_ribbon).performClick();

		Intent next = AppDriver.nextStarted(shelf, 1000);
		assertEquals(UnitsGridActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(FREE, next.getStringExtra("volumeId"));
		assertEquals("U01", next.getStringExtra("extraOpenUnit"));
		assertEquals(3, next.getIntExtra("pageId", -1));
	}

	@Test
	public void aBookForANewerAppAsksToUpdateIt() {
		// A book version above what the app reads brings up a dialog instead of opening the book;
		// no activity starts within 500.
		server.setBookProperty(OWNED, "version", "4.0");
		try {
			BookGridNewActivity shelf = startShelf(true, 2);
			tap(shelf, 0, GEOGRAFIA);

			assertEquals("Aggiorna l'applicazione alla versione più recente per accedere a questa opera.",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertNull(AppDriver.nextStarted(shelf, 500));
		} finally {
			server.setBookProperty(OWNED, "version", null);
		}
	}

	@Test
	public void aBookWhoseFormatChangedIsReadOnlyUntilDownloadedAgain() {
		BookGridNewActivity shelf = startShelf(true, 2);
		// The stored last page makes the ribbon show on the owned book's cell.
		leaveReaderAt(OWNED, "ch1", 2);
		server.setBookProperty(OWNED, "version", "3.0");
		try {
			assertTrue(clickMenu(shelf, R.id.mn_refresh));
			// After refresh, the changed version marks the stored volume read-only.
			waitFor(() -> new VolumeManager(app()).getVolume(OWNED).isReadOnly());

			shown(shelf, GEOGRAFIA, R.id.last_viewed_book_ribbon).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(shelf.getString(R.string.book_format_version_changed_warning_text), shadowOf(ask).getMessage().toString());
			press(ask, AlertDialog.BUTTON_POSITIVE);

			// deleted, listed again and downloaded anew
			Intent next = AppDriver.nextStarted(shelf, 10000);
			assertEquals(KitabooUnitsGridActivity.class.getName(), next.getComponent().getClassName());
			assertFalse(new VolumeManager(app()).getVolume(OWNED).isReadOnly());
			assertEquals("3.0", new VolumeManager(app()).getVolume(OWNED).getVersion());
		} finally {
			server.setBookProperty(OWNED, "version", null);
		}
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheSite() {
		BookGridNewActivity shelf = startShelf(false, 1);
		assertTrue(clickMenu(shelf, R.id.mn_about));

		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) about.findViewById(R.id.booktab_version)).getText().toString().startsWith("Versione "));
		// The neutral button starts a view intent for the site's address.
		press(about, AlertDialog.BUTTON_NEUTRAL);
		Intent site = AppDriver.nextStarted(shelf, 1000);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.app-homepage.example", site.getDataString());
	}

	@Test
	public void aServerMessageShowsAndCloses() {
		BookGridNewActivity shelf = startShelf(false, 1);
		// The server's message arrives in the fragment tagged f_messages; closing it removes the
		// fragment and empties the message store.
		waitFor(() -> shelf.getFragmentManager().findFragmentByTag("f_messages") != null);

		WebView message = shelf.findViewById(R.id.wv_message);
		assertTrue(shadowOf(message).getLastLoadDataWithBaseURL().data.contains("Benvenuto!"));
		shelf.findViewById(R.id.btn_close_message).performClick();
		waitFor(() -> shelf.getFragmentManager().findFragmentByTag("f_messages") == null);
		assertEquals(0, MessageManager.getInstance(shelf).getMessages().length());
	}

	@Test
	public void aClockOffTheServersByMoreThanAnHourIsPointedOut() {
		// An offset of 2 * 3600 = 7200 seconds, two hours, is past the one hour the test's name
		// gives; the warning's positive button opens the date settings.
		server.setClockOffset(2 * 3600);
		try {
			BookGridNewActivity shelf = startShelf(false, 1);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

			AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(warning).getMessage().toString().startsWith("Sembra che la data e ora del tablet non sia allineata"));
			press(warning, AlertDialog.BUTTON_POSITIVE);
			assertEquals(Settings.ACTION_DATE_SETTINGS, AppDriver.nextStarted(shelf, 1000).getAction());
		} finally {
			server.setClockOffset(0);
		}
	}

	// ------------------------------------------------------------------------------------------

	/**
	 * Launcher, storage permission, MainActivity's checks, then the shelf, until its first tab
	 * lists that many books; loggedIn stores the sample user's login the way the login screen does.
	 */
	private BookGridNewActivity startShelf(boolean loggedIn, int books) {
		if (loggedIn) new AccountManager(app()).setLogin(USER, "studente", USER, 0, "student");
		// The launcher starts MainActivity, which starts the shelf once storage is granted; the
		// shelf's intent is awaited for up to 10000.
		MainActivity main = AppDriver.<MainActivity>start(AppDriver.launcherIntent()).get();
		AppDriver.grantStorage(main);
		controller = AppDriver.start(AppDriver.nextStarted(main, 10000));
		BookGridNewActivity shelf = controller.get();
		// Returns only once the first tab shows exactly that many books.
		waitFor(() -> titles(shelf, 0).size() == books);
		return shelf;
	}

	/** A tap on the cover opens the book's units grid; then the user comes back to the shelf. */
	private void openAndComeBack(BookGridNewActivity shelf, String title) {
		tap(shelf, 0, title);
		Intent grid = AppDriver.nextStarted(shelf, 10000);
		assertEquals(UnitsGridActivity.class.getName(), grid.getComponent().getClassName());
		// A full pause and restart cycle stands for coming back from the units grid.
		controller.pause().stop().restart().resume();
	}

	/** The view of a book's cell on the first tab, once it shows. */
	private static View shown(BookGridNewActivity shelf, String title, int id) {
		View[] view = new View[1];
		// The one-element array lets the lambda hand the found view out; the check repeats until
		// the view is visible.
		waitFor(() -> cell(shelf, 0, title) != null && (view[0] = cell(shelf, 0, title).findViewById(id)).getVisibility() == View.VISIBLE);
		return view[0];
	}

	/** Presses a dialog's button; its click arrives through the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void leaveReaderAt(String isbn, String unit, int page) {
		// commit() writes at once, so the last opened volume is stored before the shelf reads it;
		// updateLastPage must return true for the page to count as stored.
		app().getSharedPreferences("UnitPrefs", Context.MODE_PRIVATE).edit().putString("last_volume_opened", isbn).commit();
		assertTrue(new VolumeManager(app()).updateLastPage(isbn, unit, page));
	}

	private static boolean clickMenu(BookGridNewActivity shelf, int id) {
		// Returns whether the toolbar's menu handled the item.
		return ((Toolbar) shelf.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
	}

	private static void tap(FragmentActivity activity, int tab, String title) {
		GridView grid = grid(activity, tab);
		View cell = cell(activity, tab, title);
		int position = grid.getPositionForView(cell);
		// The position comes from the cell itself, and performItemClick reaches the grid's item
		// listener as a tap would.
		grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
	}

	private static GridView grid(FragmentActivity activity, int tab) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// The tab index is compared with the fragment's type, and only a fragment whose view
			// exists counts.
			if (f instanceof BookgridFragment && ((BookgridFragment) f).getFragmentType() == tab && f.getView() != null) {
				return f.getView().findViewById(R.id.dgv_books);
			}
		}
		// Null while no fragment of that tab has a view; titles() and cell() then report nothing.
		return null;
	}

	/** The titles on the visible cells of the tab's grid, in order. */
	private static List<String> titles(FragmentActivity activity, int tab) {
		List<String> titles = new ArrayList<>();
		GridView grid = grid(activity, tab);
		// Only laid-out children are read and hidden cells are skipped, so a book outside the
		// grid's view is not listed.
		for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (cell.getVisibility() == View.VISIBLE) titles.add(((TextView) cell.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	private static View cell(FragmentActivity activity, int tab, String title) {
		GridView grid = grid(activity, tab);
		for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			// Unlike titles(), this matches hidden cells too.
			if (title.equals(((TextView) cell.findViewById(R.id.title)).getText().toString())) return cell;
		}
		return null;
	}

	/** The first shown TextView (or button, or check box) under root with exactly this text. */
	private static TextView textView(View root, String text) {
		// Depth first; a view that is not visible hides its whole subtree, and the text must match
		// exactly.
		if (root == null || root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = textView(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void waitFor(BooleanSupplier condition) {
		// idleUntil returns false when the limit passes first, and the test then fails here.
		assertTrue(AppDriver.idleUntil(condition, 10000));
	}
}
