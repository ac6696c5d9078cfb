package it.dordalix.booktab.analytic;

import android.database.sqlite.SQLiteDatabase;

/**
 * Shares one connection to the analytics database between EventListener and EventManager. Every
 * openDatabase must be paired with a closeDatabase: the connection is closed when the last caller
 * releases it.
 */
public class AnalyticDbManager {

	private static AnalyticDbManager instance;

	private final AnalyticDbHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	private int mOpenCounter = 0;

	private AnalyticDbManager(AnalyticDbHelper helper) {
		mDatabaseHelper = helper;
	}

	/**
	 * Called by the application at start-up, before any event is queued.
	 */
	public static synchronized void initializeInstance(AnalyticDbHelper helper) {
		instance = new AnalyticDbManager(helper);
	}

	public static synchronized AnalyticDbManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(AnalyticDbManager.class.getSimpleName() + " non inizializzato, chiamare prima initializeInstance(..)");
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		// The counter grows only once the database is open, so a failed open needs no close.
		if (mOpenCounter == 0) {
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		mOpenCounter++;
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		mOpenCounter--;
		if (mOpenCounter == 0) {
			mDatabase.close();
		}
	}
}
