/*
 * Callbacks for the start, end, percent progress and failure of a task.
 */
package it.dordalix.booktab.downloader;

public interface ProgressListener {
    void onStart();
    void onEnd();
    void onProgress(int percent);
    void onError(Exception e);
}
