package it.dordalix.booktab.util;

import android.os.Environment;

import it.dordalix.booktab.BooktabApplication;

import java.io.File;

/**
 * Only builds paths. The folders are not created here.
 */
public class ImportUtilities {

	/**
	 * Cartella "cache" nella cartella dei file dell'app sulla memoria esterna
	 * (BooktabApplication.BOOKTAB_DATA_PATH).
	 */
	public static File getCacheDirectory() {
		File dataDir = new File(Environment.getExternalStorageDirectory(), BooktabApplication.BOOKTAB_DATA_PATH);
		return new File(dataDir, "cache");
	}
}
