package it.dordalix.booktab.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gestore delle impostazioni di criptazione dei contenuti per ogni isbn. 
 * 
 */
public class EncryptionManager {
	
	private static final String PREFS_NAME = "encryptionTypePrefs";
	private Context mContext;
	private SharedPreferences mSettings;

	public EncryptionManager(Context context) {
		mContext = context;
		mSettings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @param isbn - isbn del volume
	 * @param type - tipo criptazione del volume
	 */
	public void setEncryptionType(String isbn, int type) {
		// commit writes synchronously and blocks the caller until the preferences are on disk.
		mSettings.edit().putInt(isbn, type).commit();
	}
	
	/**
	 * @param isbn - isbn del volume
	 */
	public int getEncryptionType(String isbn) {
		// Isbns never set report type 0, the same as an explicit 0.
		return mSettings.getInt(isbn, 0);
	}
	
	/**
	 * @param isbn - isbn del volume
	 */
	public void deleteEncryptionPreference(String isbn) {
		mSettings.edit().remove(isbn).commit();
	}
	
	/**
	 * Pulisci preferenze
	 */
	public void clearAll() {
		// Removes the type for every isbn in this preferences file.
		mSettings.edit().clear().commit();
	}

}
