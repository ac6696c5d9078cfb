package it.dordalix.booktab.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.util.Log;

import java.lang.ref.WeakReference;

/**
 * Questa classe riceve la notifica del download
 * del singolo elemento di una scheda e la inoltra all'interfaccia,
 * sia in caso di download completato sia in caso di errore
 */
public class DownloadResourceFromSheetHandler extends Handler {
	
	/**
	 * Held weakly so a pending message does not keep the activity alive after it is gone.
	 */
	private final WeakReference<ResourceMissingInterface> mTarget;

	public DownloadResourceFromSheetHandler(ResourceMissingInterface activity) {
		mTarget = new WeakReference<ResourceMissingInterface>(activity);
	}

	
	public void handleMessage(Message msg){	//abbiamo o meno la risorsa
		// Drops the message once the activity has been collected or no unit is open.
		ResourceMissingInterface activity = mTarget.get();
		if (activity == null)
			return;
		UnitBase unit = activity.getUnit();
		if (unit == null)
			return;
		
		switch(msg.what){
		case 5:	//risorsa scaricata
			Bundle resourceDownloadedData = msg.getData();
			String volumeIdDownloaded = resourceDownloadedData.getString("volumeId");
			String unitIdDownloaded = resourceDownloadedData.getString("unitId");
			// Ignores completions for any other volume or unit; a missing volumeId or unitId in
			// the bundle throws here.
			if (!volumeIdDownloaded.equals(unit.getVolumeId()) || !unitIdDownloaded.equals(unit.getUnitId()))
				return;
			activity.onResourceDownloaded(resourceDownloadedData.getString("resourceLabel"));
			break;
		case 7:	//download della risorsa fallito
			Bundle resourceFailedData = msg.getData();
			String volumeIdFailed = resourceFailedData.getString("volumeId");
			String unitIdFailed = resourceFailedData.getString("unitId");
			// Same filter as the success case, so only failures for the open unit reach the
			// activity.
			if (!volumeIdFailed.equals(unit.getVolumeId()) || !unitIdFailed.equals(unit.getUnitId()))
				return;
			String errorMessage = resourceFailedData.getString("errorMessage");
			activity.onResourceDownloadFailed(errorMessage);
			break;
		default:
			Log.d("BOOKTAB", "Unkown msg.what: " + msg.what);
			// Unknown codes only get logged and passed to the base Handler.
			super.handleMessage(msg);
		}
	}
}
