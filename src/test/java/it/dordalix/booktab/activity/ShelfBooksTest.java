package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The books the shelf lists after the start: the free ones for a user who is not logged in, and
 * those of the account too for a user who is (on a tablet's screen, where both covers fit).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ShelfBooksTest {

	private static final String FREE_BOOK = "Grammatica degli animali";
	private static final String ACCOUNT_BOOK = "Geografia dei fiumi";

	@Before
	public void pointAtBackend() {
		// Points the app at the test backend before anything starts.
		TestBackend.start(app());
	}

	@Test
	public void notLoggedInGetsOnlyTheFreeBooks() {
		List<String> shown = shelfAfterStart();
		assertTrue(shown.toString(), shown.contains(FREE_BOOK));
		assertFalse(shown.toString(), shown.contains(ACCOUNT_BOOK));
	}

	@Test
	public void loggedInGetsTheAccountsBooksToo() {
		// what the login screen stores once the server accepted the user
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
		List<String> shown = shelfAfterStart();
		assertTrue(shown.toString(), shown.contains(FREE_BOOK));
		assertTrue(shown.toString(), shown.contains(ACCOUNT_BOOK));
	}

	/** Starts the app from the launcher and waits for the shelf to list the server's books. */
	private static List<String> shelfAfterStart() {
		Activity main = AppDriver.start(AppDriver.launcherIntent()).get();
		// Storage is granted before waiting, so the start screen can go on to the shelf.
		AppDriver.grantStorage(main);
		// The launcher screen must start the shelf within 10 s.
		Intent next = AppDriver.nextStarted(main, 10000);
		assertEquals(BookGridNewActivity.class.getName(), next.getComponent().getClassName());
		// Texts are read from the whole window, covers included.
		View shelf = AppDriver.start(next).get().getWindow().getDecorView();
		List<String> shown = new ArrayList<>();
		AppDriver.idleUntil(() -> {
			// The list is rebuilt on every poll, so it holds only what the last pass saw.
			shown.clear();
			texts(shelf, shown);
			// The wait ends on the free book alone: the account's book must be listed by the same
			// pass to count as shown.
			return shown.contains(FREE_BOOK);
		}, 10000);
		return shown;
	}

	private static void texts(View view, List<String> out) {
		// A view that is not visible is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
