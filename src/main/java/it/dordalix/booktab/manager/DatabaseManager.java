package it.dordalix.booktab.manager;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.dordalix.booktab.db.BooktabDbHelper;

/**
 * Shares one connection to the Booktab database among the managers (AnalyticDbManager does the
 * same for the analytics database). Every openDatabase must be paired with a closeDatabase: the
 * connection is opened by the first open and closed when the last caller releases it.
 */
public class DatabaseManager {

	private static DatabaseManager instance;

	private final SQLiteOpenHelper mDatabaseHelper;
	/**
	 * Held from the first open to the last close, and shared by every open in between.
	 */
	private SQLiteDatabase mDatabase;
	private int mOpenCounter = 0;

	protected DatabaseManager(SQLiteOpenHelper helper) {
		mDatabaseHelper = helper;
	}

	/**
	 * Called by the application at start-up, before any manager asks for the instance.
	 */
	public static synchronized void initializeInstance(BooktabDbHelper helper) {
		// Each call replaces the instance, dropping the old counter and any connection the old
		// instance still holds.
		instance = new DatabaseManager(helper);
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " non inizializzato, chiamare prima initializeInstance(..)");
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
		// Only reaching exactly zero closes the connection. Two opens followed by two closes close
		// it once, on the second close.
		if (mOpenCounter == 0) {
			mDatabase.close();
		}
	}
}
