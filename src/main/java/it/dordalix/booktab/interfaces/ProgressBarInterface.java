/*
 * Declares download progress callbacks: an int value for each uid, completion with a View, and
 * failure.
 */
package it.dordalix.booktab.interfaces;

import android.view.View;

public interface ProgressBarInterface {
    public void setProgressBarValue(String uid, int value);

    public void onDownloadEnded(View v);

    public void onDownloadFailed();
}
