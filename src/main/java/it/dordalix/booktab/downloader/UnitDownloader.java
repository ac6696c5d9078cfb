/*
 * Queues resource downloads for book units and relays their progress to listeners keyed by volume
 * and unit. A request logs analytics events, records progress 0, attaches its listener and puts a
 * UnitDownload on the queue that the worker runnables consume. Workers report back through the
 * QueueListener callbacks, which store the latest progress and forward start, progress, end and
 * error to the listener for that key. When a runner reports that it failed or completed, any
 * worker flagged as in error or finished is replaced with a fresh thread.
 */
package it.dordalix.booktab.downloader;

import android.content.Context;

import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.resources.ChapterPackageDownloadedEvent;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A singleton that feeds a shared blocking queue to K_MAX_THREADS worker runnables. The listener
 * and progress maps are plain HashMaps written from both caller and worker callbacks; every
 * method that touches them is synchronized.
 */
public class UnitDownloader implements QueueListener {
	private static final int K_MAX_THREADS = 1;
	private static UnitDownloader mInstance;
	private final BlockingQueue<UnitDownload> mQueue = new LinkedBlockingQueue<UnitDownload>();
	/**
	 * Keyed by volume + "#" + unit, e.g. volume "v1", unit "u2" gives "v1#u2"; the same key format
	 * is used in every method.
	 */
	private HashMap<String,ProgressListener> mListeners = new HashMap<String,ProgressListener>();
	/**
	 * Holds the last reported progress per key; a key is present only from enqueue until onEnd or
	 * onError.
	 */
	private HashMap<String,Integer>          mCurrentDownloads = new HashMap<String,Integer>();
	private Context mContext;
	private String  mSessionId;
	private DownloaderThread[] mThreads;

	private UnitDownloader(Context c, String session_id) {
		mContext   = c;
		mSessionId = session_id;
		mThreads   = new DownloaderThread[K_MAX_THREADS];
		for (int i=0; i<K_MAX_THREADS; i++) {
			mThreads[i] = new DownloaderThread(this, mQueue);
			new Thread(mThreads[i]).start();
		}
	}
	
	/**
	 * Later calls return the first instance; the context and session id passed to them are
	 * ignored.
	 */
	public static UnitDownloader getInstance(Context c, String session_id) {
		if (mInstance == null)
			mInstance = new UnitDownloader(c, session_id);
		return mInstance;
	}

	/**
	 * Wraps a single resource in a list and delegates, so both entry points share the same
	 * registration path.
	 */
	public void downloadResource(String volume_id, String unit_id, String unit_btbid, String category, String subcategory, String volume_format, String resource, ProgressListener pl) {
        ArrayList<String> resources = new ArrayList<String>();
        resources.add(resource);
		downloadResources(volume_id, unit_id, unit_btbid, category, subcategory, volume_format, resources, pl);
	}
	
	public synchronized void downloadResources(String volume_id, String unit_id, String unit_btbid, String category, String subcategory, String volume_format, ArrayList<String> resources, ProgressListener pl) {
		registerAnalyticsEvent(volume_id, category, subcategory, resources);
		UnitDownload ud = new UnitDownload();
		ud.volume_format = volume_format;
		ud.volume_id = volume_id;
		ud.unit_id   = unit_id;
		ud.unit_btbid = unit_btbid;
		ud.resources = resources;
        // Recorded before the listener is added so that addProgressListener immediately reports 0
        // to it.
        mCurrentDownloads.put(volume_id + "#" + unit_id, 0);
		addProgressListener(volume_id, unit_id, pl);
		// Enqueued last, so a worker that picks it up already finds the listener and progress
		// entry in place.
		mQueue.add(ud); 
	}
	
	public synchronized boolean isDownloading(String volume_id, String unit_id) {
		return mCurrentDownloads.containsKey(volume_id+"#"+unit_id);
	}
	
	/**
	 * A listener attached to a download already under way gets the current progress at once; a
	 * later call for the same key replaces the previous listener.
	 */
	public synchronized void addProgressListener(String volume, String unit, ProgressListener pl) {
		mListeners.put(volume+"#"+unit, pl);
        Integer progress = mCurrentDownloads.get(volume+"#"+unit);
        if (progress != null && pl != null)
            pl.onProgress(progress.intValue());
	}

	public synchronized void removeProgressListener(String volume, String unit) {
		mListeners.remove(volume+"#"+unit);
	}
	
	@Override
	public synchronized void onStart(String volume, String unit) {
		ProgressListener pl = mListeners.get(volume+"#"+unit);
		if (pl != null){
			pl.onStart();
		}
	}
	
	@Override
	public synchronized void onEnd(String volume, String unit) {
		ProgressListener pl = mListeners.get(volume+"#"+unit);
		if (pl != null){
			pl.onEnd();
		}
        // The listener stays registered after completion; only the in-progress mark is cleared, so
        // isDownloading turns false.
        mCurrentDownloads.remove(volume+"#"+unit);
	}
	
	@Override
	public synchronized void onProgress(String volume, String unit, int total, String resource) {
		ProgressListener pl = mListeners.get(volume+"#"+unit);
		if (pl != null){
			try {pl.onProgress(total); }
			catch(Exception e){
				Log.e("MAZ exception calling pl.onProgress", e);
				// A listener that throws is dropped, but progress is still stored below, so a
				// listener added later receives the latest value.
				mListeners.remove(volume+"#"+unit);
			}
        }
		mCurrentDownloads.put(volume+"#"+unit, total);
	}
	
	@Override
	public synchronized void onError(String volume, String unit, Exception e) {
		ProgressListener pl = mListeners.get(volume+"#"+unit);
		if (pl != null){
			pl.onError(e);
		}
		mCurrentDownloads.remove(volume+"#"+unit);
	}
	
	@Override
	public void onRunnerError() {
		restartThreads();
	}
	
	@Override
	public void onRunnerComplete() {
		restartThreads();
	}

	@Override
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Not synchronized; it only swaps array slots for workers that report an error or having
	 * finished, leaving healthy ones running.
	 */
	private void restartThreads() {
		Log.d("MAZ restartThreads");
		for (int i=0; i<K_MAX_THREADS; i++) {
			if (mThreads[i].isInError()||mThreads[i].hasFinished()) {
				mThreads[i] = new DownloaderThread(this, mQueue);
				new Thread(mThreads[i]).start();
			}
		}
	}
    
    /**
     * Called with channel as the volume id, destination as the category and type as the
     * subcategory; one event is queued per resource.
     */
    private void registerAnalyticsEvent(String channel, String destination, String type, ArrayList<String> resources) {
        long oldTs = 0;
        for (int i=0; i<resources.size(); i++) {
            String resource_type  = resources.get(i);
            String resource_label = "";
            // Resource types other than these four get no mapped label.
            if (resource_type.equals("BASE"))
                resource_label = "base";
            else if (resource_type.equals("AUDIO"))
                resource_label = "audio";
            else if (resource_type.equals("VIDEO"))
                resource_label = "video";
            else if (resource_type.equals("ALTRO"))
                resource_label = "other";
            ChapterPackageDownloadedEvent e = new ChapterPackageDownloadedEvent(mSessionId, true, channel, destination, type, resource_label);
            long newTs = e.getTimestamp();
            // keep timestamps strictly increasing across the queued events
            if (newTs <= oldTs) {
                // Example: if two events both read timestamp 1000, the second is set to 1001.
                newTs = oldTs + 1;
                e.setTimestamp(newTs);
            }
            oldTs = newTs; 
	    	EventListener.getInstance(mContext).queue(e);
        }
    }
}
