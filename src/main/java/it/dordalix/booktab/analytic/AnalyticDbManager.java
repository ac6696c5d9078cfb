package it.dordalix.booktab.analytic;

import it.dordalix.booktab.manager.DatabaseManager;

/**
 * Shares one connection to the analytics database between EventListener and EventManager, as
 * DatabaseManager does for the Booktab database. Every openDatabase must be paired with a
 * closeDatabase: the connection is closed when the last caller releases it.
 */
public class AnalyticDbManager extends DatabaseManager {

	private static AnalyticDbManager instance;

	private AnalyticDbManager(AnalyticDbHelper helper) {
		super(helper);
	}

	/**
	 * Called by the application at start-up, before any event is queued.
	 */
	public static synchronized void initializeInstance(AnalyticDbHelper helper) {
		// Calling this again replaces the shared instance; references already taken keep the
		// previous one.
		instance = new AnalyticDbManager(helper);
	}

	public static synchronized AnalyticDbManager getInstance() {
		// No default is built here, because the helper needs the application.
		if (instance == null) {
			throw new IllegalStateException(AnalyticDbManager.class.getSimpleName() + " non inizializzato, chiamare prima initializeInstance(..)");
		}
		return instance;
	}
}
