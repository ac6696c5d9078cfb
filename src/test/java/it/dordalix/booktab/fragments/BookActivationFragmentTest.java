/*
 * Robolectric tests of the shelf's book-activation tab. Each test opens a logged-in shelf through
 * LoggedInShelf and reaches the tab by clicking the fourth view in the tab strip's first child.
 * Two tests use sendACode to type and send a code, then pump the main looper with
 * AppDriver.idleUntil so the answer can arrive; they differ in whether the shelf is still alive
 * when it does. The third test logs in with loggedWith 0, and the tab then shows a panel for
 * linking an account instead of the code form.
 */
package it.dordalix.booktab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BookGridNewActivity;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.LoggedInShelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Book activation by code, the shelf's "Attiva libro" tab. The backend stand-in stands in for a
 * licence server: it refuses every code (-2801), and the user reads why.
 */
@RunWith(RobolectricTestRunner.class)
public class BookActivationFragmentTest {

	@Test
	public void aCodeIsRefusedWithItsMessage() {
		// a user who logged in with a Zanichelli account
		BookGridNewActivity shelf = LoggedInShelf.open("studente@example.com", "studente", "student", 1);
		sendACode(shelf);
		// Any alert dialog counts as the answer; idleUntil gives up after 10 s and returns false,
		// which fails the test with "no answer".
		assertTrue("no answer", AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));

		AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The server's refusal carries a different message, so this checks the wording the app
		// itself shows for that error.
		assertEquals("Il codice di attivazione non è valido.\n\nSe il problema persiste contatta l'assistenza.",
				shadowOf(refusal).getMessage().toString());
		// After a refusal the form stays usable: the send button is enabled again and the code
		// container is still shown, so the user can retry.
		assertTrue(shelf.findViewById(R.id.send_activation_code_button).isEnabled());
		assertTrue(shelf.findViewById(R.id.activation_container).isShown());
	}

	@Test
	public void aRefusalArrivingAfterTheUserLeftIsDropped() {
		ActivityController<BookGridNewActivity> screen = LoggedInShelf.screen("studente@example.com", "studente", "student", 1);
		sendACode(screen.get());
		// the user leaves the shelf before the answer comes
		screen.pause().stop().destroy();
		// The condition never holds, so this just runs the main looper for the full 2 s and lets
		// the late answer be handled.
		AppDriver.idleUntil(() -> false, 2000);
		// A null here means an answer that arrives after destroy shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aUserWithoutZanichelliAccountIsSentToLinkIt() {
		BookGridNewActivity shelf = LoggedInShelf.open("studente@example.com", "studente", "student");
		PagerSlidingTabStrip tabs = shelf.findViewById(R.id.tabs);
		((ViewGroup) tabs.getChildAt(0)).getChildAt(3).performClick();
		// This waits up to 2 s for the tab's content to be inflated; the link button only exists
		// once it is.
		AppDriver.idleUntil(() -> shelf.findViewById(R.id.link_account_button) != null, 2000);

		assertTrue(shelf.findViewById(R.id.not_zanichelli_user_container).isShown());
		assertFalse(shelf.findViewById(R.id.activation_container).isShown());
		shelf.findViewById(R.id.link_account_button).performClick();
		// The link button leads to page 0 of the pager, with the publisher panel placed in
		// rl_flipbar.
		assertEquals(0, ((ViewPager) shelf.findViewById(R.id.bookpager)).getCurrentItem());
		assertTrue("no publisher panel", shelf.getFragmentManager().findFragmentById(R.id.rl_flipbar) instanceof EditoriFragment);
	}

	/** The "Attiva libro" tab, a code typed in it and sent. */
	private static void sendACode(BookGridNewActivity shelf) {
		PagerSlidingTabStrip tabs = shelf.findViewById(R.id.tabs);
		((ViewGroup) tabs.getChildAt(0)).getChildAt(3).performClick();
		// The input field only exists once the tab's fragment has been inflated, so this waits up
		// to 2 s before typing.
		AppDriver.idleUntil(() -> shelf.findViewById(R.id.activation_code_input_field) != null, 2000);
		((EditText) shelf.findViewById(R.id.activation_code_input_field)).setText("ABCD-1234");
		shelf.findViewById(R.id.send_activation_code_button).performClick();
	}
}
