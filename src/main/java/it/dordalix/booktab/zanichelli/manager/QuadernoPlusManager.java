/*
 * Stores and reads notebook notes in SQLite through the shared DatabaseManager: a note row in
 * notezanichelli, its pages in notepagezanichelli and the items drawn on each page in
 * noteitemzanichelli, all linked by note_uuid and page_uuid. Every method opens the database, runs
 * its statements and calls closeDatabase in a finally block, so no method holds a handle between
 * calls. Loading is layered: getNote calls getNotePages, which calls getNoteItems for each page,
 * and each of these opens its own handle after the previous one is closed. saveCache and
 * restoreCache snapshot one note into the three parallel cache tables and copy it back, so an
 * editing session can be undone.
 */
package it.dordalix.booktab.zanichelli.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.manager.DatabaseManager;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.zanichelli.core.NoteItem;
import it.dordalix.booktab.zanichelli.core.NoteItemDrawable;
import it.dordalix.booktab.zanichelli.core.NoteItemFake;
import it.dordalix.booktab.zanichelli.core.NoteItemImage;
import it.dordalix.booktab.zanichelli.core.NoteItemShape;
import it.dordalix.booktab.zanichelli.core.NoteItemText;
import it.dordalix.booktab.zanichelli.core.NotePage;
import it.dordalix.booktab.zanichelli.core.QuadernoPlus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no cached rows; every call reads or writes the database directly, so two instances see the
 * same data.
 */
public class QuadernoPlusManager {

	/**
	 * Obtained once from the DatabaseManager singleton; each method pairs openDatabase with
	 * closeDatabase on it.
	 */
	private DatabaseManager mDatabaseManager = null;
	/**
	 * Passed to VolumeManager, UnitManager and the NoteItem constructors when rows are turned into
	 * objects.
	 */
	private Context mContext = null;

	/**
	 * The context is kept only for building other objects; no database work happens here.
	 */
	public QuadernoPlusManager( Context context ) {
		mContext = context;
		mDatabaseManager = DatabaseManager.getInstance();
	}

	/***************************************
	 * NOTE
	 ***************************************/

	public long create( String noteUUID, String volumeId, String unitId, String pageId, String pageUUID, String title ) {
		// A single Date is used for both values, so a new note starts with created equal to
		// updated.
		Date now = new Date();
		return create( noteUUID, volumeId, unitId, pageId, pageUUID, title, now, now );
	}

	/**
	 * Inserts one note row. Both dates are stored as epoch milliseconds from getTime, so a null
	 * date throws NullPointerException before the insert runs.
	 */
	public long create( String noteUUID, String volumeId, String unitId, String pageId, String pageUUID, String title, Date created, Date updated ) {

		// Stays -1 if the open or the insert throws, which matches what SQLiteDatabase.insert
		// returns on failure, so callers test for -1 in both cases.
		long identifier = -1;
		SQLiteDatabase db = null;

		try {
			db = mDatabaseManager.openDatabase();

			ContentValues values = new ContentValues();
			values.put( "note_uuid", noteUUID );
			values.put( "volume_id", volumeId );
			values.put( "unit_id", unitId );
			values.put( "page_btbid", pageId );
			values.put( "page_id", pageUUID );
			values.put( "title", title );
			values.put( "created", created.getTime() );
			values.put( "updated", updated.getTime() );

			// On success this is the new row's _id, the value getNote(long) looks up.
			identifier = db.insert( "notezanichelli", null, values );
		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", "Errore creazione quaderno plus", e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return identifier;
	}

	/**
	 * Writes only the geometry and stacking order; the item's value column is left as it is,
	 * unlike updateNoteItem.
	 */
	public boolean updateItemPosition( NoteItem<?> item ) {

		ContentValues values = new ContentValues();
		values.put( "x", item.getX() );
		values.put( "y", item.getY() );
		values.put( "w", item.getW() );
		values.put( "h", item.getH() );
		values.put( "z", item.getZ() );

		String[] where = { item.getUUID() };

		int count = 0;
		SQLiteDatabase db = null;

		try {
			db = mDatabaseManager.openDatabase();

			// Matches on item_uuid, so an item that was never inserted with addNoteItem updates
			// zero rows.
			count = db.update( "noteitemzanichelli", values, "item_uuid = ?", where );
		} catch ( SQLiteException e ) {} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		// True only when exactly one row changed: 0 rows (unknown uuid or a caught
		// SQLiteException) and 2 or more rows with the same item_uuid both give false.
		return count == 1;

	}

	/**
	 * Same as updateItemPosition but also stores the item's value; returns true only for exactly
	 * one matched row.
	 */
	public boolean updateNoteItem( NoteItem<?> item ) {

		ContentValues values = new ContentValues();
		values.put( "x", item.getX() );
		values.put( "y", item.getY() );
		values.put( "w", item.getW() );
		values.put( "h", item.getH() );
		values.put( "z", item.getZ() );
		// The value string holds the item's content as the item type encodes it; this class never
		// parses it.
		values.put( "value", item.getValue() );

		String[] where = { item.getUUID() };

		int count = 0;
		SQLiteDatabase db = null;

		try {
			db = mDatabaseManager.openDatabase();

			count = db.update( "noteitemzanichelli", values, "item_uuid = ?", where );
		} catch ( SQLiteException e ) {} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return count == 1;

	}

	/**
	 * Links a page uuid to a note. The created time set here is what getNotePages sorts on, so
	 * pages come back in the order they were added.
	 */
	public long addNotePage( String note_uuid, String page_uuid ) {

		SQLiteDatabase db = null;
		long identifier = -1;
		try {
			db = mDatabaseManager.openDatabase();

			Date now = new Date();

			ContentValues values = new ContentValues();
			values.put( "note_uuid", note_uuid );
			values.put( "page_uuid", page_uuid );
			values.put( "created", now.getTime() );

			identifier = db.insert( "notepagezanichelli", null, values );
		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return identifier;
	}

	/**
	 * Same insert as addNotePage(String, String), taking both uuids from the NotePage object.
	 */
	public long addNotePage( NotePage notePage ) {

		SQLiteDatabase db = null;
		long identifier = -1;
		try {
			db = mDatabaseManager.openDatabase();

			// A new timestamp is always used; any creation time carried by the NotePage is not
			// stored.
			Date now = new Date();

			ContentValues values = new ContentValues();
			values.put( "note_uuid", notePage.getNoteUUID() );
			values.put( "page_uuid", notePage.getUUID() );
			values.put( "created", now.getTime() );

			identifier = db.insert( "notepagezanichelli", null, values );
		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return identifier;
	}

	/**
	 * Returns the page_uuid of the page added just before the given page row, or "" when there is
	 * none or the query fails.
	 */
	public String getPreviousPage( String note_uuid, long notePageId ) {

		SQLiteDatabase db = null;
		// The empty string, not null, is what callers receive when no earlier page exists.
		String previousPageUUID = "";

		try {

			db = mDatabaseManager.openDatabase();

			// Only rows with a smaller _id are candidates, then the newest created wins. Example:
			// page rows with _id 3, 5 and 8 and notePageId 8 leave 3 and 5; with created DESC the
			// row created later, normally 5, is returned.
			Cursor c = db.query( "notepagezanichelli", new String[] { "page_uuid" },
					"note_uuid = ? AND _id < ? ", new String[] { note_uuid, String.valueOf( notePageId ) },
					null, null, "created DESC" );

			// Only the first row of the sorted cursor is read.
			if ( c.moveToNext() ) {
				previousPageUUID = c.getString( c.getColumnIndexOrThrow( "page_uuid" ) );
			}

			c.close();

		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return previousPageUUID;
	}

	/**
	 * Inserts one item row carrying its note, page, type, geometry and value; returns the new _id
	 * or -1.
	 */
	public long addNoteItem( NoteItem<?> item ) {

		SQLiteDatabase db = null;
		long identifier = -1;
		try {

			db = mDatabaseManager.openDatabase();

			Date now = new Date();

			ContentValues values = new ContentValues();
			values.put( "note_uuid", item.getNote_uuid() );
			values.put( "page_uuid", item.getPage_uuid() );
			values.put( "item_uuid", item.getUUID() );
			values.put( "item_type", item.getType() );
			values.put( "x", item.getX() );
			values.put( "y", item.getY() );
			values.put( "w", item.getW() );
			values.put( "h", item.getH() );
			values.put( "z", item.getZ() );
			values.put( "value", item.getValue() );
			// A positive created time from the item is kept, so items copied or re-inserted keep
			// their original order in getNoteItems; 0 or a negative value gets the current time
			// instead.
			if ( item.getCreated() > 0 ) {
				values.put( "created", item.getCreated() );
			} else {
				values.put( "created", now.getTime() );
			}

			identifier = db.insert( "noteitemzanichelli", null, values );

		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return identifier;
	}

	/**
	 * Empties the three cache tables for one note; the live tables are not touched.
	 */
	public void clearCache( String noteId ) {

		Log.d( "BOOKTAB", "Clear cache " + noteId );

		SQLiteDatabase db = null;

		String[] where = { noteId };

		try {
			db = mDatabaseManager.openDatabase();

			// The three deletes run as separate statements with no transaction, so a failure
			// partway leaves later cache tables uncleared; the exception is logged by message
			// only.
			db.delete( "notezanichellicache", "note_uuid = ?", where );
			db.delete( "notepagezanichellicache", "note_uuid = ?", where );
			db.delete( "noteitemzanichellicache", "note_uuid = ?", where );
		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage() );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

	}

	/**
	 * Snapshots the note's live rows into the cache tables so restoreCache can bring them back.
	 */
	public void saveCache( String noteId ) {

		// The cache is cleared first because the insert-selects below append rows; without it a
		// second save would duplicate every page and item in the cache.
		clearCache( noteId );

		Log.d( "BOOKTAB", "Save cache " + noteId );

		SQLiteDatabase db = null;

		try {
			db = mDatabaseManager.openDatabase();

			// Copies the note row with its dates; _id is not in the column list, so the cache row
			// gets its own id.
			db.execSQL( "insert into notezanichellicache "
					+ "( note_uuid, volume_id, unit_id, page_btbid, page_id, title, created, updated ) "
					+ "select note_uuid, volume_id, unit_id, page_btbid, page_id, title, created, updated  "
					+ "from notezanichelli  where note_uuid = ? ", new Object[] { noteId } );

			db.execSQL( "insert into notepagezanichellicache ( note_uuid, page_uuid, created ) "
					+ "select note_uuid, page_uuid, created "
					+ "from notepagezanichelli where note_uuid = ? ", new Object[] { noteId } );

			// The item copy lists no created column, so cached items are stored without the live
			// created time.
			db.execSQL( "insert into noteitemzanichellicache( note_uuid, page_uuid, item_uuid, item_type, x, y, w, h, z, value ) "
					+ "select note_uuid, page_uuid, item_uuid, item_type, x, y, w, h, z, value "
					+ "from noteitemzanichelli where note_uuid = ? ", new Object[] { noteId } );
		} catch ( Exception e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

	}

	/**
	 * Deletes the live rows of this note, then refills the live tables from the cache tables, then
	 * empties the cache for the note. The three insert-selects copy only this note's rows from the
	 * cache tables.
	 */
	public void restoreCache( String noteId ) {

		// The live rows are deleted before the copy-back, so a note whose cache was never saved
		// ends up with no rows at all.
		Log.d( "BOOKTAB", "Restore cache " + noteId );
		SQLiteDatabase db = null;

		try {
			db = mDatabaseManager.openDatabase();

			// The same single-element argument array serves all three deletes.
			String[] where = { noteId };

			// The three live deletes and inserts run one by one without a transaction; an
			// exception after a delete leaves the note partly removed, and the catch only logs it.
			db.delete( "notezanichelli", "note_uuid = ?", where );
			db.delete( "notepagezanichelli", "note_uuid = ?", where );
			db.delete( "noteitemzanichelli", "note_uuid = ?", where );

			// Restored rows get new _id values, so ids returned earlier by create or addNotePage
			// no longer match.
			db.execSQL( "insert into notezanichelli "
					+ "( note_uuid, volume_id, unit_id, page_btbid, page_id, title, created, updated ) "
					+ "select note_uuid, volume_id, unit_id, page_btbid, page_id, title, created, updated  "
					+ "from notezanichellicache where note_uuid = ? ", new Object[] { noteId } );

			db.execSQL( "insert into notepagezanichelli ( note_uuid, page_uuid, created ) "
					+ "select note_uuid, page_uuid, created "
					+ "from notepagezanichellicache where note_uuid = ? ", new Object[] { noteId } );

			db.execSQL( "insert into noteitemzanichelli( note_uuid, page_uuid, item_uuid, item_type, x, y, w, h, z, value ) "
					+ "select note_uuid, page_uuid, item_uuid, item_type, x, y, w, h, z, value "
					+ "from noteitemzanichellicache where note_uuid = ? ", new Object[] { noteId } );

			// Called before the finally block closes this handle, so clearCache opens and closes
			// the database while this method still holds it open.
			clearCache( noteId );

		} catch ( Exception e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}
	}

	/**
	 * Despite the parameter name, values is stored as the note's title; the updated time is not
	 * changed here.
	 */
	public boolean save( String noteUUID, String values ) {

		ContentValues _values = new ContentValues();
		// The whole string replaces the title column of the matched note.
		_values.put( "title", values );

		String[] where = { noteUUID };

		int count = 0;
		SQLiteDatabase db = null;

		try {
			db = mDatabaseManager.openDatabase();

			count = db.update( "notezanichelli", _values, "note_uuid = ?", where );
		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return count == 1;

	}

	/**
	 * Sets the note's updated column to the current time in milliseconds; true only when exactly
	 * one note row matched.
	 */
	public boolean updateLastUpdate( String noteUUID ) {

		ContentValues _values = new ContentValues();
		_values.put( "updated", new Date().getTime() );

		String[] where = { noteUUID };

		int count = 0;
		SQLiteDatabase db = null;

		try {
			db = mDatabaseManager.openDatabase();

			count = db.update( "notezanichelli", _values, "note_uuid = ?", where );
		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return count == 1;

	}

	/**
	 * Removes the note, its pages and its items from the live tables; cache rows for the note are
	 * left in place.
	 */
	public boolean delete( String noteUUID ) {
		boolean ret = false;
		SQLiteDatabase db = null;

		String[] where = { noteUUID };

		try {
			db = mDatabaseManager.openDatabase();

			db.delete( "notezanichelli", "note_uuid = ?", where );
			db.delete( "notepagezanichelli", "note_uuid = ?", where );
			db.delete( "noteitemzanichelli", "note_uuid = ?", where );
		} catch ( SQLiteException e ) {

		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return ret;

	}

	/**
	 * Empties all six tables, live and cache, for every note.
	 */
	public boolean deleteAll() {
		boolean ret = false;
		SQLiteDatabase db = null;

		try {
			db = mDatabaseManager.openDatabase();

			db.delete( "notezanichelli", null, null );
			db.delete( "notepagezanichelli", null, null );
			db.delete( "noteitemzanichelli", null, null );

			// The cache tables are cleared as well, so no earlier snapshot can be restored
			// afterwards.
			db.delete( "notezanichellicache", null, null );
			db.delete( "notepagezanichellicache", null, null );
			db.delete( "noteitemzanichellicache", null, null );
		} catch ( SQLiteException e ) {

		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return ret;

	}

	/**
	 * Deletes every note of one volume, one note at a time through delete, which opens and closes
	 * the database for each note.
	 */
	public void deleteByVolume( String volumeId ) {
		try {
			// getNotesByVolume throws for a null volumeId; that exception lands in the catch below
			// and nothing is deleted.
			for ( String noteUUID : getNotesByVolume( volumeId ) ) {
				delete( noteUUID );
			}
		} catch ( Exception e ) {
			// A failure stops the loop, so notes listed after the failing one stay in the
			// database.
			Log.e( "Error while deleting by volume: ", e );
		}
	}

	/**
	 * Looks the note up by its row _id; the null uuid makes getNote(long, String) use the _id
	 * filter.
	 */
	public QuadernoPlus getNote( long id ) {
		return getNote( id, null );
	}

	/**
	 * Looks the note up by uuid; -1 is passed as the id, and the id filter is then never used.
	 */
	public QuadernoPlus getNote( String noteUUID ) {
		return getNote( -1, noteUUID );
	}

	/**
	 * Reads one note row and then attaches its pages and their items; returns null when no row
	 * matches or the query fails.
	 */
	public QuadernoPlus getNote( long id, String noteUUID ) {

		QuadernoPlus note = null;

		SQLiteDatabase db = null;
		try {
			db = mDatabaseManager.openDatabase();

			String[] projection = { "_id", "note_uuid", "volume_id", "unit_id", "page_btbid", "note_uuid", "page_id", "title", "created", "updated" };

			// The _id filter is the default and is replaced entirely whenever a uuid is given, so
			// the id is ignored in that case.
			String selection = "_id = ? ";
			String[] selectionArgs = { Long.toString( id ) };
			// Example: getNote(7, "abc") filters on note_uuid = "abc" only.
			if ( noteUUID != null ) {
				selection = "note_uuid = ? ";
				selectionArgs = new String[] { noteUUID };
			}

			Cursor c = db.query( "notezanichelli", projection, selection, selectionArgs, null, null, null );

			// Only the first matching row is used, so if several rows share a uuid the others are
			// ignored.
			if ( c.moveToFirst() ) {
				note = new QuadernoPlus();
				note._id = c.getLong( c.getColumnIndexOrThrow( "_id" ) );
				note.note_uuid = c.getString( c.getColumnIndexOrThrow( "note_uuid" ) );
				note.volume_id = c.getString( c.getColumnIndexOrThrow( "volume_id" ) );
				note.unit_id = c.getString( c.getColumnIndexOrThrow( "unit_id" ) );
				note.page_btbid = c.getString( c.getColumnIndexOrThrow( "page_btbid" ) );
				note.page_id = c.getString( c.getColumnIndexOrThrow( "page_id" ) );
				note.title = c.getString( c.getColumnIndexOrThrow( "title" ) );
				note.created = c.getLong( c.getColumnIndexOrThrow( "created" ) );
				note.updated = c.getLong( c.getColumnIndexOrThrow( "updated" ) );
			}
			c.close();

		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		// Pages are loaded after the handle is closed, because getNotePages opens its own; on a
		// missing note this step is skipped.
		if ( note != null ) {
			note.setNotePages( this.getNotePages( note.note_uuid ) );
		}

		return note;

	}

	/***************************************
	 * NOTE PAGE ITEM
	 ***************************************/

	public int deleteNotePageItem( String item_uuid ) {

		// Returns how many item rows were deleted, 0 when none match or on a caught
		// SQLiteException.
		String[] where = { item_uuid };
		int count = 0;
		SQLiteDatabase db = null;

		try {
			db = mDatabaseManager.openDatabase();

			count = db.delete( "noteitemzanichelli", "item_uuid = ?  ", where );

		} catch ( SQLiteException e ) {
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}
		return count;
	}

	/**
	 * Removes every item of one type, such as "text" or "tratti", from one page; errors are
	 * swallowed.
	 */
	public void deleteNotePageItemType( String page_uuid, String item_type ) {
		String[] where = { page_uuid, item_type };
		SQLiteDatabase db = null;

		try {
			db = mDatabaseManager.openDatabase();

			// The type string has to match the stored item_type exactly; the values getNoteItem
			// recognises are "text", "image", "tratti" and "shape".
			db.delete( "noteitemzanichelli", "page_uuid = ? AND item_type = ? ", where );

		} catch ( SQLiteException e ) {

		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

	}

	/**
	 * Clears all items from one page but keeps the page row, so the page still appears in
	 * getNotePages with no items.
	 */
	public void deleteNoteItems( String page_uuid ) {
		String[] where = { page_uuid };
		SQLiteDatabase db = null;

		try {
			db = mDatabaseManager.openDatabase();

			db.delete( "noteitemzanichelli", "page_uuid = ?", where );

		} catch ( SQLiteException e ) {

		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}
	}

	/***************************************
	 * NOTE PAGE
	 ***************************************/

	public void deleteNotePage( String page_uuid ) {
		// Removes the page link row and then every item with that page_uuid, from every note.
		SQLiteDatabase db = null;

		try {

			db = mDatabaseManager.openDatabase();
			String[] where = { page_uuid };

			// The page row goes first; if the item delete then fails, its items stay in the table
			// with no page row that lists them.
			db.delete( "notepagezanichelli", "page_uuid = ?", where );

			db.delete( "noteitemzanichelli", "page_uuid = ?", where );

		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}
	}

	/**
	 * Returns the note's pages oldest first, each filled with its items; an empty list when there
	 * are none or the query fails.
	 */
	public ArrayList<NotePage> getNotePages( String note_uuid ) {

		ArrayList<NotePage> notePages = new ArrayList<NotePage>();

		SQLiteDatabase db = null;
		try {

			db = mDatabaseManager.openDatabase();

			// The pages come back in created order, which addNotePage sets to the insert time.
			Cursor c = db.query( "notepagezanichelli", new String[] { "page_uuid" },
					"note_uuid = ? ", new String[] { note_uuid }, null, null, "created ASC" );

			NotePage notePage = null;
			while ( c.moveToNext() ) {
				notePage = new NotePage( note_uuid );
				notePage.setUUID( c.getString( c.getColumnIndexOrThrow( "page_uuid" ) ) );
				notePages.add( notePage );
			}

			c.close();

		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		// Items are loaded after the page cursor and handle are closed, one getNoteItems call and
		// one database open per page.
		for ( NotePage np : notePages ) {
			np.setItems( this.getNoteItems( note_uuid, np.getUUID() ) );
		}

		return notePages;

	}

	/**
	 * Builds one item object from its row, choosing the subclass from item_type; returns null when
	 * the uuid is not found.
	 */
	public NoteItem<?> getNoteItem( String item_uuid ) {

		SQLiteDatabase db = null;
		NoteItem<?> item = null;
		try {

			db = mDatabaseManager.openDatabase();

			Cursor c = db.query( "noteitemzanichelli",
					new String[] { "page_uuid", "note_uuid", "item_uuid", "item_type", "x", "y", "w", "h", "z", "value", "created" },
					"item_uuid = ? ", new String[] { item_uuid }, null, null, null );

			// Only the first matching row is read.
			if ( c.moveToNext() ) {
				String type = c.getString( c.getColumnIndexOrThrow( "item_type" ) );
				// The type check calls equals on the column value, so a row whose item_type is
				// NULL throws NullPointerException, which the SQLiteException catch does not
				// handle.
				if ( type.equals( "text" ) ) {
					item = new NoteItemText( mContext );
				} else if ( type.equals( "image" ) ) {
					item = new NoteItemImage( mContext );
				} else if ( type.equals( "tratti" ) ) {
					item = new NoteItemDrawable( mContext );
				} else if ( type.equals( "shape" ) ) {
					item = new NoteItemShape( mContext );
				} else {
					// Any other type string gives a NoteItemFake, so rows of unknown type still
					// load and keep their uuid, geometry and value.
					item = new NoteItemFake( mContext );
				}
				item.setPage_uuid( c.getString( c.getColumnIndexOrThrow( "page_uuid" ) ) );
				item.setNote_uuid( c.getString( c.getColumnIndexOrThrow( "note_uuid" ) ) );
				item.setUUID( c.getString( c.getColumnIndexOrThrow( "item_uuid" ) ) );
				// The stored string goes to setOriginalValue; how it becomes the item's content
				// depends on each NoteItem subclass.
				item.setOriginalValue( c.getString( c.getColumnIndexOrThrow( "value" ) ) );
				item.setX( c.getInt( c.getColumnIndexOrThrow( "x" ) ) );
				item.setY( c.getInt( c.getColumnIndexOrThrow( "y" ) ) );
				item.setW( c.getInt( c.getColumnIndexOrThrow( "w" ) ) );
				item.setH( c.getInt( c.getColumnIndexOrThrow( "h" ) ) );
				item.setZ( c.getInt( c.getColumnIndexOrThrow( "z" ) ) );
				item.setCreated( c.getLong( c.getColumnIndexOrThrow( "created" ) ) );
			}

			c.close();

		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return item;
	}

	/**
	 * Loads the items of one page of a note, or of the whole note when page_uuid is null, in
	 * creation order.
	 */
	public ArrayList<NoteItem<?>> getNoteItems( String note_uuid, String page_uuid ) {

		ArrayList<NoteItem<?>> notePageItems = new ArrayList<NoteItem<?>>();

		SQLiteDatabase db = null;
		try {

			db = mDatabaseManager.openDatabase();

			// The note filter always applies; the page filter is added only for a non-null
			// page_uuid.
			String selection = "note_uuid = ? ";
			String[] selectionArgs = { note_uuid };

			// Example: getNoteItems("n1", null) returns every item of note n1 across all its
			// pages; getNoteItems("n1", "p2") returns only page p2's items.
			if ( page_uuid != null ) {
				selection = "note_uuid = ? AND page_uuid = ? ";
				selectionArgs = new String[] { note_uuid, page_uuid };
			}

			// Sorted by created ascending, so items keep their insertion order, which is why
			// addNoteItem preserves a positive created time.
			Cursor c = db.query( "noteitemzanichelli",
					new String[] { "item_uuid", "page_uuid", "item_type", "x", "y", "w", "h", "z", "value", "created" },
					selection, selectionArgs, null, null, "created" );

			NoteItem<?> item = null;
			while ( c.moveToNext() ) {
				String type = c.getString( c.getColumnIndexOrThrow( "item_type" ) );
				if ( type.equals( "text" ) ) {
					item = new NoteItemText( mContext );
				} else if ( type.equals( "image" ) ) {
					item = new NoteItemImage( mContext );
				} else if ( type.equals( "tratti" ) ) {
					item = new NoteItemDrawable( mContext );
				} else if ( type.equals( "shape" ) ) {
					item = new NoteItemShape( mContext );
				} else {
					item = new NoteItemFake( mContext );
				}
				// note_uuid comes from the argument rather than the row; the filter makes them
				// equal.
				item.setNote_uuid( note_uuid );
				item.setPage_uuid( c.getString( c.getColumnIndexOrThrow( "page_uuid" ) ) );
				item.setUUID( c.getString( c.getColumnIndexOrThrow( "item_uuid" ) ) );
				item.setOriginalValue( c.getString( c.getColumnIndexOrThrow( "value" ) ) );
				item.setX( c.getInt( c.getColumnIndexOrThrow( "x" ) ) );
				item.setY( c.getInt( c.getColumnIndexOrThrow( "y" ) ) );
				item.setW( c.getInt( c.getColumnIndexOrThrow( "w" ) ) );
				item.setH( c.getInt( c.getColumnIndexOrThrow( "h" ) ) );
				item.setZ( c.getInt( c.getColumnIndexOrThrow( "z" ) ) );
				item.setCreated( c.getLong( c.getColumnIndexOrThrow( "created" ) ) );

				notePageItems.add( item );
			}

			c.close();

		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return notePageItems;

	}

	/**
	 * True when the notes table holds at least one row; false when it is empty or on a caught
	 * SQLiteException.
	 */
	public boolean hasNotes() {
		SQLiteDatabase db = null;

		boolean ret = false;

		try {
			db = mDatabaseManager.openDatabase();

			// The limit of "1" stops the read after one row, since only existence is needed.
			Cursor c = db.query( "notezanichelli", new String[] { "_id" },
					null, null, null, null, null, "1" );

			ret = c.moveToNext();

			c.close();

		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return ret;

	}

	/**
	 * Returns the uuids of all notes of one volume; throws for a null volumeId, which is checked
	 * after the database is opened so the finally block still closes it.
	 */
	public ArrayList<String> getNotesByVolume( String volumeId ) throws Exception {

		ArrayList<String> output = new ArrayList<String>();
		SQLiteDatabase db = null;
		try {

			db = mDatabaseManager.openDatabase();

			String projection[] = new String[] { "note_uuid" };

			// A plain Exception, not SQLiteException, so it is not caught here and reaches the
			// caller.
			if ( volumeId == null ) {
				throw new Exception( "Volume non può essere nullo." );
			}

			String selection = "volume_id = ? ";
			String[] selectionArgs = { volumeId };

			Cursor c = db.query( "notezanichelli", projection, selection, selectionArgs, null, null, null );

			while ( c.moveToNext() ) {
				output.add( c.getString( c.getColumnIndexOrThrow( "note_uuid" ) ) );
			}
			c.close();

		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return output;

	}

	/**
	 * Recupera la lista dei quaderni filtrando per volume, unit e pagina
	 * 
	 * @return ArrayList<QuadernoPlus>
	 */

	public ArrayList<QuadernoPlus> getNotes( String volumeId, String unitId, String pageId ) {

		// Builds the list of notes for the given filters, adding volume and unit titles; skips
		// notes whose volume is unknown.
		ArrayList<QuadernoPlus> output = new ArrayList<QuadernoPlus>();
		SQLiteDatabase db = null;
		try {
			db = mDatabaseManager.openDatabase();

			// Null selection and args make the query return every note when volumeId is null.
			String selection = null;
			String[] selectionArgs = null;
			String[] projection = new String[] { "_id", "note_uuid", "volume_id", "unit_id", "page_id", "page_btbid", "title", "created", "updated" };

			// The filters narrow in order: unitId is used only with a volumeId, and pageId only
			// with both. Example: ("V", null, "P") filters on volume V alone and ignores "P".
			if ( volumeId != null ) {
				if ( unitId != null ) {
					if ( pageId != null ) {
						selection = "volume_id = ? AND unit_id = ? AND page_id = ? ";
						selectionArgs = new String[] { volumeId, unitId, pageId };
					} else {
						selection = "volume_id = ? AND unit_id = ? ";
						selectionArgs = new String[] { volumeId, unitId };
					}
				} else {
					selection = "volume_id = ? ";
					selectionArgs = new String[] { volumeId };
				}
			}

			// Sorted by volume, unit and page ascending, then newest note first within a page;
			// only created is descending.
			Cursor c = db.query( "notezanichelli", projection, selection, selectionArgs, null, null, "volume_id, unit_id, page_id, created DESC" );

			// The title maps live only for this call, so each volume is fetched at most once per
			// listing.
			VolumeManager volumeManager = new VolumeManager( mContext );
			HashMap<String, String> volumeTitles = new HashMap<String, String>();
			UnitManager unitManager = new UnitManager( mContext );
			HashMap<String, String> unitTitles = new HashMap<String, String>();
			QuadernoPlus n = null;
			while ( c.moveToNext() ) {
				n = new QuadernoPlus();
				n._id = c.getLong( c.getColumnIndexOrThrow( "_id" ) );
				n.note_uuid = c.getString( c.getColumnIndexOrThrow( "note_uuid" ) );

				n.volume_id = c.getString( c.getColumnIndexOrThrow( "volume_id" ) );
				// A null or empty volume_id skips the lookup and leaves volume_title unset, yet
				// the note is still listed.
				if ( n.volume_id != null && !"".equals( n.volume_id ) ) {
					if ( !volumeTitles.containsKey( n.volume_id ) ) {
						VolumeBase volume = volumeManager.getVolume( n.volume_id );
						// A volume_id with no matching volume makes this note drop out of the
						// result; nothing is stored in the map, so later notes of the same volume
						// are looked up and skipped again.
						if ( volume == null ) {
							Log.e( "ZNM", "Ho un appunto per il volume " + n.volume_id + " che non esiste!" );
							// The continue skips the rest of the row, so unit, page and date
							// fields are never read for it.
							continue;
						}
						volumeTitles.put( n.volume_id, volume.getTitle() );
					}
					n.volume_title = volumeTitles.get( n.volume_id );
				}

				n.unit_id = c.getString( c.getColumnIndexOrThrow( "unit_id" ) );
				// Unit titles are fetched with both the volume and unit ids and stored by unit id;
				// a null or empty unit_id leaves unit_title unset.
				if ( n.unit_id != null && !"".equals( n.unit_id ) ) {
					if ( !unitTitles.containsKey( n.volume_id ) ) {
						String unitTitle = unitManager.getUnitTitle( n.volume_id, n.unit_id );
						unitTitles.put( n.unit_id, unitTitle );
					}
					n.unit_title = unitTitles.get( n.unit_id );
				}

				n.page_id = c.getString( c.getColumnIndexOrThrow( "page_id" ) );
				n.page_btbid = c.getString( c.getColumnIndexOrThrow( "page_btbid" ) );
				n.title = c.getString( c.getColumnIndexOrThrow( "title" ) );
				n.created = c.getLong( c.getColumnIndexOrThrow( "created" ) );
				n.updated = c.getLong( c.getColumnIndexOrThrow( "updated" ) );

				output.add( n );
			}
			c.close();

		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return output;

	}

	/**
	 * Lists each distinct volume_id found in the notes table, including a null entry if any note
	 * has no volume.
	 */
	public ArrayList<String> getVolumes() {

		ArrayList<String> output = new ArrayList<String>();
		SQLiteDatabase db = null;
		try {

			db = mDatabaseManager.openDatabase();

			// The first argument true makes this a SELECT DISTINCT, so a volume with many notes
			// appears once.
			Cursor c = db.query( true, "notezanichelli", new String[] { "volume_id" }, null, null, null, null, null, null );

			while ( c.moveToNext() ) {
				output.add( c.getString( c.getColumnIndexOrThrow( "volume_id" ) ) );
			}
			c.close();

		} catch ( SQLiteException e ) {
			Log.e( "BOOKTAB", e.getMessage(), e );
		} finally {
			if ( db != null ) {
				mDatabaseManager.closeDatabase();
			}
		}

		return output;

	}

	/**
	 * Does nothing; every other method already closes the database before it returns, so there is
	 * nothing left to release here.
	 */
	public void close() {
	}

}
