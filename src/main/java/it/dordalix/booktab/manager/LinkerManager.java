/*
 * Keeps linker records, each with a resource id, href, mime type and x/y position, in the linker
 * table of the app database, and reads them back as Linker objects. Every public method opens its
 * own database through the single helper made in the constructor and closes it in a finally block,
 * so calls never share an open handle. Rows are scoped by volume, unit and virtual class uuid.
 * create writes all three, and getLinkers and the three-argument deleteByUnit filter on all three.
 * The other deletes use fewer columns. SQLite errors are caught and turned into an empty list or a
 * boolean instead of being thrown.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.db.BooktabDbHelper;
import it.dordalix.booktab.element.Linker;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

public class LinkerManager {
	/**
	 * Created once per manager and reused for every open; close() releases it when the manager is
	 * no longer needed.
	 */
	private BooktabDbHelper mDbHelper;

	public LinkerManager(Context context) {
		mDbHelper = new BooktabDbHelper(context);
	}

	/**
	 * Returns an empty list, never null, when nothing matches or the query fails. Rows read before
	 * a failure stay in the returned list.
	 */
	public ArrayList<Linker> getLinkers(String volumeId, String unitId, String ref_btbid, String virtualClassUuid) {
		ArrayList<Linker> linkers = new ArrayList<Linker>();
		SQLiteDatabase database = null;
		try {
			database = mDbHelper.getReadableDatabase();

			String[] projection = { 
					"_id",
					"linker_id", 
					"resource_id", 
					"x", 
					"y",
					"href",
					"mimetype",
					"ref_btbid"
					};

			String selection = "volume_id = ? AND " 
					+ "unit_id = ? AND " 
					+ "virtualclass_uuid = ? ";
			String[] selectionArgs = { volumeId, unitId, virtualClassUuid };
			
			// A null ref_btbid means no filter on that column, so every linker of the unit and
			// class is returned. The argument array is rebuilt because bound arguments must match
			// the placeholders one to one.
			if(ref_btbid != null) {
				selection += " AND ref_btbid = ? ";
				selectionArgs = new String[] { volumeId, unitId, virtualClassUuid, ref_btbid };
			}

			String sortOrder = null;

			Cursor cursor = database.query("linker", projection,
					selection, selectionArgs, null, null, sortOrder);
			
			while (cursor.moveToNext()) {
				Linker linker = new Linker();
				// Volume and unit come from the arguments, not from the row. They equal the stored
				// columns because the query filtered on them.
				linker.setVolumeId(volumeId);
				linker.setUnitId(unitId);
				String linker_ref_btbid = cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid"));
				linker.setRefbtbid(linker_ref_btbid);
				String linker_id = cursor.getString(cursor.getColumnIndexOrThrow("linker_id"));
				linker.setId(linker_id);
				String linker_resid = cursor.getString(cursor.getColumnIndexOrThrow("resource_id"));
				linker.setResourceId(linker_resid);
				String linker_href = cursor.getString(cursor.getColumnIndexOrThrow("href"));
				linker.setHref(linker_href);
				String linker_mimetype = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
				linker.setMimeType(linker_mimetype);
				int linker_x = cursor.getInt(cursor.getColumnIndexOrThrow("x"));
				linker.setX(linker_x);
				int linker_y = cursor.getInt(cursor.getColumnIndexOrThrow("y"));
				linker.setY(linker_y);
				linkers.add(linker);
			}
			cursor.close();
		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
		finally {
			if(database != null)
				try {
					database.close();
				}
			catch (Exception e) {}
		}

		return linkers;
	}
	
	/**
	 * Unpacks the Linker into the full overload; its volume, unit and ref_btbid become the scope
	 * columns of the new row.
	 */
	public void create(Linker linker, String virtualClassUuid) {
		create(linker.getVolumeId(), linker.getUnitId(), linker.getRefbtbid(), linker.getId(), linker.getResourceId(), linker.getHref(), linker.getMimeType(), linker.getX(), linker.getY(), virtualClassUuid);
	}

	public void create(String volumeId, String unitId, String refbtbid, String linker_id, String resId, String href, String mimetype, int x, int y, String virtualClassUuid) {
		SQLiteDatabase database = null;
		try {
			database = mDbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("linker_id", linker_id);
			values.put("resource_id", resId);
			values.put("volume_id", volumeId);
			values.put("unit_id", unitId);
			values.put("ref_btbid", refbtbid);
			values.put("href", href);
			values.put("x", x);
			values.put("y", y);
			values.put("mimetype", mimetype);
			values.put("virtualclass_uuid", virtualClassUuid);

			// The row id is only logged: a failed insert yields -1 and the caller is not told.
			long newRowId = database.insert("linker", null, values);
			Log.d("BOOKTAB", "[LINKER] Inserito linker: "+newRowId+" volumeId: "+volumeId+" unitId: "+unitId+" refbtid: "+refbtbid);
		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
		finally {
			if(database != null)
				try {
					database.close();
				} catch (Exception e) {}
		}
	}

	/**
	 * Always returns true, even when nothing matched or the delete threw, so the result cannot
	 * show a failure.
	 */
	public boolean deleteByUnit(String volumeId, String unitId, String virtualClassUuid) {
		SQLiteDatabase database = null;
		try {
			database = mDbHelper.getWritableDatabase();

			String selection = "volume_id = ? AND " 
					+ "unit_id = ? AND " 
					+ "virtualclass_uuid = ? ";
			String[] selectionArgs = { volumeId, unitId, virtualClassUuid };

			database.delete("linker", selection, selectionArgs);
		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
		finally {
			if(database != null)
				try {
					database.close();
				} catch (Exception e) {}
		}

		return true;
	}
	
	/**
	 * Unlike the three-argument overload, this removes the unit's linkers for every virtual class.
	 */
	public boolean deleteByUnit(String volumeId, String unitId) {
		SQLiteDatabase database = null;
		try {
			database = mDbHelper.getWritableDatabase();

			String selection = "volume_id = ? AND " 
					+ "unit_id = ? ";
			String[] selectionArgs = { volumeId, unitId };

			database.delete("linker", selection, selectionArgs);
		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
		finally {
			if(database != null)
				try {
					database.close();
				} catch (Exception e) {}
		}

		return true;
	}

	/**
	 * Removes every linker of the volume across all units and virtual classes; like deleteByUnit
	 * it always returns true.
	 */
	public boolean deleteByVolume(String volumeId) {
		SQLiteDatabase database = null;
		try {
			database = mDbHelper.getWritableDatabase();

			String selection = "volume_id = ? ";
			String[] selectionArgs = { volumeId };

			database.delete("linker", selection, selectionArgs);
		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
		finally {
			if(database != null)
				try {
					database.close();
				} catch (Exception e) {}
		}

		return true;
	}
	
	/**
	 * Matches on linker_id alone, across all volumes and classes. Returns true only when exactly
	 * one row was removed, so zero matches, several matches or an exception (count set to -1) all
	 * give false.
	 */
	public boolean delete(String linkerId) {
		int count = 0;
		SQLiteDatabase database = null;
		try {
			database = mDbHelper.getWritableDatabase();

			String selection = "linker_id = ? ";
			String[] selectionArgs = { linkerId };

			count = database.delete("linker", selection, selectionArgs);
		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
			count = -1;
		}
		finally {
			if(database != null)
				try {
					database.close();
				} catch (Exception e) {}
		}

		return count == 1;
	}
	
	/**
	 * Returns false when the delete throws; the exception is dropped without logging.
	 */
	public boolean deleteAll() {
		SQLiteDatabase database = null;
		try {
			database = mDbHelper.getWritableDatabase();
			// A null where clause deletes every row in the table.
			database.delete("linker", null, null);
		} catch (SQLiteException e) {
			return false;
		}
		finally {
			if(database != null)
				try {
					database.close();
				} catch (Exception e) {}
		}
		return true;
	}
	
	/**
	 * Closes the helper and any database it still holds open; failures are ignored.
	 */
	public void close() {
		if(mDbHelper != null)
			try {
				mDbHelper.close();
			} catch (Exception e) {}
	}

}
