package it.dordalix.booktab.analytic;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.dordalix.booktab.BooktabApplication;

import java.io.File;

/**
 * Database of the analytics events waiting to be sent; one row per event, with the fields of
 * EventRow. Ids are never reused, so the ids an EventsStopSend event lists stay those it sent.
 */
public class AnalyticDbHelper extends SQLiteOpenHelper {

	/**
	 * onUpgrade changes nothing, so raising this version leaves an existing events table as it is;
	 * a new column needs its own upgrade step there.
	 */
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "Analytics.db";
	/**
	 * Folder of the database; null keeps it in the app's default database folder.
	 */
	public static final String DATABASE_PATH = null;

	public static final String TABLE_NAME = "events";
	public static final String COLUMN_NAME_ID = "_id";
	public static final String COLUMN_NAME_CATEGORY = "category";
	public static final String COLUMN_NAME_EVENT = "event";
	public static final String COLUMN_NAME_PAYLOAD = "payload";
	public static final String COLUMN_NAME_STATUS = "status";
	public static final String COLUMN_NAME_CREATED = "created";

	/**
	 * created holds milliseconds, as the cleaner and getEvents compare it with
	 * System.currentTimeMillis values.
	 */
	private static final String SQL_CREATE_EVENTS =
			"CREATE TABLE " + TABLE_NAME + " (" +
			COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			COLUMN_NAME_CATEGORY + " TEXT," +
			COLUMN_NAME_EVENT + " TEXT," +
			COLUMN_NAME_PAYLOAD + " TEXT," +
			COLUMN_NAME_STATUS + " TEXT," +
			COLUMN_NAME_CREATED + " INTEGER )";

	public AnalyticDbHelper(BooktabApplication application) {
		// A bare name lets SQLiteOpenHelper pick the folder; a folder set above gives it a full
		// path.
		super(application, DATABASE_PATH == null ? DATABASE_NAME : new File(DATABASE_PATH, DATABASE_NAME).getPath(), null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet.
		db.execSQL(SQL_CREATE_EVENTS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Prima versione dello schema: nessun aggiornamento.
	}
}
