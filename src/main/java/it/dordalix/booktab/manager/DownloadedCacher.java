package it.dordalix.booktab.manager;

import java.util.HashMap;
import java.util.Map;

/**Cacher per gli isbn */
public class DownloadedCacher {
	
	private static DownloadedCacher mDownloadedCacher = null;
	public static DownloadedCacher getInstance() {
		if(mDownloadedCacher == null)
			mDownloadedCacher = new DownloadedCacher();
		return mDownloadedCacher;
	}

	/**
	 * Static, so every instance shares one map regardless of getInstance.
	 */
	private static Map<String, Boolean> isbns = new HashMap<String, Boolean>();

	/** Controlla se l'isbn è in cache
	 * @param isbn isbn
	 * @return 1 se è scaricato, 0 se non lo è, -1 se non siamo ancora a conoscenza dello status
	 */
	public int isDownloaded(String isbn) {
		// Three states: -1 unknown, 1 downloaded, 0 not downloaded.
		int result = -1;
		Boolean status = isbns.get(isbn);
		if (status == null)
			result = -1;
		else if (status)
			result = 1;
		else
			result = 0;
		return result;
	}

	/**
	 * @param isbn isbn
	 * @param status false se non scaricato, true se è scaricato
	 */
	public void putIsbn(String isbn, Boolean status) {
		// A null status makes the isbn read back as unknown (-1).
		isbns.put(isbn, status);
	}
	/**
	 * @param isbn isbn, rimuove il cache
	 */
	public void removeIsbn(String isbn) {
		isbns.remove(isbn);
	}


	/**
	 * Cancella cache
	 */
	public void clear(){
		isbns.clear();
	}

}
