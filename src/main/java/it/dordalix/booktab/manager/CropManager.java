package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.core.Crop;
import it.dordalix.booktab.db.BooktabDbHelper;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.util.Date;

/**
 * Gestione dei crop
 */
public class CropManager {

	private BooktabDbHelper mDbHelper;

	private Context mContext;

	private File mImageDirectory;

	public CropManager(Context context) {
		mContext = context;
		mDbHelper = new BooktabDbHelper(mContext);
		// The cast requires the application context to be a BooktabApplication; any other
		// Application class throws ClassCastException here.
		mImageDirectory = ((BooktabApplication) mContext.getApplicationContext()).getLocalImageDataPath();
	}

	/**
	 * Crea nuovo crop
	 * 
	 * @param crop_uuid
	 *            Identificativo archivio
	 * @param volume_id
	 *            ID volume
	 * @param w
	 *            Larghezza archivio (px)
	 * @param h
	 *            Altezza archivio (px)
	 * @param metatag
	 *            Metatag collegato all'archivio
	 * @return Id nuovo record o -1 se fallito
	 */
	public long create(String crop_uuid, String volume_id, int w, int h, String metatag) {
		// Stays -1 when opening the database fails, so callers get the same failure value as a
		// failed insert.
		long newId = -1;
		SQLiteDatabase db = null;
		try {
			// Apro connessione db
			db = mDbHelper.getWritableDatabase();
			// Creo il crop
			newId = create(db, crop_uuid, volume_id, w, h, metatag);
		} catch (SQLiteException se) {
			Log.e("BOOKTAB", "Fallito Inserimento crop", se);
		} finally {
			if (db != null) try {
				db.close();
			} catch (Exception e) {
				// NOP
			}
		}
		return newId;
	}

	/**
	 * Crea nuovo crop
	 * 
	 * @param db
	 *            Database aperto
	 * @param crop_uuid
	 *            Identificativo archivio
	 * @param volume_id
	 *            ID volume
	 * @param w
	 *            Larghezza archivio (px)
	 * @param h
	 *            Altezza archivio (px)
	 * @param metatag
	 *            Metatag collegato all'archivio
	 * @return Id nuovo record o -1 se fallito
	 */
	public long create(SQLiteDatabase db, String crop_uuid, String volume_id, int w, int h, String metatag) {
		// Returns -1 both when insert reports failure and when an SQLiteException is caught.
		long newId = -1;
		// Data corrente
		Date now = new Date();
		try {
			// Apro connessione db
			SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
			// Creo nuovo crop
			ContentValues values = new ContentValues();
			values.put("crop_uuid", crop_uuid);
			values.put("volume_id", volume_id);
			values.put("w", w);
			values.put("h", h);
			values.put("metatag", metatag);
			// Stored as milliseconds since the epoch, read back with getLong in getCrop.
			values.put("created", now.getTime());
			newId = mDb.insert("crop", null, values);
		} catch (SQLiteException se) {
			Log.e("BOOKTAB", "Fallito Inserimento crop", se);
		}
		return newId;
	}

	/**
	 * Carica un crop dall'archivio
	 * 
	 * @param crop_uuid
	 *            UUID crop da caricare
	 * @return Crop trovato o null
	 */
	public Crop getCrop(String crop_uuid) {
		Crop crop = null;
		// Apro connessione db
		SQLiteDatabase mDb = null;
		try {
			mDb = mDbHelper.getReadableDatabase();
			// Costruisco l'oggetto
			String[] columns = { "_id", "crop_uuid", "volume_id", "w", "h", "metatag", "created" };
			String selection = "crop_uuid = ? ";
			String[] selectionArgs = { crop_uuid };
			Cursor cursor = mDb.query("crop", columns, selection, selectionArgs, null, null, null);
			// Only the first matching row is read; further rows with the same uuid are ignored.
			if (cursor.moveToFirst()) {
				crop = new Crop();
				crop.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("crop_uuid")));
				crop.setVolumeId(cursor.getString(cursor.getColumnIndexOrThrow("volume_id")));
				crop.setW(cursor.getInt(cursor.getColumnIndexOrThrow("w")));
				crop.setH(cursor.getInt(cursor.getColumnIndexOrThrow("h")));
				crop.setMetatag(cursor.getString(cursor.getColumnIndexOrThrow("metatag")));
				crop.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow("created")));
			}
			// Not reached if a getter throws, so the cursor stays open on that path.
			cursor.close();

		} catch (SQLiteException se) {
			Log.e("BOOKTAB", "Fallito caricamento crop " + crop_uuid, se);
		} finally {
			// Chiudo connessione
			if (mDb != null) try {
				mDb.close();
			} catch (Exception e) {
			}
		}
		return crop;
	}

	/**
	 * Cancella crop
	 * 
	 * @param crop_uuid
	 *            UUID crop da cancellare
	 * @return true se compiuto con successo o false
	 */
	public boolean delete(String crop_uuid) {
		boolean result = false;
		// Apro connessione db
		SQLiteDatabase mDb = null;
		try {
			mDb = mDbHelper.getWritableDatabase();
			// Cancello il crop
			String whereClause = "crop_uuid = ?";
			String[] whereArgs = { crop_uuid };
			// True only if at least one row was removed; an unknown uuid gives false without
			// logging.
			if (mDb.delete("crop", whereClause, whereArgs) > 0) {
				result = true;
			}
		} catch (SQLiteException se) {
			Log.e("BOOKTAB", "Fallita cancellazione crop", se);
		} finally {
			// Chiudo connessione
			if (mDb != null) try {
				mDb.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Cancella tutti i crop della tabella
	 * 
	 * @return true se compiuto con successo o false
	 */
	public boolean deleteAll() {
		boolean result = false;
		// Apro connessione db
		SQLiteDatabase mDb = null;
		try {
			mDb = mDbHelper.getWritableDatabase();
			// Cancello il crop
			String whereClause = null;
			String[] whereArgs = null;
			// A null where clause deletes every row, so an already empty table returns false.
			if (mDb.delete("crop", whereClause, whereArgs) > 0) {
				result = true;
			}
		} catch (SQLiteException se) {
			Log.e("BOOKTAB", "Fallita truncate crop", se);
		} finally {
			// Chiudo connessione
			if (mDb != null) try {
				mDb.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Recupera i crop su disco e li inserisce nel database Usata per migrare il
	 * metodo di gestione dei crop a database
	 */
	public void migrate() {
		// Carico la lista di immagini
		if (mImageDirectory.isDirectory()) {
			// listFiles returns null on an I/O error, which is treated like an empty directory.
			File[] assets = mImageDirectory.listFiles();
			if (assets == null) {
				// Nessun file presente
				return;
			}
			// Apro connessione db
			SQLiteDatabase mDb = null;
			try {
				mDb = mDbHelper.getWritableDatabase();
				// Recupero le dimensioni di ogni immagine e la aggiungo al db se
				// necessario
				for (int i = 0; i < assets.length; i++) {
					// Skips subdirectories and hidden files whose names start with a dot.
					if (assets[i].isFile() && !assets[i].getName().startsWith(".")) {
						Log.d("BOOKTAB", "Aggiungo " + assets[i].getAbsolutePath());
						// Recupero dimensioni originali
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Reads only the image header, so no pixel buffer is allocated;
						// undecodable files report -1 for both sizes and are still inserted.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(assets[i].getAbsolutePath(), options);
						int thumb_h = options.outHeight;
						int thumb_w = options.outWidth;
						// Creo il crop nel db
						create(mDb, assets[i].getName(), "demo0", thumb_w, thumb_h, "");
					}
				}
			} catch (SQLiteException se) {
				Log.e("BOOKTAB", "Fallito Inserimento crop", se);
			} finally {
				if (mDb != null) try {
					mDb.close();
				} catch (Exception e) {
					// NOP
				}
			}
		}
	}

	/**
	 * Chiudo connessione db
	 */
	public void close() {
		if (mDbHelper != null) try {
			mDbHelper.close();
		} catch (Exception e) {
			// NOP
		}
	}
}
