/*
 * Declares start, end and error callbacks for a download, with the error carrying its Exception.
 */
package it.dordalix.booktab.interfaces;

public interface OnDownloadListener {

	void onStart();
	
	void onEnd();
	
	void onError(Exception e);
}
