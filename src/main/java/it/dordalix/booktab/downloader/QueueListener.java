/*
 * Receives per-unit events from downloaders in the INIT, DOWNLOAD and UNZIP phases, receives
 * runner outcomes from DownloaderThread, and supplies their Context.
 */
package it.dordalix.booktab.downloader;

import android.content.Context;

public interface QueueListener {
    void onStart(String volume, String unitId);
    void onEnd(String volume, String unitId);
    void onProgress(String volume, String unitId, int progress, String phase);
    void onError(String volume, String unitId, Exception e);

    void onRunnerError();
    void onRunnerComplete();

    Context getContext();
}
