/*
 * Reports the end of one unit download, whether it failed or completed.
 */
package it.dordalix.booktab.downloader;

public interface DownloadInterfaceListener {
    void onError();
    void onComplete();
}
