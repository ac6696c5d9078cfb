/*
 * Stores shape annotations as rows of the "shape" table in the SQLite database from
 * BooktabDbHelper and reads them back as Shape objects. Rows are keyed by shape_uuid and grouped
 * by virtualclass_uuid, volume_id, unit_id and ref_btbid, which is how the delete and query
 * methods pick them out. Each method opens the database, runs one insert, update, delete or query,
 * and closes it in a finally block, so no connection stays open between calls. save(...) with the
 * full argument list checks whether the uuid exists, then updates the row or inserts a new one; an
 * insert also queues an analytics event.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.tools.ShapeAnnotationEvent;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.db.BooktabDbHelper;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class ShapeManager {
	/**
	 * Built from the constructor's context; every method gets a fresh readable or writable
	 * database from it.
	 */
	private BooktabDbHelper mDbHelper;
	/**
	 * Used only by registerAnalyticsEvent, to reach the application object and the event listener.
	 */
	private Context mContext;

	/**
	 * Costruttore
	 */
	public ShapeManager(Context c) {
		mDbHelper = new BooktabDbHelper(c);
		mContext = c;
	}

	/**
	 * For an existing uuid only the fields that save(Shape) writes are changed, so the virtual
	 * class, volume, unit and btbid arguments are ignored and no analytics event is queued. The
	 * boolean result of save(Shape) is dropped here.
	 */
	public void save(String virtual_class_uuid, String volume_id_btb, String volume_id, String unit_id, Shape s) 
	{
		if (this.exists(s.getUUID())) {
			this.save(s);
		} else this.create(virtual_class_uuid, volume_id_btb, volume_id, unit_id, s);

	}

	/**
	 * Returns false both when no row matches and when the query throws SQLiteException, so a
	 * failed lookup sends save(...) down the insert path.
	 */
	private boolean exists(String uuid) {
		String selection = "shape_uuid = ? ";
		String selectionArgs[] = { uuid };
		String[] projection = { "shape_uuid" };

		SQLiteDatabase db = null;
		boolean r = false;
		try
		{
			db = mDbHelper.getReadableDatabase();
			Cursor cursor = db.query("shape", projection, selection, selectionArgs,
					null, null, null);
			// Any positive count counts as existing, so duplicate rows with the same uuid still
			// give true.
			r = (cursor.getCount() > 0);
			cursor.close();
		}catch (SQLiteException e) {
		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return r;
	}

	/**
	 * crea una nuova entry nel db per il tratto appena disegnato o temporaneamente
	 * caricato
	 */
	private void create(String virtual_class_uuid, String volume_id_btb, String volume_id, String unit_id, Shape newShape) {
		// The analytics event is queued after the database is closed, and it is queued even when
		// the insert failed with a logged SQLiteException.
		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();

			// One Date feeds both created and updated, so a fresh row has equal millisecond
			// timestamps.
			Date now = new Date();

			ContentValues values = new ContentValues();

			values.put("shape_uuid", newShape.getUUID());
			values.put("virtualclass_uuid", virtual_class_uuid);
			values.put("volume_id", volume_id);
			values.put("unit_id", unit_id);

			// ref_btbid comes from the volume_id_btb argument, not from the shape's own BTBID.
			// getShapes and getShapesListByRef match on this column.
			values.put("ref_btbid", volume_id_btb);

			values.put("shapetype", newShape.getType());
			values.put("x", newShape.getX());
			values.put("y", newShape.getY());
			values.put("w", newShape.getW());
			values.put("h", newShape.getH());
			values.put("z", newShape.getZ());
			values.put("rotation", newShape.getRotation());

			values.put("created", now.getTime());
			values.put("updated", now.getTime());

			// The row id returned by insert is not checked, so a failed insert that does not throw
			// goes unnoticed.
			db.insert("shape", null, values);

		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}

		// registro l'evento d'uso analytics
		registerAnalyticsEvent(volume_id, unit_id, volume_id_btb, newShape);
		/** fine evento **/
	}

	/**
	 * Salva un tratto esistente
	 */
	public boolean save(Shape shape)
	{
		// Becomes true only when exactly one row was updated; a missing uuid (0 rows) or a
		// SQLiteException gives false.
		boolean res = false;
		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();

			Date now = new Date();

			ContentValues values = new ContentValues();
			// Only updated is refreshed; created keeps its insert-time value.
			values.put("updated", now.getTime());

			String btbid = shape.getBTBID();
			// A null or empty BTBID leaves the stored ref_btbid as it was, instead of overwriting
			// it with an empty value.
			if (!(btbid == null || "".equals(btbid))) {
				values.put("ref_btbid", btbid);
			}


			values.put("x", shape.getX());
			values.put("y", shape.getY());
			values.put("w", shape.getW());
			values.put("h", shape.getH());
			values.put("z", shape.getZ());
			values.put("rotation", shape.getRotation());

			String where = "shape_uuid = ?";
			String[] whereArgs = { shape.getUUID() };
			// shapetype, volume_id, unit_id and virtualclass_uuid are not part of the update, so
			// those values never change after insert.
			int count = db.update("shape", values, where, whereArgs);

			if (count == 1) {
				res = true;
			}

		} catch (SQLiteException e) {
			res = false;
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}

		return res;
	}


	/**
	 * Cancella tutti i tratti di un volume per l'autore in sessione
	 */
	public boolean deleteByVolume(String avatar_uuid, String volume_id)
	{
		// The avatar_uuid argument is matched against the virtualclass_uuid column.
		String where = "virtualclass_uuid = ? AND "
				+ "volume_id = ? ";
		String[] whereArgs = { avatar_uuid, volume_id };	

		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();
			db.delete("shape", where, whereArgs);		
		} catch (SQLiteException e) {
		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}

		// Returns true whenever the method returns normally, whether rows were removed, none
		// matched, or a SQLiteException was swallowed.
		return true;
	}

	/**
	 * Cancella tutti i tratti di un'unita all'interno di un volume
	 * per l'avatar
	 */
	public boolean deleteByUnit(String virtual_class_uuid, String volume_id, String unit_id)
	{
		SQLiteDatabase db = null;
		try {
			// Limited to one virtual class. Rows with the same volume and unit under other virtual
			// classes remain.
			String where = "virtualclass_uuid = ? AND "
					+ "volume_id = ? AND "
					+ "unit_id = ? ";
			String[] whereArgs = { virtual_class_uuid, volume_id, unit_id };
			db = mDbHelper.getWritableDatabase();
			db.delete("shape", where, whereArgs);

		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		// The result does not reflect how many rows were deleted or whether the delete failed.
		return true;
	}


	/**
	 * Cancella tutti i tratti di un'unita all'interno di un volume
	 */
	public boolean deleteByUnit_TO_BE_RESTORED(String volume_id, String unit_id)
	{
		SQLiteDatabase db = null;
		try {
			// Unlike deleteByUnit, there is no virtualclass_uuid filter, so matching rows of every
			// virtual class are removed.
			String where = "volume_id = ? AND "
					+ "unit_id = ? ";
			String[] whereArgs = { volume_id, unit_id };
			db = mDbHelper.getWritableDatabase();
			db.delete("shape", where, whereArgs);

		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return true;
	}

	/**
	 * cancella i tratti di un BTBid
	 * per l'autore in sessione
	 * @param volume_id_btb 
	 */
	public boolean deleteByBtBid(String avatar_uuid, String volume_id, String volume_id_btb)
	{
		SQLiteDatabase db = null;
		try {
			// Only the three columns are matched; unit_id plays no part, so shapes of every unit
			// with this ref_btbid go.
			String where = "virtualclass_uuid = ? AND "
					+ "volume_id = ? AND "
					+ "ref_btbid = ? ";
			String[] whereArgs = { avatar_uuid, volume_id, volume_id_btb };
			db = mDbHelper.getWritableDatabase();
			db.delete("shape", where, whereArgs);
		} catch (SQLiteException e) {
			// Only the message is logged here, without the stack trace the other handlers pass.
			Log.e("BOOKTAB", "Errore cancellazione tratti: " + e.getMessage());
		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return true;
	}

	public boolean delete(String uid)
	{
		boolean res = false;
		SQLiteDatabase db = null;
		try {

			String where = "shape_uuid = ?";
			String[] whereArgs = { uid };
			db = mDbHelper.getWritableDatabase();
			// Exactly one deleted row gives true. For example, two rows sharing the uid would both
			// be removed but the method would return false.
			int count = db.delete("shape", where, whereArgs);

			if (count == 1) {
				res = true;
			}

		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return res;
	}

	public boolean deleteAll() {
		SQLiteDatabase db = null;

		try {
			db = mDbHelper.getWritableDatabase();
			// A null where clause removes every row in the table, across all volumes and virtual
			// classes.
			db.delete("shape", null, null);
		} catch (SQLiteException e) {
			// The finally block still runs and closes the database before this false is returned.
			return false;
		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return true;
	}

	public Shape getShape(String uuid) {

		// Created before the query, so when nothing matches or a SQLiteException is swallowed, the
		// caller gets a default Shape, not null.
		Shape shape = new Shape();
		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getReadableDatabase();

			String[] projection = {
					"_id",
					"shape_uuid",
					"volume_id",
					"unit_id",
					"ref_btbid",
					"shapetype",
					"x",
					"y",
					"w",
					"h",
					"z",
					"rotation"};

			String selection = "shape_uuid = ? ";

			String[] selectionArgs = { uuid };

			Cursor cursor = db.query(
					"shape", // Tabella
					projection, // Colonne interessate
					selection, // Where SQL
					selectionArgs, // Parametri Where SQL
					null, // Raggruppamento
					null, // Filtro sui gruppi
					null // Ordinamento
					);

			// Only the first matching row is read; any further rows with the same uuid are
			// ignored.
			if (cursor.moveToNext()) {
				shape.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("shape_uuid")));
				// unit_id is in the projection but is not copied into the Shape here, unlike
				// getShapes and getShapesByVolume.
				shape.setBTBID(cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid")));
				shape.setType(cursor.getInt(cursor.getColumnIndexOrThrow("shapetype")));
				shape.setX(cursor.getInt(cursor.getColumnIndexOrThrow("x")));
				shape.setY(cursor.getInt(cursor.getColumnIndexOrThrow("y")));
				// w is read as text and parsed. A NULL or non-integer value makes parseInt throw
				// NumberFormatException, which the SQLiteException handler does not catch, so it
				// reaches the caller after the finally closes the database.
				shape.setW(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(("w")))));
				shape.setH(cursor.getInt(cursor.getColumnIndexOrThrow("h")));
				shape.setZ(cursor.getInt(cursor.getColumnIndexOrThrow("z")));
				shape.setRotation(cursor.getInt(cursor.getColumnIndexOrThrow("rotation")));
			}
			cursor.close();
		} catch (SQLiteException e) {
		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return shape;
	}



	/**
	 * With no ORDER BY, the row order is whatever SQLite returns. The list is empty when nothing
	 * matches or a SQLiteException is logged.
	 */
	public ArrayList<Shape> getShapes(String virtual_class_uuid, String volume_id, String volume_id_btb) {
		ArrayList<Shape> res = new ArrayList<Shape>();
		SQLiteDatabase db = null;
		try {			
			db = mDbHelper.getReadableDatabase();

			String[] projection = {
					"_id",
					"shape_uuid",
					"volume_id",
					"unit_id",
					"ref_btbid",
					"shapetype",
					"x",
					"y",
					"w",
					"h",
					"z",
					"rotation"};

			// virtual_class_uuid, volume_id and volume_id_btb must all match. These are the same
			// three values create stores as virtualclass_uuid, volume_id and ref_btbid.
			String selection = "virtualclass_uuid = ? AND "
					+ "volume_id = ? AND "
					+ "ref_btbid = ? ";

			String[] selectionArgs = { virtual_class_uuid, volume_id, volume_id_btb };

			Cursor cursor = db.query(
					"shape", // Tabella
					projection, // Colonne interessate
					selection, // Where SQL
					selectionArgs, // Parametri Where SQL
					null, // Raggruppamento
					null, // Filtro sui gruppi
					null // Ordinamento
					);

			while (cursor.moveToNext()) {
				Shape shape = new Shape();
				shape.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("shape_uuid")));
				shape.setBTBID(cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid")));
				// The unit_id column is stored through setUnitBtbid.
				shape.setUnitBtbid(cursor.getString(cursor.getColumnIndexOrThrow("unit_id")));
				shape.setType(cursor.getInt(cursor.getColumnIndexOrThrow("shapetype")));
				shape.setX(cursor.getInt(cursor.getColumnIndexOrThrow("x")));
				shape.setY(cursor.getInt(cursor.getColumnIndexOrThrow("y")));
				shape.setW(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(("w")))));
				shape.setH(cursor.getInt(cursor.getColumnIndexOrThrow("h")));
				shape.setZ(cursor.getInt(cursor.getColumnIndexOrThrow("z")));
				shape.setRotation(cursor.getInt(cursor.getColumnIndexOrThrow("rotation")));

				res.add(shape);
			}
			cursor.close();

		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);

		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return res;
	}

	/**
	 * Filters on volume_id alone, so shapes of every virtual class, unit and btbid in that volume
	 * are returned.
	 */
	public ArrayList<Shape> getShapesByVolume(String volume_id) {
		ArrayList<Shape> res = new ArrayList<Shape>();
		SQLiteDatabase db = null;
		try {

			db = mDbHelper.getReadableDatabase();

			String[] projection = {
					"_id",
					"shape_uuid",
					"volume_id",
					"unit_id",
					"ref_btbid",
					"shapetype",
					"x",
					"y",
					"w",
					"h",
					"z",
					"rotation"};

			String selection = "volume_id = ? ";

			String[] selectionArgs = { volume_id };

			Cursor cursor = db.query(
					"shape", // Tabella
					projection, // Colonne interessate
					selection, // Where SQL
					selectionArgs, // Parametri Where SQL
					null, // Raggruppamento
					null, // Filtro sui gruppi
					null // Ordinamento
					);

			while (cursor.moveToNext()) {
				Shape shape = new Shape();
				shape.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("shape_uuid")));
				shape.setBTBID(cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid")));
				shape.setUnitBtbid(cursor.getString(cursor.getColumnIndexOrThrow("unit_id")));
				shape.setType(cursor.getInt(cursor.getColumnIndexOrThrow("shapetype")));
				shape.setX(cursor.getInt(cursor.getColumnIndexOrThrow("x")));
				shape.setY(cursor.getInt(cursor.getColumnIndexOrThrow("y")));
				shape.setW(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(("w")))));
				shape.setH(cursor.getInt(cursor.getColumnIndexOrThrow("h")));
				shape.setZ(cursor.getInt(cursor.getColumnIndexOrThrow("z")));
				shape.setRotation(cursor.getInt(cursor.getColumnIndexOrThrow("rotation")));

				res.add(shape);
			}
			cursor.close();

		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);

		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return res;
	}


	/**
	 * Returns only the uuids of the shapes getShapes would load for the same three arguments. This
	 * avoids building Shape objects when just the ids are needed.
	 */
	public ArrayList<String> getShapesListByRef(String avatar_uuid, String volume_id, String volume_id_btb) {
		ArrayList<String> res = new ArrayList<String>();
		SQLiteDatabase db = null;
		try {			
			db = mDbHelper.getReadableDatabase();

			String[] projection = {
					"shape_uuid"};

			String selection = "virtualclass_uuid = ? AND "
					+ "volume_id = ? AND "
					+ "ref_btbid = ? ";

			String[] selectionArgs = { avatar_uuid, volume_id, volume_id_btb };

			Cursor cursor = db.query(
					"shape", // Tabella
					projection, // Colonne interessate
					selection, // Where SQL
					selectionArgs, // Parametri Where SQL
					null, // Raggruppamento
					null, // Filtro sui gruppi
					null // Ordinamento
					);

			while (cursor.moveToNext()) {
				String shape = cursor.getString(cursor.getColumnIndexOrThrow("shape_uuid"));
				res.add(shape);
			}
			cursor.close();

		} catch (SQLiteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);

		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return res;
	}


	/**
	 * Shapes built here do not get unit_id set. A SQLiteException is swallowed without logging and
	 * yields the rows read so far or an empty list.
	 */
	public ArrayList<Shape> getShapesByUnit(String avatar_uuid, String volume_id, String unit_id) {
		ArrayList<Shape> res = new ArrayList<Shape>();
		SQLiteDatabase db = null;
		try {			
			db = mDbHelper.getReadableDatabase();

			String[] projection = {
					"_id",
					"shape_uuid",
					"volume_id",
					"unit_id",
					"ref_btbid",
					"shapetype",
					"x",
					"y",
					"w",
					"h",
					"z",
					"rotation"};

			String selection = "virtualclass_uuid = ? AND "
					+ "volume_id = ? AND "
					+ "unit_id = ? ";

			String[] selectionArgs = { avatar_uuid, volume_id, unit_id };

			Cursor cursor = db.query(
					"shape", // Tabella
					projection, // Colonne interessate
					selection, // Where SQL
					selectionArgs, // Parametri Where SQL
					null, // Raggruppamento
					null, // Filtro sui gruppi
					null // Ordinamento
					);

			while (cursor.moveToNext()) {
				Shape shape = new Shape();
				shape.setUUID(cursor.getString(cursor.getColumnIndexOrThrow("shape_uuid")));
				shape.setBTBID(cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid")));
				shape.setType(cursor.getInt(cursor.getColumnIndexOrThrow("shapetype")));
				shape.setX(cursor.getInt(cursor.getColumnIndexOrThrow("x")));
				shape.setY(cursor.getInt(cursor.getColumnIndexOrThrow("y")));
				shape.setW(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(("w")))));
				shape.setH(cursor.getInt(cursor.getColumnIndexOrThrow("h")));
				shape.setZ(cursor.getInt(cursor.getColumnIndexOrThrow("z")));
				shape.setRotation(cursor.getInt(cursor.getColumnIndexOrThrow("rotation")));

				res.add(shape);
			}
			cursor.close();

		} catch (SQLiteException e) {
		} finally {
			if (db != null ) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return res;
	}

	/**
	 * Closes the helper created in the constructor; exceptions from closing are ignored.
	 */
	public void close() {
		if(mDbHelper!=null){
			try{
				mDbHelper.close();
			}catch(Exception e){}
		}
	}


	private void registerAnalyticsEvent(String volume_id, String unit_id, String volume_id_btb, Shape newShape) {
		ShapeAnnotationEvent event;	
		// The application context must be a BooktabApplication; otherwise this cast throws
		// ClassCastException. That happens after create has already committed the row.
		BooktabApplication mApplication = (BooktabApplication) mContext.getApplicationContext();

		// evento
		String type = "";
		// Type 0 maps to "rect" and 1 to "oval"; any other type is reported with an empty string.
		switch (newShape.getType())
		{
		case 0: type = "rect"; break;
		case 1: type = "oval"; break;
		}

		String btbid = volume_id_btb;

		// The event carries the session id and the current connectivity check result. It also
		// carries the volume, unit and btbid from the save call, the mapped type, a fixed string
		// argument, and the shape's rotation.
		event = new ShapeAnnotationEvent(mApplication.getSessionId(), 
				mApplication.getInternetHelper().checkConnectivity(),
				volume_id, unit_id, 
				btbid, type, 
				"0,0,0,1.0", newShape.getRotation());

		// The event is only queued on the context's EventListener instance; any sending is left to
		// that listener.
		EventListener eventManager = EventListener.getInstance(mContext);
		eventManager.queue(event);
	}
}
