/*
 * Stores notes in the SQLite table "note" through a BooktabDbHelper, with create, update, delete
 * and read operations keyed either by the row _id or by a UUID string. Each method takes its own
 * database handle from the helper, runs one statement and closes the handle in a finally block, so
 * no connection is held open between calls. A SQLiteException is caught inside each method and
 * turned into a fallback result: -1 for inserts, false for updates and deletes, and null or an
 * empty list for reads. Rows are mapped into Note objects column by column by name, and close
 * releases the helper itself.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.db.BooktabDbHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class NoteManager {

	/**
	 * Shared by every method for opening handles; only close() closes the helper itself.
	 */
	private BooktabDbHelper mDbHelper;

	/**
	 * Holds one row of the note table; created and updated are milliseconds since the epoch, as
	 * produced by Date.getTime in this class.
	 */
	public class Note {
		public long _id;
		public String uuid;
		public String title;
		public String text;
		public long created;
		public long updated;
	}

	public NoteManager(Context con) {
		mDbHelper = new BooktabDbHelper(con);
	}
	
	/**
	 * Inserts a new note with a fresh random UUID, the fixed default title and empty text. Returns
	 * the new row id, or -1 if the insert reports failure or a SQLiteException is caught.
	 */
	public long create() {
		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();
			// A single Date is used so that created and updated start out with exactly the same
			// timestamp.
			Date d = new Date();
			
			ContentValues values = new ContentValues();
			values.put("uuid", UUID.randomUUID().toString());
			values.put("title", "Senza titolo");
			values.put("text", "");
			values.put("created", d.getTime());
			values.put("updated", d.getTime());
			
			long result = db.insert("note", null, values);
			return result;
		} catch (SQLiteException e) {
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}

		return -1;
	}

	/**
	 * Stores the caller's values as given, including both timestamps, instead of reading the
	 * clock. The result is the row id, or -1 on failure, as in the other create.
	 */
	public long create(String uuid, String title, String text, long created, long updated) {
		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("uuid", uuid);
			values.put("title", title);
			values.put("text", text);
			values.put("created", created);
			values.put("updated", updated);
			
			long result = db.insert("note", null, values);
			return result;
		} catch (SQLiteException e) {
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}

		return -1;
	}

	/**
	 * Returns true only when the update touched exactly one row; an id with no matching row gives
	 * a count of 0 and so false.
	 */
	public boolean updateUUID(long id, String uuid) {
		boolean result = false;

		String where = "_id = ?";
		// The id is bound as a string argument, so id 42 becomes "42" and is matched against _id.
		String[] whereArgs = { Long.toString(id) };

		ContentValues values = new ContentValues();
		values.put("uuid", uuid);

		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();
			int ret = db.update("note", values, where, whereArgs);
			if (ret == 1) {
				result = true;
			}
		} catch (SQLiteException e) {
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}
	
	/**
	 * Overwrites title and text and sets updated to the current time, leaving uuid and created
	 * unchanged. Returns true only when exactly one row was updated.
	 */
	public boolean save(long id, String title, String text) {
		boolean result = false;
		
		Date d = new Date();
		
		String where = "_id = ?";
		String[] whereArgs = { Long.toString(id) };

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("text", text);
		values.put("updated", d.getTime());

		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();
			int ret = db.update("note", values, where, whereArgs);
			
			if (ret == 1) {
				result = true;
			}
		} catch (SQLiteException e) {
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}
	
	/**
	 * Returns true when at least one row with this _id was removed.
	 */
	public boolean delete(long id) {
		boolean result = false;

		String where = "_id = ?";
		String[] whereArgs = { Long.toString(id) };

		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();
			int ret = db.delete("note", where, whereArgs);

			if (ret > 0) {
				result = true;
			}
		} catch (SQLiteException e) {
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	/**
	 * Removes every row whose uuid equals the argument and returns true if the deleted count is
	 * above zero.
	 */
	public boolean delete(String uuid) {
		boolean result = false;

		String where = "uuid = ?";
		String[] whereArgs = { uuid };

		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();
			int ret = db.delete("note", where, whereArgs);

			if (ret > 0) {
				result = true;
			}
		} catch (SQLiteException e) {
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	public boolean deleteAll() {
		boolean result = false;

		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();
			// A null where clause makes this delete every row in the table.
			db.delete("note", null, null);
		} catch (SQLiteException e) {
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	/**
	 * Returns the row with this _id as a Note, or null when no row matches or a SQLiteException is
	 * caught.
	 */
	public Note getNote(long id) {
		Note n = null;

		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getReadableDatabase();

			String[] projection = { "_id", "uuid", "title", "text", "created", "updated" };

			String selection = "_id = ? ";
			String[] selectionArgs = { Long.toString(id) };

			Cursor cursor = db.query("note", // Nome tabella
					projection, // Colonne da restituire
					selection, // Colonne per la clausola WHERE
					selectionArgs, // Valori per la clausola WHERE
					null, // Don't group the rows
					null, // Don't filter by row groups
					null); // The sort order

			// moveToFirst is false on an empty result, so n stays null and null is returned.
			if (cursor.moveToFirst()) {
				n = new Note();
				n._id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				n.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
				n.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				n.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
				n.created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
				n.updated = cursor.getLong(cursor.getColumnIndexOrThrow("updated"));
			}

			cursor.close();

		} catch (SQLiteException e) {
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}

		return n;
	}

	/**
	 * Looks a note up by uuid. If several rows share the uuid, only the first one the query yields
	 * is mapped, because the query sets no sort order.
	 */
	public Note getNote(String uuid) {
		Note n = null;

		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getReadableDatabase();

			String[] projection = { "_id", "uuid", "title", "text", "created", "updated" };

			String selection = "uuid = ? ";
			String[] selectionArgs = { uuid };

			Cursor cursor = db.query("note", // Nome tabella
					projection, // Colonne da restituire
					selection, // Colonne per la clausola WHERE
					selectionArgs, // Valori per la clausola WHERE
					null, // Don't group the rows
					null, // Don't filter by row groups
					null); // The sort order

			if (cursor.moveToFirst()) {
				n = new Note();
				n._id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				n.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
				n.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				n.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
				n.created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
				n.updated = cursor.getLong(cursor.getColumnIndexOrThrow("updated"));
			}

			cursor.close();

		} catch (SQLiteException e) {
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}

		return n;
	}

	/**
	 * Returns every note sorted by created, newest first. The list is created before the query, so
	 * an empty table or a caught SQLiteException gives an empty list rather than null.
	 */
	public ArrayList<Note> getNotes() {
		ArrayList<Note> result = new ArrayList<Note>();

		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getReadableDatabase();

			String[] projection = { "_id", "uuid", "title", "text", "created", "updated" };

			Cursor cursor = db.query("note", // Nome tabella
					projection, // Colonne da restituire
					null, // Colonne per la clausola WHERE
					null, // Valori per la clausola WHERE
					null, // Don't group the rows
					null, // Don't filter by row groups
					"created DESC"); // The sort order

			// A new cursor sits before the first row, so the first moveToNext lands on row 0 and
			// the loop ends once the rows run out.
			while (cursor.moveToNext()) {
				Note n = new Note();
				n._id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				n.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
				n.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				n.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
				n.created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
				n.updated = cursor.getLong(cursor.getColumnIndexOrThrow("updated"));
				result.add(n);
			}

			cursor.close();

		} catch (SQLiteException e) {
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	/**
	 * Closes the helper that each method draws its handles from, swallowing any exception.
	 */
	public void close() {
		if (mDbHelper != null) {
			try {
				mDbHelper.close();
			} catch (Exception e) {
			}
		}
	}

}
