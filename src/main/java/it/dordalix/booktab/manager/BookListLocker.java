/*
 * Tracks, through static state, whether a long book-list operation is running and tells one
 * registered screen when it ends. setRunning(false) makes the listener unlock its grid and
 * refresh. When the listener is an Activity, that call is posted to its UI thread.
 */
package it.dordalix.booktab.manager;

import android.app.Activity;

/**
 * Classe utilizzata per bloccare la lista dei libri
 */
public class BookListLocker {

    /**
     * Static, so the flag is shared by every caller, not only the single instance.
     */
    private static boolean mRunning;

    private static BookListLocker mBookListLocker = null;

    /**
     * Listener dell'attività
     */
    private static ActivityLockerable mListener = null;

    private BookListLocker() {
    }

    /**
     * Lazily creates the single instance on first call.
     */
    public static BookListLocker getInstance() {
        if (mBookListLocker == null) {
            mBookListLocker = new BookListLocker();
        }
        return mBookListLocker;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void setRunning(boolean running) {
        mRunning = running;
        // Setting true only records the flag. Only the change to false notifies, and only when a
        // listener is registered.
        if (!mRunning && (mListener != null)) {
            if (mListener instanceof Activity) {
                Activity a = ((Activity) mListener);
                a.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mListener.lockGrid(false);
                        mListener.doRefresh();
                    }

                });
            } else {
                mListener.lockGrid(false);
                mListener.doRefresh();
            }
        }
    }

    /**
     * Only one listener is kept, and a new call replaces the previous one.
     */
    public void addEndRunListener(ActivityLockerable l) {
        mListener = l;
    }

    public interface ActivityLockerable {

        public void lockGrid(boolean lock);

        public void doRefresh();
    }
}
