/*
 * Keeps a queue of pending state items in the SQLite table statewaiting, reached through
 * BooktabDbHelper. queue inserts one row stamped with the current time in milliseconds. The get
 * methods read rows back, either ordered by that time or as a unit-to-volume map, and the clear
 * and delete methods remove rows by state, volume, unit or virtual class. Every public method
 * opens its own database handle and closes it before returning, so the calls need no set order.
 * close releases the helper itself.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.core.WaitingItem;
import it.dordalix.booktab.db.BooktabDbHelper;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StateWaitingManager {
	/**
	 * Shared by all methods; each call asks it for a fresh readable or writable database and
	 * closes that database afterwards.
	 */
	private BooktabDbHelper mDbHelper;
	
	public StateWaitingManager(Context context) {
		mDbHelper = new BooktabDbHelper(context);
	} 
	
	public boolean queue(String stateUuid, String volumeId, String unitBtbId, String objType, String payload, String virtualClassUuid) {
		// Taken once here so the row's created column holds the time of queueing; the get methods
		// sort on it ascending, so an item queued at 1000 ms comes before one queued at 2000 ms.
		Date now = new Date();
		SQLiteDatabase database = null;
		try {
			// An SQLiteException from opening is caught and ignored; the method reaches return
			// true on every path that does not throw.
			database = mDbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
		}
		
		create(database, now, stateUuid, volumeId, unitBtbId, objType, payload, virtualClassUuid);
		
		if (database != null) {
			try {
				database.close();
			} catch (SQLiteException e) {
				
			}
		}
		
		return true;
	}
	
	/**
	 * Maps each unit of the given state to its volume. On SQLiteException the error is logged and
	 * the entries read so far are returned, possibly none.
	 */
	public HashMap<String, String> getUnits(String stateUuid) {
		HashMap<String, String> units = new HashMap<String, String>();

		SQLiteDatabase database = null;
		try {
            database = mDbHelper.getReadableDatabase();
			String[] selectionArgs = { stateUuid };
			// The first argument true asks for DISTINCT (unit_btbid, volume_id) pairs and the
			// trailing nulls leave order unset, so a unit stored under two volumes yields two rows
			// and the last put wins: (u1,v1) then (u1,v2) leaves u1 mapped to v2.
			Cursor cursor = database.query(true, "statewaiting", new String[] {
                            "unit_btbid",
                            "volume_id"},
                    "state_uuid" + " = ? ",
                    selectionArgs, null, null, null, null);

			while (cursor.moveToNext()) {
                String unitBtbId = cursor.getString(cursor.getColumnIndexOrThrow("unit_btbid"));
                String volumeId = cursor.getString(cursor.getColumnIndexOrThrow("volume_id"));
                
                units.put(unitBtbId, volumeId);
			}
			cursor.close();
		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		} finally {
            if (database != null) {
                database.close();
            }
		}

		return units;
	}
	
	/**
	 * Returns the items matching all three keys, oldest first; an SQLiteException is logged and
	 * the items gathered so far are returned.
	 */
	public ArrayList<WaitingItem> getQueue(String stateUuid, String volumeId, String unitBTBID) {
		ArrayList<WaitingItem> queue = new ArrayList<WaitingItem>();

		SQLiteDatabase database = null;
		try {
            database = mDbHelper.getReadableDatabase();
			String[] projection = { "obj_type",
                    "volume_id",
                    "unit_btbid",
                    "payload",
                    "created" };
			String selection =
                    "state_uuid" + " = ? " + "AND " +
                    "volume_id" + " = ? " + "AND " +
                    "unit_btbid" + " = ? ";
			
			String[] selectionArgs = { stateUuid, volumeId, unitBTBID };
			// created holds milliseconds, so ascending order replays items in the order they were
			// queued; items queued in the same millisecond have no set order among themselves.
			String sortOrder = "created" + " ASC";

			Cursor cursor = database.query("statewaiting",
                    projection, selection, selectionArgs, null, null, sortOrder);

			while (cursor.moveToNext()) {
				WaitingItem item = new WaitingItem();
                String objType = cursor.getString(cursor.getColumnIndexOrThrow("obj_type"));
                String volId = cursor.getString(cursor.getColumnIndexOrThrow("volume_id"));
                String unitBtbId = cursor.getString(cursor.getColumnIndexOrThrow("unit_btbid"));
                String payload = cursor.getString(cursor.getColumnIndexOrThrow("payload"));
                // Read as long because create stores Date.getTime(), which does not fit in an int.
                long created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
				 
                 
                item.setObjectType(objType);
                item.setVolumeId(volId);
                item.setUnitBTBID(unitBtbId);
                item.setPayload(payload);
                item.setCreated(created);

				queue.add(item);
			}
			cursor.close();
		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		} finally {
            if (database != null) {
                database.close();
            }
		}

		return queue;
	}
	
	/**
	 * Unlike getQueue this ignores state_uuid and keeps only rows that carry a virtual class id:
	 * rows equal to the empty-string argument are excluded, and so are rows with NULL, since NULL
	 * != ? is never true in SQL.
	 */
	public ArrayList<WaitingItem> getVirtualClassQueue(String volumeId, String unitBtbId) {
		ArrayList<WaitingItem> queue = new ArrayList<WaitingItem>();

		SQLiteDatabase database = null;
		try {
            database = mDbHelper.getReadableDatabase();
			String[] projection = {
                    "obj_type",
                    "volume_id",
                    "unit_btbid",
                    "payload",
                    "created",
                    "virtualclass_uuid"};
			String selection =
                    "unit_btbid" + " = ? " + "AND " +
                    "volume_id" + " = ? " + "AND " +
                    "virtualclass_uuid" + " != ?";
			
			String[] selectionArgs = { unitBtbId, volumeId, "" };
			String sortOrder = "created" + " ASC";

			Cursor cursor = database.query("statewaiting",
                    projection, selection, selectionArgs, null, null, sortOrder);

			while (cursor.moveToNext()) {
				WaitingItem item = new WaitingItem();
                String objType = cursor.getString(cursor.getColumnIndexOrThrow("obj_type"));
                String volId = cursor.getString(cursor.getColumnIndexOrThrow("volume_id"));
                String unit = cursor.getString(cursor.getColumnIndexOrThrow("unit_btbid"));
                String payload = cursor.getString(cursor.getColumnIndexOrThrow("payload"));
                long created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
				 
                 
                item.setObjectType(objType);
                item.setVolumeId(volId);
                item.setUnitBTBID(unit);
                item.setPayload(payload);
                item.setCreated(created);
                // getQueue never calls setVirtual_class_id; only items from this method carry the
                // virtual class id.
                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("virtualclass_uuid"));
                item.setVirtual_class_id(uuid);

				queue.add(item);
			}
			cursor.close();
		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		} finally {
            if (database != null) {
                database.close();
            }
		}

		return queue;
	}

	// Create a new WaitingItem
	private void create(SQLiteDatabase database, Date created, String stateUuid,
                        String volumeId, String unitBtbId, String objType, String payload,
                        String virtualClassUuid) {
		// These column names must match the ones read by the get methods and used in the delete
		// filters.
		ContentValues values = new ContentValues();
		values.put("state_uuid", stateUuid);
        values.put("obj_type", objType);
        values.put("volume_id", volumeId);
        values.put("unit_btbid", unitBtbId);
        values.put("payload", payload);
		values.put("created", created.getTime());
        values.put("virtualclass_uuid", virtualClassUuid);

		database.insert("statewaiting", null, values);
	}
	
	/**
	 * Deletes every row of the given state, whatever its volume, unit or virtual class.
	 */
	public boolean clearQueue(String stateUuid) {

		String[] selectionArgs = { stateUuid };

		SQLiteDatabase database = null;
		try {
            database = mDbHelper.getWritableDatabase();
			database.delete("statewaiting",
                    "state_uuid" + " = ? ",
                    selectionArgs);
		} catch (SQLiteException e) {
			return false;
		} finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
		}

		return false;
	}
	
	/**
	 * Deletes the rows getVirtualClassQueue returns for the same volume and unit; the arguments
	 * follow the placeholder order: volume, then the empty string for the != test, then unit.
	 */
	public boolean clearVirtualClassQueue(String volumeId, String unitBtbId) {
		String[] selectionArgs = { volumeId, "", unitBtbId };

		SQLiteDatabase database = null;
		try {
            database = mDbHelper.getWritableDatabase();
			database.delete("statewaiting",
                    "volume_id" + " = ? " + "AND " +
                    "virtualclass_uuid" + " != ? " + "AND " +
                    "unit_btbid" + " = ? ",
                    selectionArgs);
		} catch (SQLiteException e) {
			return false;
		} finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
		}

		return false;
	}
	
	/**
	 * Narrower than clearQueue(String): deletes only the rows getQueue returns for the same keys.
	 * The arguments follow the placeholder order volume, state, unit, not the parameter order.
	 */
	public boolean clearQueue(String stateUuid, String volumeId, String unitBtbId) {
		String[] selectionArgs = { volumeId, stateUuid, unitBtbId };

		SQLiteDatabase database = null;
		try {
            database = mDbHelper.getWritableDatabase();
			database.delete("statewaiting",
                    "volume_id" + " = ? " + "AND " +
                    "state_uuid" + " = ? " + "AND " +
                    "unit_btbid" + " = ? ",
                    selectionArgs);
		} catch (SQLiteException e) {
			return false;
		} finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
		}

		return false;
	}

	
	/**
	 * Empties the whole table across all states. It returns false only when the delete throws.
	 */
	public boolean deleteAll() {
		SQLiteDatabase database = null;
		try {
            database = mDbHelper.getWritableDatabase();
			// A null where clause matches every row.
			database.delete("statewaiting", null, null);
		} catch (SQLiteException e) {
			return false;
		} finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
		}
		
		return true;
	}
	
	/**
	 * Closes the shared helper and ignores any exception it throws.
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
