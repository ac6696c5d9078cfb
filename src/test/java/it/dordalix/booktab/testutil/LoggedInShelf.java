package it.dordalix.booktab.testutil;

import static it.dordalix.booktab.testutil.AppDriver.app;

import it.dordalix.booktab.activity.BookGridNewActivity;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.VolumeManager;

import org.robolectric.android.controller.ActivityController;

/**
 * The bookshelf of a user who has logged in: the login form's result (the stored credentials) is
 * in place, the app is started from the launcher against the backend stand-in and the shelf has
 * loaded the user's books.
 */
public final class LoggedInShelf {

	private LoggedInShelf() {
	}

	public static BookGridNewActivity open(String username, String password, String role) {
		return open(username, password, role, 0);
	}

	/** loggedWith: how the user logged in (0 plain, 1 with a Zanichelli account). */
	public static BookGridNewActivity open(String username, String password, String role, int loggedWith) {
		return screen(username, password, role, loggedWith).get();
	}

	/** The same, with the screen's controller, to leave it as the user does. */
	public static ActivityController<BookGridNewActivity> screen(String username, String password, String role, int loggedWith) {
		TestBackend.start(app());
		new AccountManager(app()).setLogin(username, password, username, loggedWith, role);
		ActivityController<BookGridNewActivity> shelf = AppDriver.shelfScreen();
		// the shelf fetches the user's books and stores them (the free book is everyone's)
		AppDriver.idleUntil(() -> new VolumeManager(app()).getVolume("9780000000001") != null, 10000);
		return shelf;
	}
}
