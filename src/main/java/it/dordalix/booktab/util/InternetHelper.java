package it.dordalix.booktab.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stato della connessione di rete, chiesto a ConnectivityManager.
 */
public class InternetHelper {

	/**
	 * The context is held for the life of the helper.
	 */
	private Context mContext;

	public InternetHelper(Context context) {
		mContext = context;
	}

	/**
	 * Vero se c'è una rete attiva e connessa.
	 */
	public boolean checkConnectivity() {
		NetworkInfo info = getActiveNetworkInfo();
		// A network can be active while still connecting, so that case counts as no connection.
		return info != null && info.isConnected();
	}

	/**
	 * Tipo della rete attiva (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, ...), -1 se non ce n'è.
	 */
	public int getConnectivityType() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null ? info.getType() : -1;
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no ConnectivityManager there is no network, so both checks report none.
		if (cm == null) {
			return null;
		}
		return cm.getActiveNetworkInfo();
	}
}
