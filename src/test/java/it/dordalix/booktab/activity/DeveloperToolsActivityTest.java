/*
 * Checks that developer mode turns on from the account panel and leads through the developer tools
 * to the analytics queue, whose send-all empties it onto the server. The @Before stores a
 * logged-in student, so the shelf opens with an account. The test moves from shelf to tools to
 * analytics in order, starting each screen from the intent the screen before it started.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventManager;
import it.dordalix.booktab.analytic.EventRow;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Developer mode: eight taps on the user name in the account panel turn it on; the shelf then
 * offers the developer tools, which lead to the analytics queue.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperToolsActivityTest {

	@Before
	public void loggedInUser() {
		TestBackend.start(app());
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
	}

	@Test
	public void theDeveloperSwitchShowsTheDeveloperTools() {
		BookGridNewActivity shelf = AppDriver.openShelf();
		shadowOf(shelf).clickMenuItem(R.id.mn_flipbar);
		shadowOf(Looper.getMainLooper()).idle();
		// Eight taps on the user name are the switch; the tv_account_dev row turning visible is
		// what shows developer mode is on.
		for (int i = 0; i < 8; i++) shelf.findViewById(R.id.tv_account).performClick();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.tv_account_dev).getVisibility());

		// The menu is rebuilt so that the toolbar's developer item is read after the switch, not
		// from the menu built before it.
		shelf.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((Toolbar) shelf.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mn_developer).isVisible());
		shadowOf(shelf).clickMenuItem(R.id.mn_developer);
		DeveloperToolsActivity tools = AppDriver.<DeveloperToolsActivity>start(AppDriver.nextStarted(shelf, 1000)).get();
		tools.findViewById(R.id.btn_analytics).performClick();
		Intent queue = AppDriver.nextStarted(tools, 1000);
		AnalyticsActivity analytics = AppDriver.<AnalyticsActivity>start(queue).get();

		TextView counter = analytics.findViewById(R.id.tv_event_counter);
		// The queue must hold something before the send, or the final checks could pass with
		// nothing sent.
		assertFalse("Eventi in coda: 0".equals(counter.getText().toString()));
		// The first queued event and the number of events the server already holds are read before
		// the send, so only what this send adds is checked afterwards.
		EventRow first = EventManager.getInstance(app()).getEvents("1", 0).get(0);
		int sent = TestBackend.server().analyticsEvents().size();
		analytics.findViewById(R.id.btn_send_all).performClick();
		// The counter reading zero is the sign that the send has finished and the queue is empty.
		assertTrue(AppDriver.idleUntil(() -> "Eventi in coda: 0".equals(counter.getText().toString()), 10000));
		List<String> arrived = TestBackend.server().analyticsEvents();
		// Only the events that arrived after the send are searched, for the created value of the
		// event read before it.
		assertTrue(arrived.subList(sent, arrived.size()).toString().contains("\"created\":" + first.created));
	}
}
