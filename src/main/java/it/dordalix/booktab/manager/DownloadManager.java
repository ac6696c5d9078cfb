/*
 * Keeps one shared, in-memory list of unit downloads, each found by its volume id and unit id, so
 * callers can register a unit, record its progress and drop it; lookups are linear scans through
 * getUnitDownload.
 */
package it.dordalix.booktab.manager;

import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

public class DownloadManager {
	
	private static DownloadManager mDownloadManager = null;
	/**
	 * The instance is created on the first call, and every later call returns the same instance
	 * and its queue.
	 */
	public static DownloadManager getInstance() {
		if(mDownloadManager == null)
			mDownloadManager = new DownloadManager();
		return mDownloadManager;
	}
	
	private ArrayList<UnitDownload> downloads = null;
	
	private DownloadManager() {
		downloads = new ArrayList<DownloadManager.UnitDownload>();
	}
	
	public UnitDownload addUnit(String volumeId, String unitId, long totalSize) {
		Log.d("ADDING UNIT TO DOWNLOADMANAGER. DOWNLOADS: volumeId: " + volumeId + " uintId: " + unitId);
		// An existing entry is returned as it is, so adding the same unit again keeps the first
		// totalSize.
		UnitDownload ud = getUnitDownload(volumeId, unitId);
		if(ud != null)
			return ud;
		ud = new UnitDownload();
		ud.volumeId = volumeId;
		ud.unitId = unitId;
		ud.totalSize = totalSize;
		downloads.add(ud);
		return ud;
	}
	
	public void clearQueue(){
		downloads.clear();
	}
	
	/** Permette l'update dei progressi nello scaricamento
	 * 
	 * @param newSize nuova dimensione scaricata
	 * @return false se lo scaricamento non è in coda
	 */
	public boolean increaseUnitProgress(String volumeId, String unitId, long newSize) {
		UnitDownload ud = getUnitDownload(volumeId, unitId);
		if(ud == null)
			return false;
		// Replaces the stored count rather than adding to it: reporting 300 and then 500 leaves
		// currentSize at 500.
		ud.currentSize = newSize;
		return true;
	}
	
	public boolean removeUnitDownload(String volumeId, String unitId) {
		boolean result = false;
		for(UnitDownload ud: downloads) {
			if (ud.volumeId.equals(volumeId) && ud.unitId.equals(unitId)) {
				// Breaking right after the removal stops the for-each loop from moving on over the
				// changed list.
				downloads.remove(ud);
				result = true;
				break;
			}
		}
		return result;
	}
	
	public UnitDownload getUnitDownload(String volumeId, String unitId) {
		UnitDownload result = null;
		for(UnitDownload ud: downloads) {
			if (ud.volumeId.equals(volumeId) && ud.unitId.equals(unitId)) {
				result = ud;
				break;
			}
		}
		return result;
	}
	
	public class UnitDownload {
		public String volumeId;
		public String unitId;
		public long totalSize;
		public long currentSize;
	}
	

}
