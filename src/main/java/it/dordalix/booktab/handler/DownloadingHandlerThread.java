package it.dordalix.booktab.handler;

import android.view.View;

import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.interfaces.ProgressBarInterface;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.util.Log;

/**
 * Polls a resource's download state every 250 ms on a background thread and forwards progress,
 * stall and end events through a ProgressBarHandler.
 */
public class DownloadingHandlerThread {
	

	private static final String TAG = "DownloadingHandlerThread";
	
	/**
	 * Polling stops as soon as this is false, so callers must set it true before starting and
	 * false when the fragment is detached.
	 */
	private boolean mIsadded;
	ProgressBarInterface mFragment;
	
	public DownloadingHandlerThread(){
		
	}

	/**
	 * metodo principale e pubblico che legge lo stato di avanzamento del 
	 * download della risorsa (unitv).
	 * Tramite un thread in background viene modificata la barra di avanzamento del download
	 *
	 * @param requestCode Numero Richiesta
	 * @param resourceType tipo della risorsa
	 * @param mVolumeId id del volume
	 * @param unitV unità da cui leggere id e btbid
	 * @param mUnitResourceManager gestore delle risorse
	 * @param mFragment  <<ProgressBarInterface>> Interfaccia
	 * @param view <<View>> view generica
	 */
	public void downloadingThread(
			int requestCode,
			String resourceType,
			String mVolumeId,
			Volume.UnitV unitV,
			UnitResourceManager mUnitResourceManager,
			ProgressBarInterface mFragment,
			View view) {
		
		String unit_id = unitV.getId();
		String unit_btbid = unitV.getBtbid();
		
		downloadingThread(requestCode, resourceType, mVolumeId, unit_id, unit_btbid, mUnitResourceManager, mFragment, view);
	}

	/**
	 * metodo pubblico che legge lo stato di avanzamento del 
	 * download della risorsa (unitv).
	 * Tramite un thread in background viene modificata la barra di avanzamento del download
	 *
	 * @param requestCode Numero Richiesta
	 * @param resourceType tipo della risorsa
	 * @param mVolumeId id del volume
	 * @param unit_id id dell'unità
	 * @param unit_btbid btbid dell'unità
	 * @param mUnitResourceManager gestore delle risorse
	 * @param mFragment  <<ProgressBarInterface>> Interfaccia
	 * @param view <<View>> view generica
	 */
	public void downloadingThread(
			int requestCode,
			String resourceType,
			String mVolumeId,
			String unit_id,
			String unit_btbid,
			UnitResourceManager mUnitResourceManager,
			ProgressBarInterface mFragment,
			View view) {
    	// Only the most recent fragment is kept; each call replaces it.
    	this.mFragment = mFragment;
		final String sResourceType = resourceType;
		final String volumeId = mVolumeId;
		final String unitId = unit_id;
		final String unitBtbid = unit_btbid;
		final UnitResourceManager mUnitResourceManager_ = mUnitResourceManager;
		final ProgressBarHandler mhandler = new ProgressBarHandler(mFragment);
		final View finalView = view;
		Runnable increasingRunnable = new Runnable() {
			public void run() {
				long lastSize = 0;
		    	boolean interrupted = false;
		    	int ResourceState = 0;
		    	int stallCounterDownload = 0;
		    	long size = 0;
		    	long sizeFile = 0;
		    	
		    	try {
		    		sizeFile = mUnitResourceManager_.getResourceTotalSize(volumeId, unitId, unitBtbid, sResourceType);
		    	} catch (IllegalStateException e) {
		    		Log.e(TAG, e.getMessage(), e);
		    		// A fallback total of 1 keeps the percentage division from being by zero when
		    		// the total size cannot be read.
		    		sizeFile = 1;
		    	}

				
				// Runs until the state reaches 100, a stall is detected or the thread is
				// interrupted.
				while (!interrupted && ResourceState < 100) {

					// Leaves without sending onDownloadEnded, so a detached fragment gets no
					// further callbacks.
					if(!isadded()){
						Log.d(TAG,"Fragment NON added, return");
						return;
					}
					
					boolean sizeOk = true;
					try {
						ResourceState = mUnitResourceManager_.getResourceStateNew(volumeId, unitId, unitBtbid, sResourceType);
						size = mUnitResourceManager_.getResourceSize(volumeId, unitId, unitBtbid, sResourceType);
						Log.tagFiltering(" SIZE " +
								"unit_id " + unitId +
								" resourceType " + sResourceType +
								" SIZE " + size);
					} catch (IllegalStateException e) {
						sizeOk = false;
						Log.e(TAG, e.getMessage(), e);
						// A failed read skips the stall and progress logic for this tick only.
						size = 1;
					}
					
					Log.tagFiltering(
							"downloadingThread " +
							sResourceType +
							" ("+ResourceState+") " +
							lastSize + " >> " + size);
					if (sizeOk) {
		            	// 240 ticks of 250 ms with no growth, about 60 seconds, resets size and
		            	// state to 0 and reports failure.
		            	if (stallCounterDownload == 240) {	//60 secondi ferma download
		            		Log.e(TAG,
		            				"Il download sembra interrotto.... lo blocco... " +
		            				"lastSize == size " + size);
		            		mUnitResourceManager_.updateResourceSize(volumeId, unitId, unitBtbid, sResourceType, 0);
		            		mUnitResourceManager_.updateResourceState(volumeId, unitId, unitBtbid, sResourceType, 0);
			            	mhandler.onDownloadFailed();
		            		interrupted = true;
		            		break;
		            	}

						if (size > lastSize){
							Log.d(TAG, "notifica nuova dimensione");
							
							// Example: 512 downloaded out of 2048 gives 25. A total of 0 gives 0.
							int percentToDownload = sizeFile > 0 ? (int)((size*100)/sizeFile) : 0;	//sizeFile potrebbe essere 0
							mhandler.setProgressBarChangedValue(sResourceType, percentToDownload);	//passo resource e la percentuale di avanzamento
							
							stallCounterDownload = 0;
						} else {
							stallCounterDownload++;
						}
	                    lastSize = size;
					}

					// TEMPISTICA CONTROLLO DOWNLOAD/UNZIP
					try {
						// This interval sets the stall timeout; changing it changes what 240 ticks
						// means in seconds.
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
						interrupted = true;
					}
				}
				// Reached both on completion and after a stall, so a failure is followed by an end
				// notification too.
				mhandler.onDownloadEnded(finalView);
			}
		};
		Thread downloading = new Thread(increasingRunnable);
		downloading.start();
	}

	public boolean isadded() {
		return mIsadded;
	}

	public void setIsadded(boolean isadded) {
		this.mIsadded = isadded;
	}

}
