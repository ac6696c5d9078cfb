package it.dordalix.booktab;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import it.dordalix.booktab.analytic.EventManager;
import it.dordalix.booktab.analytic.EventRow;
import it.dordalix.booktab.manager.MetaInfManager;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the process: the version checks of BooktabApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class BooktabApplicationTest {

	@Test
	public void anUpgradeFromAnOlderVersionRunsItsMigrationAndQueuesTheUpdateEvent() throws Exception {
		// The Robolectric application has already run onCreate once. The test runs it again below
		// to play a new start.
		BooktabApplication application = (BooktabApplication) app();
		// what version 300 left behind: its version and the book metadata it cached
		application.getSharedPreferences(BooktabApplication.K_BT_SETTINGS, Context.MODE_PRIVATE).edit().putInt("btVersion", 300).commit();
		// One metadata row, so the migration's deletion can be seen as 1 becoming 0.
		new MetaInfManager(application).create("9780000000001", "Italiano", "Editore", "1", "2020", "1", "Titolo", "", "Autore", "", "");
		assertEquals(1, new MetaInfManager(application).getCount());
		EventManager events = EventManager.getInstance(application);
		// Events already queued before the start, so that only those added by onCreate are
		// checked.
		int queued = events.countEvents();

		// the process of the new version (320) starts
		application.onCreate();

		// the migration below 550 drops the cached metadata
		assertEquals(0, new MetaInfManager(application).getCount());
		// After the migration the stored version is the new one, so a further start would not
		// migrate again.
		assertEquals(320, application.getSharedPreferences(BooktabApplication.K_BT_SETTINGS, Context.MODE_PRIVATE).getInt("btVersion", 0));
		// the update event, and no install event again
		ArrayList<EventRow> added = events.getEvents("10", 0);
		// The earlier events are assumed to come first in the list, so dropping them leaves only
		// the new ones.
		added.subList(0, queued).clear();
		assertEquals(1, added.size());
		assertEquals("Update", added.get(0).event);
		JSONObject payload = new JSONObject(added.get(0).payload);
		// The payload carries both versions, read from the stored preference and from the running
		// app.
		assertEquals(300, payload.getInt("oldversion"));
		assertEquals(320, payload.getInt("newversion"));
	}
}
