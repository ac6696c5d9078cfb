/*
 * Process-wide event hub that maps an integer source id to a list of listeners. `emit` notifies
 * every listener registered for that id, and a listener that throws is removed. The single
 * instance is created lazily on first use and shared by all callers.
 */
package it.dordalix.booktab.lib;

import java.util.ArrayList;
import java.util.HashMap;

public class Signal {

    // sources Ids
    public static final int SIGNAL_BOOKMARKS_RELOAD = 1;

    private static Signal mInstance;
    /**
     * Source id mapped to its listeners in registration order; an id whose list has been emptied
     * stays in the map.
     */
    private HashMap<Integer, ArrayList<OnEventListener>> mListeners;

    private Signal() {
        mListeners = new HashMap<>();
    }

    public static Signal getInstance() {
        if (mInstance == null) {
            mInstance = new Signal();
        }
        return mInstance;
    }

    /**
     * Listeners are called from last to first, so the newest registered is called first. Because
     * of this order, removing a listener during the loop never shifts a listener that has not yet
     * been called.
     */
    public void emit(int sourceId) {
        ArrayList<OnEventListener> listeners = mListeners.get(sourceId);

        if (listeners != null) {
            for (int it = listeners.size() - 1; it >= 0; it--) {
                OnEventListener listener = listeners.get(it);

                try {
                    listener.onEvent(sourceId);
                } catch(Exception e)
                {
                    // A listener that throws is dropped and is not called again for this id; the
                    // exception is not passed on.
                    unregister(sourceId, listener);
                }
            }
        }
    }

    /**
     * The same listener may be added more than once, and it is then called once per registration.
     */
    public void register(int sourceId, OnEventListener listener) {
        ArrayList<OnEventListener> listeners;

        if (!mListeners.containsKey(sourceId))
        {
            listeners = new ArrayList<>();
        } else {
            listeners = mListeners.get(sourceId);
        }

        listeners.add(listener);
        mListeners.put(sourceId, listeners);
    }

    /**
     * Removes only the first matching registration and returns true. Returns false if the id has
     * no list or the listener is not in it.
     */
    public boolean unregister(int sourceId, OnEventListener listener) {
        ArrayList<OnEventListener> listeners = mListeners.get(sourceId);

        if (listeners != null) {
            boolean unregistered = listeners.remove(listener);
            if (unregistered)
                mListeners.put(sourceId, listeners);
            return unregistered;
        }
        return false;
    }

    public interface OnEventListener {
        void onEvent(int sourceId);
    }
}
