/*
 * A process-wide list of cover URLs marked as queued, which callers can check before queuing the
 * same URL again until the list is cleared.
 */
package it.dordalix.booktab.manager;

import java.util.ArrayList;

public class CoverLocker {
    private static CoverLocker mCoverLocker;
    private ArrayList<String> mQueue = new ArrayList<String>();

    private CoverLocker() {
    }

    public static CoverLocker getInstance() {
        if (mCoverLocker == null) {
            mCoverLocker = new CoverLocker();
        }
        return mCoverLocker;
    }

    public boolean isQueued(String url) {
        return mQueue.contains(url);
    }

    /**
     * Does not check for duplicates, so adding the same URL twice stores it twice.
     */
    public void addToQueue(String url) {
        mQueue.add(url);
    }

    public void clearQueue() {
        mQueue.clear();
    }
}
