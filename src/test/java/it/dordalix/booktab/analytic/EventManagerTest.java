package it.dordalix.booktab.analytic;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.dordalix.booktab.analytic.events.base.LoginEvent;
import it.dordalix.booktab.analytic.events.base.StopAppEvent;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The analytics queue: what the app queues is sent when the shelf shows, and what cannot be sent
 * waits until it is a month old.
 */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

	/**
	 * One manager instance serves every test here; each test reads the queue as the earlier ones
	 * left it.
	 */
	private final EventManager events = EventManager.getInstance(app());

	@Before
	public void pointAtBackend() {
		TestBackend.start(app());
	}

	@Test
	public void queuedEventsReachTheServerAndLeaveTheQueue() throws Exception {
		String user = UUID.randomUUID() + "@example.com";
		new LoginEvent(app(), null, user, "student");
		// At least two rows must be queued, so that the "sent" list checked below names more than
		// one id.
		assertTrue(events.countEvents() > 1);

		AppDriver.openShelf();

		// The random address appears only in this run's events, so older traffic on the server
		// cannot satisfy the wait, which gives up after 10 s.
		assertTrue(AppDriver.idleUntil(() -> TestBackend.server().analyticsEvents().toString().contains(user), 10000));
		// in their place the record of the send
		EventRow record = null;
		for (EventRow row : events.getEvents("100", 0)) {
			assertFalse("Login".equals(row.event));
			if ("EventsStopSend".equals(row.event)) record = row;
		}
		// The record stays null when no "EventsStopSend" row was found, and this line then fails
		// with a NullPointerException.
		JSONArray sent = new JSONObject(record.payload).getJSONArray("sent");
		assertTrue(sent.length() > 1);
		for (int i = 0; i < sent.length(); i++) assertNull(events.getEvent(sent.getString(i)));
	}

	@Test
	public void unsentEventsStayQueuedUntilTheyAreAMonthOld() {
		StopAppEvent old = new StopAppEvent(null, false);
		// 31 days in milliseconds: 31 × 24 × 60 × 60 × 1000 = 2,678,400,000. That is above the int
		// maximum, so the 31L keeps the product in long.
		old.setTimestamp(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
		EventListener.getInstance(app()).queue(old);
		int queued = events.countEvents();

		// a send the server refuses keeps the events, marked as failed
		events.setAnalyticBaseUrl(TestBackend.server().baseUrl() + "/nessuno");
		events.startSender();
		assertTrue(AppDriver.idleUntil(() -> EventManager.STATUS_ERROR.equals(events.getEvents("1", 0).get(0).status), 10000));
		// A refused send removes nothing from the queue.
		assertEquals(queued, events.countEvents());

		// offline the queue is cleaned: the old event goes, and the cleaning is recorded
		events.startCleaner();
		ArrayList<EventRow> left = events.getEvents("" + queued, 0);
		// The count is unchanged because one row goes out (the old event) and one comes in (the
		// cleaning record).
		assertEquals(queued, left.size());
		for (EventRow row : left) assertFalse("StopApp".equals(row.event));
		// The cleaning record is the last row of the list.
		assertEquals("EventsCleaned", left.get(queued - 1).event);
	}
}
