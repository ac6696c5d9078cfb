/*
 * Robolectric tests of the first start of a new version over data left by an older one. One test
 * covers BooktabApplication.onCreate, which compares the stored version, and the other covers the
 * database helper's upgrade path. Each test builds the old state by hand, runs the upgrade once
 * and checks the result.
 */
package it.dordalix.booktab;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import it.dordalix.booktab.analytic.EventManager;
import it.dordalix.booktab.analytic.EventRow;
import it.dordalix.booktab.db.BooktabDbHelper;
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
		// The cast requires the Robolectric application to be a BooktabApplication.
		BooktabApplication application = (BooktabApplication) app();
		// what version 300 left behind: its version and the book metadata it cached
		application.getSharedPreferences(BooktabApplication.K_BT_SETTINGS, Context.MODE_PRIVATE).edit().putInt("btVersion", 300).commit();
		// One cached metadata row, confirmed on the next line, so the later count of zero shows
		// that the migration removed it.
		new MetaInfManager(application).create("9780000000001", "Italiano", "Editore", "1", "2020", "1", "Titolo", "", "Autore", "", "");
		assertEquals(1, new MetaInfManager(application).getCount());
		EventManager events = EventManager.getInstance(application);
		// Events already queued before onCreate are counted, so only the new ones are checked
		// below.
		int queued = events.countEvents();

		// the process of the new version (320) starts
		application.onCreate();

		// the migration below 550 drops the cached metadata
		assertEquals(0, new MetaInfManager(application).getCount());
		// btVersion now holds 320, the version the test build runs.
		assertEquals(320, application.getSharedPreferences(BooktabApplication.K_BT_SETTINGS, Context.MODE_PRIVATE).getInt("btVersion", 0));
		// the update event, and no install event again
		ArrayList<EventRow> added = events.getEvents("10", 0);
		// Removes the events that existed before, which assumes getEvents lists older events
		// first.
		added.subList(0, queued).clear();
		assertEquals(1, added.size());
		assertEquals("Update", added.get(0).event);
		JSONObject payload = new JSONObject(added.get(0).payload);
		// The payload records both ends of the upgrade.
		assertEquals(300, payload.getInt("oldversion"));
		assertEquals(320, payload.getInt("newversion"));
	}

	@Test
	public void aDatabaseFromVersion99IsUpgradedAndItsVolumesGetTheirId() {
		BooktabDbHelper helper = new BooktabDbHelper(app());
		// what a version 99 install left on disk: a volume without plusbook
		SQLiteDatabase db = SQLiteDatabase.create(null);
		// create(null) gives an in-memory database that is discarded on close. The test starts
		// from the current schema and strips it back instead of writing the old schema out in
		// full.
		helper.onCreate(db);
		db.execSQL("drop table metainfdata");
		db.execSQL("drop table filemap");
		// The index is dropped first, because SQLite will not drop a column that an index uses.
		db.execSQL("drop index volume_id_idx");
		// Each column is removed from both volume and volumecopy, which carry the same columns.
		for (String column : new String[]{"last_unit", "last_page", "starred", "all_ord", "downloaded_ord", "star_ord", "volume_id", "format", "book_revision", "is_read_only"}) {
			db.execSQL("alter table volume drop column " + column);
			db.execSQL("alter table volumecopy drop column " + column);
		}
		db.execSQL("alter table unitresource drop column decompressed_size");
		// A NULL plusbook is the old data the upgrade has to cope with.
		db.execSQL("insert into volume (isbn, plusbook) values ('A', NULL)");

		// the new version opens it
		helper.onUpgrade(db, 99, BooktabDbHelper.DATABASE_VERSION);
		try (Cursor meta = db.rawQuery("select * from metainfdata", null)) {
			assertNotEquals(-1, meta.getColumnIndex("normalized_title"));
		}
		// The upgrade fills volume_id from the isbn, so the row inserted as 'A' now has volume_id
		// 'A'.
		assertEquals("A", DatabaseUtils.stringForQuery(db, "select volume_id from volume where isbn = 'A'", null));
		db.close();
	}
}
