/*
 * Keeps a local SQLite table, unitresource, with one row per downloadable file of a unit of a
 * volume. Each row is keyed by volume id, unit id, unit btbid, resource type and download name,
 * and holds a state code, a server timestamp and three sizes. firstInsert and firstInsertV2
 * reconcile those rows against one or two manifests: they insert missing rows, refresh sizes and
 * flag files whose manifest timestamp is newer. The other update, query and delete methods each
 * open the shared database, run one statement on this table and close it in a finally block.
 * getResourceStateNew folds all download states of a resource into one value, which the update
 * checks and onResourceMissing act on.
 */
package it.dordalix.booktab.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.SparseArray;
import android.widget.Toast;

import it.dordalix.booktab.adapter.UnitsAdapter;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Resource.Download;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.Volume.UnitV;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manifest.BTManifest;
import it.dordalix.booktab.manifest.BTResource;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each public method is self-contained: it opens the database, runs its statement and closes it,
 * so calls can come in any order. An SQLiteException is logged and turned into the method's
 * default result (false, -1, 0, null or an empty list) instead of reaching the caller.
 */
public class UnitResourceManager {
	
	/**
	 * Used only for the Toast in onResourceMissing and to build the UnitManager in firstInsertV2.
	 */
	private Context mContext; 
	/**
	 * Every method takes its SQLiteDatabase from openDatabase and returns it with closeDatabase in
	 * its finally block. closeDatabase is called only when opening produced a non-null handle, and
	 * any exception from closing is swallowed.
	 */
	private DatabaseManager mDbManager;
	/**
	 * Download state codes stored in download_state and compared numerically by the queries.
	 * Values below RESOURCE_READY count as not available yet. READY, NEED_UPDATE and NEED_UPGRADE
	 * all sit at or above RESOURCE_READY, so a filter "download_state >= 100" selects rows in any
	 * of those three states.
	 */
	public static final int RESOURCE_NOT_DOWNLOADED = 0;
	public static final int RESOURCE_QUEUED = 25;
	public static final int RESOURCE_DOWNLOADING = 50;
	public static final int RESOURCE_INSTALLING = 75;
	
	/**
	 * RESOURCE_READY is the boundary used by getResourcesByDownloadState, getDownloadedResources
	 * and getVolumeTotalSize.
	 */
	public static final int RESOURCE_READY = 100;
	/**
	 * NEED_UPDATE is written by firstInsert and firstInsertV2 when a manifest timestamp is newer
	 * than the stored one. In this class NEED_UPGRADE is never written to a row; it only comes out
	 * as a merged value of getResourceStateNew and getResourceDependencies.
	 */
	public static final int RESOURCE_NEED_UPDATE = 125;
	public static final int RESOURCE_NEED_UPGRADE = 150;
	
	/**
	 * Resource type under which firstInsertV2 stores a unit's base content. Those rows have an
	 * empty unit_btbid and use the unit href as download name.
	 */
	public static final String RESOURCE_BASE = "base";
	
	/**
	 * Selectors for getResourcesByDownloadState. getResources maps its boolean to ALL or
	 * DOWNLOADED, and getResourcesToDownload passes NOT_DOWNLOADED.
	 */
	private static final int RESOURCES_ALL = 0;
	private static final int RESOURCES_DOWNLOADED = 1;
	private static final int RESOURCES_NOT_DOWNLOADED = 2;

	public UnitResourceManager(Context context) {
		mDbManager = DatabaseManager.getInstance();
		mContext = context;
	}
	
	/**
	 * Registers or refreshes the base row of every unit of the volume. For each unit it first
	 * deletes the local thumbnail if the manifest lists a later timestamp for it, then looks up
	 * the unit href, preferring fmf over mf. A missing row is inserted as NOT_DOWNLOADED. An
	 * existing row gets the manifest size; if the manifest timestamp is newer, it also gets
	 * NEED_UPDATE and the new timestamp, and the unit is flagged through UnitManager. An href
	 * found in neither manifest is only logged.
	 */
	public void firstInsertV2(VolumeManager volumeManager, Volume volume, BTManifest mf, BTManifest fmf) {
		// One UnitManager serves the whole loop; it is used only to flag units whose base file
		// changed.
		UnitManager unitManager = new UnitManager(mContext);
		SparseArray<UnitV> units = volume.getUnits();
		
		// The SparseArray is walked by position: keyAt(i) then get(key) yields the unit stored at
		// position i, whatever its key.
		for (int i=0; i<units.size(); i++) {
			int key = units.keyAt(i);
			UnitV unit = units.get(key);
			
			// getThumb is relative to the volume base path, joined with the platform separator.
			String pathToThumb = volume.getBasePath() + File.separator + unit.getThumb();
			File thumbFile = new File(pathToThumb);
			// Example: a local file modified at 1000 with a manifest entry at 2000 is removed so
			// it can be fetched again. Equal or older manifest timestamps keep the file, and
			// thumbs absent from mf are left alone.
			if (thumbFile.exists()) {
				long thumbLastModified = FileUtil.getLastModified(thumbFile);
				BTResource thumbRes = mf.getResource(unit.getThumb());
				if (thumbRes != null) {
					if (thumbRes.getLast_modified() > thumbLastModified) {
						// The thumbnail is moved to a .tmp sibling before deletion, so the
						// original path no longer exists once the rename succeeds.
						File f = new File(thumbFile.getParentFile(), thumbFile.getName()+".tmp");
						thumbFile.renameTo(f);
						
						Log.d("BOOKTAB","HO TROVATO UNA THUMB CAMBIATA, CANCELLO LA VECCHIA");
						
						f.delete();
					}
				}
			}
			
			// fmf may be null. When both manifests list the same href, the fmf entry wins.
			BTResource taskRes = null;
			if (fmf != null) {
				taskRes = fmf.getResource(unit.getHref());
			}
			if (taskRes == null) {
				taskRes = mf.getResource(unit.getHref());
			}
			if (taskRes != null) {
				// getDownloadState returns -1 when no row matches, which is the signal to insert
				// rather than update.
				if (getDownloadState(volume.getIsbn(),unit.getId(), "", RESOURCE_BASE, unit.getHref()) < 0) {
					insert(volume.getIsbn(),unit.getId(), "", RESOURCE_BASE, unit.getHref(), "", taskRes.getLast_modified(), taskRes.getSize(), taskRes.getDecompressedSize());
				} else {
					// The size is refreshed on every pass, whether or not the timestamp changed.
					updateTotalSize(volume.getIsbn(),unit.getId(), "", RESOURCE_BASE, unit.getHref(), taskRes.getSize());
					long currentLastModified = getDownloadLastModified(volume.getIsbn(),unit.getId(), "", RESOURCE_BASE, unit.getHref());
					// Storing the new timestamp right after setting NEED_UPDATE means that a later
					// pass with the same manifest finds equal timestamps and does not flag the
					// unit again. The row keeps NEED_UPDATE until some other caller changes its
					// state.
					if (taskRes.getLast_modified() > currentLastModified) {
						updateState(volume.getIsbn(),unit.getId(), "", RESOURCE_BASE, unit.getHref(), RESOURCE_NEED_UPDATE);
						updateLastModified(volume.getIsbn(),unit.getId(), "", RESOURCE_BASE, unit.getHref(), taskRes.getLast_modified());
						unitManager.markAsNeedUpdated(volume.getIsbn(), unit.getId());
					}
				}
			} else {
				Log.e("BOOKTAB","Impossibile trovare risorsa: "+unit.getHref());
			}
		}
		
	}
	
	/**
	 * Reconciles the rows of each unit's non-base resources with the resources and downloads the
	 * volume now declares. A declared download with no row is inserted from its manifest entry
	 * (fmf first, then mf). A READY row gets its total size refreshed, and NEED_UPDATE if the
	 * manifest is newer; the stored timestamp is not changed here. Rows in any other state are
	 * left alone. Downloads and types stored in the table but no longer declared are deleted.
	 * Returns true when units is null or when no unit had a row below RESOURCE_READY before
	 * reconciling.
	 */
	public boolean firstInsert(VolumeManager volumeManager, Volume volume, BTManifest mf, BTManifest fmf) {
		SparseArray<UnitV> units = volume.getUnits();
		// A volume without units has nothing to reconcile and reports true at once.
		if (units == null) { return true; }
		boolean bdeleteVolume = true; 
		
		for (int i=0; i<units.size(); i++) {
			int key = units.keyAt(i);
			UnitV unit = units.get(key);
			
			ArrayList<Resource> resources = unit.getResources();
			// With false, this lists the distinct resource types that have rows below
			// RESOURCE_READY. Only such types can be deleted at the end of the unit loop; a type
			// that is READY or above and no longer declared keeps its rows.
			ArrayList<String> databaseResources = getResources(volume.getIsbn(), unit.getId(), unit.getBtbid(), false);
			// Once any unit has a listed type, bdeleteVolume stays false for the rest of the loop.
			// Example: units with 0, 2 and 0 such types give false.
			bdeleteVolume = bdeleteVolume && (databaseResources.size() > 0 ? false : true);
			
			if (resources != null) {
				for (Resource resource : resources) {
					String resourceType = resource.getType();
					
					// Removing each declared type leaves only the types the unit no longer
					// declares. ArrayList.remove drops the first equal entry and does nothing if
					// the type is absent.
					databaseResources.remove(resourceType);
					
					
					// Lists every download name stored for this type, in any state. Like
					// databaseResources, it is pruned as declared downloads are met, so what
					// remains is stale.
					ArrayList<String> downloads = getDownloads(volume.getIsbn(), unit.getId(), unit.getBtbid(), resourceType);
					for (Download download : resource.getDownloads()) {
						String downloadName = download.path;
						
						downloads.remove(downloadName);
						
						// A negative state means the download has no row yet.
						int state = getDownloadState(volume.getIsbn(), unit.getId(), unit.getBtbid(), resourceType, downloadName);
						if (state < 0) {							
							BTResource taskRes = null;
							if (fmf != null) {
								// Manifest paths for resource downloads join the unit btbid and
								// the download name with a slash: btbid U1 and name a.zip give
								// U1/a.zip.
								taskRes = fmf.getResource(unit.getBtbid()+"/"+downloadName);
							}
							if (taskRes == null) {
								taskRes = mf.getResource(unit.getBtbid()+"/"+downloadName);
							}							

							// A download missing from both manifests gets no row and is only
							// logged.
							if (taskRes != null) {
								insert(volume.getIsbn(),unit.getId(), unit.getBtbid(), resourceType, downloadName, download.isbn, taskRes.getLast_modified(), taskRes.getSize(), taskRes.getDecompressedSize());
							} else {
								Log.e("BOOKTAB","Impossibile trovare risorsa: "+unit.getBtbid()+"/"+downloadName);
							}
						} else if (state == RESOURCE_READY) {
							BTResource taskRes = null;
							if (fmf != null) {
								taskRes = fmf.getResource(unit.getBtbid()+"/"+downloadName);
							}
							if (taskRes == null) {
								taskRes = mf.getResource(unit.getBtbid()+"/"+downloadName);
							}
							if (taskRes != null) {
								updateTotalSize(volume.getIsbn(),unit.getId(), unit.getBtbid(), resourceType, downloadName, taskRes.getSize());
								long currentLastModified = getDownloadLastModified(volume.getIsbn(), unit.getId(), unit.getBtbid(), resourceType, downloadName);
								// Example: stored 1000, manifest 1200 gives NEED_UPDATE. The
								// stored timestamp stays 1000, so the same manifest flags the row
								// again on the next pass if it has been reset to READY meanwhile.
								if (taskRes.getLast_modified() > currentLastModified) {
									updateState(volume.getIsbn(), unit.getId(), unit.getBtbid(), resourceType, downloadName, RESOURCE_NEED_UPDATE);
								}
							}
						}						
						
					} // download
					
					// Each name left over was stored for this type but is no longer declared, so
					// its row is deleted on its own.
					if (downloads != null) {
						for (String s : downloads) {
							delete(volume.getIsbn(), unit.getId(), unit.getBtbid(), resourceType, s);
						}
					}
				} // resource
			}
			
			// Leftover types are declared by no resource of the unit, and deleteResource removes
			// all their rows. When resources is null nothing was pruned, so every listed type is
			// deleted.
			if (databaseResources != null) {
				for (String type : databaseResources) {
					deleteResource(volume.getIsbn(), unit.getId(), unit.getBtbid(), type);
				}
			}
		}
		return bdeleteVolume;
	}
	
	/**
	 * Adds one row for a download with state RESOURCE_NOT_DOWNLOADED and download_size 0; the
	 * timestamp and sizes come from the caller. No duplicate check is made here; firstInsert and
	 * firstInsertV2 call getDownloadState first.
	 */
	public boolean insert(String volume_id, String unit_id, String unit_btbid, String resource_type, String download_name, String download_isbn, long download_last_modified, long download_total_size, long download_decompressed_size) {
		SQLiteDatabase db = null;
		long result = 0;
		try {
			db = mDbManager.openDatabase();
			
			ContentValues values = new ContentValues();
			values.put("volume_id", volume_id);
			values.put("unit_id", unit_id);
			values.put("unit_btbid", unit_btbid);
			values.put("resource_type", resource_type);
			values.put("download_name", download_name);
			values.put("download_isbn", download_isbn);
			values.put("download_state", RESOURCE_NOT_DOWNLOADED);
			values.put("download_last_modified", download_last_modified);
			values.put("download_total_size", download_total_size);
			values.put("decompressed_size", download_decompressed_size);
			values.put("download_size", 0);

			result = db.insert("unitresource", null, values);
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore inserendo una UnitResource", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		// SQLiteDatabase.insert returns the new row id, or -1 on error, so only a positive id
		// counts as success. A logged SQLiteException leaves result at 0 and also gives false.
		return (result > 0 ? true : false);
	}
	
	/**
	 * Rewrites sizes, timestamp and download_name on every row of one resource type, so several
	 * downloads of the type all end up with the same name. Returns true only when exactly one row
	 * matched; a call that changes two rows reports false.
	 */
	public boolean updateResources(String volume_id, String unit_id, String unit_btbid, String resource_type, String download_name, long download_size, long decompressed_size, long download_last_modified) {
		boolean bResult = false;
		
		ContentValues values = new ContentValues();
		values.put("download_total_size", download_size);
		values.put("decompressed_size", decompressed_size);
		values.put("download_last_modified", download_last_modified);
		values.put("download_name", download_name);
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? ";
		String[] whereArgs = new String[]{volume_id, unit_id, unit_btbid, resource_type};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.update("unitresource", values, whereClause, whereArgs);
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore aggiornando il size della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	/**
	 * Sets the state of every download of one resource type at once. The result is true only when
	 * exactly one row matched.
	 */
	public boolean updateResourceState(String volume_id, String unit_id, String unit_btbid, String resource_type, int download_state) {
		Log.d();
		boolean bResult = false;
		
		ContentValues values = new ContentValues();
		values.put("download_state", download_state);
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? ";
		String[] whereArgs = new String[]{volume_id, unit_id, unit_btbid, resource_type};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.update("unitresource", values, whereClause, whereArgs);
			Log.d(" VOLUMEID: "+volume_id + " unitid: "+unit_id+" SET AS NEEDUPDATE");
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore aggiornando lo stato della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	/**
	 * Applies one state to all rows of the unit, across every resource type. It returns true only
	 * if the unit had exactly one row.
	 */
	public boolean updateUnitResourcesState(String volume_id, String unit_id, String unit_btbid, int download_state) {
		boolean bResult = false;
		
		ContentValues values = new ContentValues();
		values.put("download_state", download_state);
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? ";
		String[] whereArgs = new String[]{volume_id, unit_id, unit_btbid};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.update("unitresource", values, whereClause, whereArgs);
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore aggiornando lo stato della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	/**
	 * Same scope as updateUnitResourcesState, and also overwrites download_size on every row.
	 * Passing state 0 and size 0 clears all progress of the unit.
	 */
	public boolean updateUnitResourcesStateSize(String volume_id, String unit_id, String unit_btbid, int download_state, long download_size) {
		boolean bResult = false;
		
		ContentValues values = new ContentValues();
		values.put("download_state", download_state);
		values.put("download_size", download_size);
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? ";
		String[] whereArgs = new String[]{volume_id, unit_id, unit_btbid};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.update("unitresource", values, whereClause, whereArgs);
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore aggiornando lo stato della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	/**
	 * Touches a single download, matched by all five key columns.
	 */
	public boolean updateLastModified(String volume_id, String unit_id, String unit_btbid, String resource_type, String download_name, long download_last_modified) {
		boolean bResult = false;
		
		ContentValues values = new ContentValues();
		values.put("download_last_modified", download_last_modified);
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? "+
				" AND download_name = ? ";
		String[] whereArgs = new String[]{volume_id, unit_id, unit_btbid, resource_type, download_name};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.update("unitresource", values, whereClause, whereArgs);
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore aggiornando lo stato della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}

	/**
	 * Targets one download row by all five key columns. firstInsertV2 uses it to flag a changed
	 * base file as RESOURCE_NEED_UPDATE.
	 */
	public boolean updateState(String volume_id, String unit_id, String unit_btbid, String resource_type, String download_name, int download_state) {
		boolean bResult = false;
		
		ContentValues values = new ContentValues();
		values.put("download_state", download_state);
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? "+
				" AND download_name = ? ";
		String[] whereArgs = new String[]{volume_id, unit_id, unit_btbid, resource_type, download_name};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.update("unitresource", values, whereClause, whereArgs);
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore aggiornando lo stato della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	/**
	 * Moves every queued row, in every volume, back to not downloaded with zero progress.
	 */
	public void resetQueue() {
		
		ContentValues values = new ContentValues();
		values.put("download_state", 0);
		values.put("download_size", 0);
		
		String whereClause = "download_state = ? ";
		// Bound as text; the value is that of RESOURCE_QUEUED.
		String[] whereArgs = new String[]{"25"};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			@SuppressWarnings("unused")
			int result = db.update("unitresource", values, whereClause, whereArgs);
			
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore resettando la coda della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
	}
	
	/**
	 * Same as resetQueue, for rows in the downloading state (the value of RESOURCE_DOWNLOADING).
	 */
	public void resetDownloading() {
		
		ContentValues values = new ContentValues();
		values.put("download_state", 0);
		values.put("download_size", 0);
		
		String whereClause = "download_state = ? ";
		String[] whereArgs = new String[]{"50"};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			@SuppressWarnings("unused")
			int result = db.update("unitresource", values, whereClause, whereArgs);
			
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore resettando la coda della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
	}
	/**
	 * Sets download_size on all downloads of one resource type at once; getResourceSize sums this
	 * column back.
	 */
	public boolean updateResourceSize(String volume_id, String unit_id, String unit_btbid, String resource_type, long download_size) {
		boolean bResult = false;
		
		ContentValues values = new ContentValues();
		values.put("download_size", download_size);
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? ";
		String[] whereArgs = new String[]{volume_id, unit_id, unit_btbid, resource_type};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.update("unitresource", values, whereClause, whereArgs);
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore aggiornando il size della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	/**
	 * Records progress for one download. Returns true only when exactly one row matched.
	 */
	public boolean updateSize(String volume_id, String unit_id, String unit_btbid, String resource_type, String download_name, long download_size) {
		boolean bResult = false;
		
		ContentValues values = new ContentValues();
		values.put("download_size", download_size);
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? "+
				" AND download_name = ? ";
		String[] whereArgs = new String[]{volume_id, unit_id, unit_btbid, resource_type, download_name};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.update("unitresource", values, whereClause, whereArgs);
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore aggiornando il size della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	/**
	 * Both reconcile methods call this with the manifest size of a file.
	 */
	public boolean updateTotalSize(String volume_id, String unit_id, String unit_btbid, String resource_type, String download_name, long download_total_size) {
		boolean bResult = false;
		
		ContentValues values = new ContentValues();
		values.put("download_total_size", download_total_size);
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? "+
				" AND download_name = ? ";
		String[] whereArgs = new String[]{volume_id, unit_id, unit_btbid, resource_type, download_name};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.update("unitresource", values, whereClause, whereArgs);
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore aggiornando il size della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	/**
	 * Rebuilds Download objects with name, isbn and state for one resource type. Returns null, not
	 * an empty list, when no row matches or the query fails, so callers must test for null.
	 */
	public ArrayList<Download> getResourceDownloads(String volume_id, String unit_id, String unit_btbid, String resourceType) {
		String[] columns = new String[] {"download_name","download_isbn","download_state"};
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid, resourceType };
		
		ArrayList<Download> downloads = null;
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, null);
			// Download is an inner class of Resource, so creating one needs an enclosing instance.
			// This object serves only that purpose.
			Resource dummyResource = new Resource();
			while(cursor.moveToNext()) {
				if (downloads == null) {
					downloads = new ArrayList<Download>();
				}
				
				Download down = dummyResource.new Download();
				int state = cursor.getInt(cursor.getColumnIndexOrThrow("download_state"));
				down.status = state;
				String name = cursor.getString(cursor.getColumnIndexOrThrow("download_name"));
				down.path = name;
				String isbn = cursor.getString(cursor.getColumnIndexOrThrow("download_isbn"));
				down.isbn = isbn;
				
				downloads.add(down);
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando i download della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		
		return downloads;
	}
	
	/**
	 * Returns only the download names of one resource type, one per row, so duplicates are kept.
	 * The list is empty when nothing matches or the query fails.
	 */
	public ArrayList<String> getDownloads(String volume_id, String unit_id, String unit_btbid, String resource_type) {
		String[] columns = new String[] {"download_name","download_isbn","download_state"};
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid, resource_type };
		
		ArrayList<String> downloads = new ArrayList<String>();
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, null);
			while(cursor.moveToNext()) {
				
				String name = cursor.getString(cursor.getColumnIndexOrThrow("download_name"));
				
				downloads.add(name);
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando i download della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		
		return downloads;
	}
	
	public ArrayList<String> getResources(String volume_id, String unit_id, String unit_btbid, boolean bdownloaded) {
		return getResourcesByDownloadState(volume_id, unit_id, unit_btbid, bdownloaded ? RESOURCES_DOWNLOADED : RESOURCES_ALL);
	}
	
	public ArrayList<String> getResourcesToDownload(String volume_id, String unit_id, String unit_btbid) {
		return getResourcesByDownloadState(volume_id, unit_id, unit_btbid, RESOURCES_NOT_DOWNLOADED);
	}
	
	/**
	 * Returns distinct resource types of a unit in insertion (_id) order. RESOURCES_DOWNLOADED
	 * selects download_state >= 100, and every other selector selects download_state < 100.
	 */
	public ArrayList<String> getResourcesByDownloadState(String volume_id, String unit_id, String unit_btbid, int resourceDownloadState) {
		String[] columns = new String[] {"resource_type"};

		String selection = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? ";
		
		// The state bound is appended as a literal; only the three ids are bound as arguments.
		if (resourceDownloadState == RESOURCES_ALL) {
			selection += new StringBuilder().append(" AND download_state < ").append(RESOURCE_READY).toString();
		} else if (resourceDownloadState == RESOURCES_DOWNLOADED) {
			selection += new StringBuilder().append(" AND download_state >= ").append(RESOURCE_READY).toString();
		} else {
			selection += new StringBuilder().append(" AND download_state < ").append(RESOURCE_READY).toString();
		}
		
		String[] selectionArgs = new String[] { volume_id, unit_id, unit_btbid };
		
		ArrayList<String> downloads = new ArrayList<String>();
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			// The first argument true makes the query DISTINCT, so each resource type appears once
			// however many downloads it has.
			Cursor cursor = db.query(true, "unitresource", columns, selection, selectionArgs, null, null, "_id asc", null);
			while(cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndexOrThrow("resource_type"));
				Log.d("ADDING resourceType"+name);
				
				downloads.add(name);
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando i download della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		
		return downloads;
	}
	
	
	/**
	 * Lists the distinct resource types with at least one row at NEED_UPDATE or above. The filter
	 * widens as arguments are null: volume V with both unit ids null matches every unit of V. A
	 * null volume_id returns an empty list without querying.
	 */
	public ArrayList<String> getDownloadedAndUpdatedResources(String volume_id, String unit_id, String unit_btbid) {
		String[] columns = new String[] {"resource_type"};
		
		String selection = "";
		String[] selectionArgs;
		if (volume_id != null) {
			if (unit_id != null && unit_btbid != null) {
				selection = "volume_id = ? " +
						" AND unit_id = ? " +
						" AND unit_btbid = ? ";
				selectionArgs = new String[]{volume_id, unit_id, unit_btbid};
			} else if (unit_id != null) {
				selection = "volume_id = ? " +
						" AND unit_id = ? ";
				selectionArgs = new String[]{volume_id, unit_id};
			} else if (unit_btbid != null) {
				selection = "volume_id = ? " +
						" AND unit_btbid = ? ";
				selectionArgs = new String[]{volume_id, unit_btbid};
			} else {
				selection = "volume_id = ? ";
				selectionArgs = new String[]{volume_id};
			}
		} else {
			return new ArrayList<String>();
		}
		// The bound NEED_UPDATE also admits NEED_UPGRADE, the only larger state.
		selection += new StringBuilder().append(" AND download_state >= ").append(RESOURCE_NEED_UPDATE).toString();
		
		
		ArrayList<String> downloads = new ArrayList<String>();
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query(true, "unitresource", columns, selection, selectionArgs, null, null, "_id asc", null);
			while(cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndexOrThrow("resource_type"));
				Log.d("ADDING resourceType"+name);
				
				downloads.add(name);
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando i download della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		
		return downloads;
	}
	
	/**
	 * Same narrowing as getDownloadedAndUpdatedResources, but the lower bound is RESOURCE_READY,
	 * so READY, NEED_UPDATE and NEED_UPGRADE rows all count.
	 */
	public ArrayList<String> getDownloadedResources(String volume_id, String unit_id, String unit_btbid) {
		String[] columns = new String[] {"resource_type"};
		
		String selection = "";
		String[] selectionArgs;
		if (volume_id != null) {
			if (unit_id != null && unit_btbid != null) {
				selection = "volume_id = ? " +
						" AND unit_id = ? " +
						" AND unit_btbid = ? ";
				selectionArgs = new String[]{volume_id, unit_id, unit_btbid};
			} else if (unit_id != null) {
				selection = "volume_id = ? " +
						" AND unit_id = ? ";
				selectionArgs = new String[]{volume_id, unit_id};
			} else if (unit_btbid != null) {
				selection = "volume_id = ? " +
						" AND unit_btbid = ? ";
				selectionArgs = new String[]{volume_id, unit_btbid};
			} else {
				selection = "volume_id = ? ";
				selectionArgs = new String[]{volume_id};
			}
		} else {
			return new ArrayList<String>();
		}
		selection += new StringBuilder().append(" AND download_state >= ").append(RESOURCE_READY).toString();
		
		
		ArrayList<String> downloads = new ArrayList<String>();
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query(true, "unitresource", columns, selection, selectionArgs, null, null, "_id asc", null);
			while(cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndexOrThrow("resource_type"));
				Log.d("ADDING resourceType"+name);
				
				downloads.add(name);
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando i download della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		
		return downloads;
	}
	
	/**
	 * Builds one map per matching row, not per type, so a resource with three downloads yields
	 * three equal maps. Each map has the keys "unitBtbid" and "resourceType".
	 */
	public ArrayList<Map<String,String>> getUnitsBtbidToResourceTypeMaps(String volume_id, boolean includeNotDownloaded) {
		String[] columns = new String[] {"unit_btbid", "resource_type"};
		
		String selection = "volume_id = ? ";
		 
		if (includeNotDownloaded) {
			// A lower bound of 0 matches every non-negative state, i.e. all rows written by this
			// class. Otherwise only rows at READY or above are returned.
			selection += new StringBuilder().append(" AND download_state >= ").append(RESOURCE_NOT_DOWNLOADED).toString();
		} else {
			selection += new StringBuilder().append(" AND download_state >= ").append(RESOURCE_READY).toString();
		}
		
		
		String[] selectionArgs =  new String[]{volume_id};
		
		ArrayList<Map<String,String>> resources = new ArrayList<Map<String,String>>();
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, selection, selectionArgs, null, null, "_id asc", null);
			while(cursor.moveToNext()) {				
				Map<String,String> map = new HashMap<String,String>();
				
				String unitBtbid = cursor.getString(cursor.getColumnIndexOrThrow("unit_btbid"));
				String resourceType = cursor.getString(cursor.getColumnIndexOrThrow("resource_type"));
				
				map.put("unitBtbid", unitBtbid);
				map.put("resourceType", resourceType);
				
				resources.add(map);
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando i download della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		
		return resources;
	}
	/**
	 * True when the volume has at least one row in any state. Null columns select every column,
	 * and the loop reads the whole cursor, but only the first row changes the result.
	 */
	public boolean hasResources(String volume_id) {
		String[] columns = null;
		
		String selection = "volume_id = ? ";
		
		String[] selectionArgs =  new String[]{volume_id};
		
		boolean isthere = false;
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query(true, "unitresource", columns, selection, selectionArgs, null, null, null, null);
			while(cursor.moveToNext()) {				
				isthere = true;
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando i download della risorsa hasResources: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		
		return isthere;
	}
	/**
	 * Sums download_size over every download of the type. Example: 300 and 200 give 500.
	 */
	public long getResourceSize(String volume_id, String unit_id, String unit_btbid, String resource_type) {
		long totalSize = -1;
		String[] columns = new String[] {"download_size"};

		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid, resource_type};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, null);
			long sumSize = 0;
			while(cursor.moveToNext()) {
				long individualResourceSize = cursor.getLong(cursor.getColumnIndexOrThrow("download_size"));
				
				sumSize += individualResourceSize;
			}
			cursor.close();
			
			// A sum of 0 is turned into -1, so "no rows", "all sizes 0" and a failed query all
			// return -1.
			if (sumSize > 0) { totalSize = sumSize; }
			
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando la size della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return totalSize;
	}
	
	/**
	 * Adds download_total_size of rows below RESOURCE_READY only, giving the bytes of the volume
	 * still to fetch; 0 when nothing is pending. NEED_UPDATE rows sit above READY and are left
	 * out.
	 */
	public long getVolumeTotalSize(String volume_id) {
		long totalSize = 0;
		String[] columns = new String[] {"download_total_size"};

		String whereClause = "volume_id = ? "+
				" AND download_state < "+RESOURCE_READY;
		String[] whereArgs = new String[] {volume_id};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, null);
			while(cursor.moveToNext()) {
				long individualResourceTotalSize = cursor.getLong(cursor.getColumnIndexOrThrow("download_total_size"));
				
				totalSize += individualResourceTotalSize;
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando la size totale della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return totalSize;
	}
	
	/**
	 * Sums total sizes of all rows of the unit, whatever their state; 0 when there are none.
	 */
	public long getUnitTotalSize(String volume_id, String unit_id, String unit_btbid) {
		long totalSize = 0;
		String[] columns = new String[] {"download_total_size"};

		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, null);
			while(cursor.moveToNext()) {
				long individualResourceTotalSize = cursor.getLong(cursor.getColumnIndexOrThrow("download_total_size"));
				
				totalSize += individualResourceTotalSize;
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando la size totale della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return totalSize;
	}
	
	/**
	 * Like getResourceSize but over download_total_size: 0 collapses to -1.
	 */
	public long getResourceTotalSize(String volume_id, String unit_id, String unit_btbid, String resource_type) {
		long totalSize = -1;
		String[] columns = new String[] {"download_total_size"};

		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid, resource_type};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, null);
			long sumSize = 0;
			while(cursor.moveToNext()) {
				long individualResourceTotalSize = cursor.getLong(cursor.getColumnIndexOrThrow("download_total_size"));
				sumSize += individualResourceTotalSize;
				
				
			}
			cursor.close();
			if (sumSize > 0) { totalSize = sumSize; }
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando la size totale della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return totalSize;
	}
	
	/**
	 * Sums decompressed_size over the type. Unlike the other per-type sums it returns 0, not -1,
	 * when nothing matches.
	 */
	public long getResourceDecompressedSize(String volume_id, String unit_id, String unit_btbid, String resource_type) {
		long totalSize = 0;
		String[] columns = new String[] {"decompressed_size"};

		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid, resource_type};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, null);
			while(cursor.moveToNext()) {
				long individualResourceTotalSize = cursor.getLong(cursor.getColumnIndexOrThrow("decompressed_size"));
				totalSize += individualResourceTotalSize;
				
				
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando la dimensione scompattata della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return totalSize;
	}
	
	/**
	 * Reads the first matching row only; -1 if the download has no row.
	 */
	public long getDownloadTotalSize(String volume_id, String unit_id, String unit_btbid, String resource_type, String download_name) {
		long totalSize = -1;
		String[] columns = new String[] {"download_total_size"};

		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? "+
				" AND download_name = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid, resource_type, download_name};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, null);
			if(cursor.moveToNext()) {
				long individualResourceTotalSize = cursor.getLong(cursor.getColumnIndexOrThrow("download_total_size"));
				totalSize = individualResourceTotalSize;
				
				
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando la size totale della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return totalSize;
	}
	
	/**
	 * Returns -1 when no row exists. firstInsert and firstInsertV2 call this only after finding a
	 * row, so they always compare against a stored timestamp.
	 */
	public long getDownloadLastModified(String volume_id, String unit_id, String unit_btbid, String resource_type, String download_name) {
		long lastModified = -1;
		String[] columns = new String[] {"download_last_modified"};

		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? "+
				" AND download_name = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid, resource_type, download_name};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, null);
			if(cursor.moveToNext()) {
				long individualResource = cursor.getLong(cursor.getColumnIndexOrThrow("download_last_modified"));
				lastModified = individualResource;
				
				
			}
			cursor.close();
			
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando il timestamp della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return lastModified;
	}
	
	/**
	 * Returns -1 when no row matches, which the reconcile methods read as a new download.
	 */
	public int getDownloadState(String volume_id, String unit_id, String unit_btbid, String resource_type, String download_name) {
		int state = -1;
		String[] columns = new String[] {"download_state"};

		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? "+
				" AND download_name = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid, resource_type, download_name};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			// Ascending order plus the break means that, if several rows share the key, the lowest
			// state is returned.
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, "download_state ASC");
			while(cursor.moveToNext()) {
				int individualResource = cursor.getInt(cursor.getColumnIndexOrThrow("download_state"));
				state = individualResource;
				break;
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando lo stato della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return state;
	}
	
	// Merges the states of all the downloads of a resource into a single state;
	// gap holds the highest state seen so far
	public int getResourceStateNew(String volume_id, String unit_id, String unit_btbid, String resource_type) {
		int state = -1;
		int gap = -1;
		String[] columns = new String[] {"download_state"};

		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid, resource_type};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, "download_state ASC");
			// Rows arrive sorted by state ascending, so lower states are seen first. Results: no
			// rows give -1; [0, 100] gives 150; [25, 100] gives 50; [0, 125] gives 125; [100, 125]
			// gives 125.
			while(cursor.moveToNext()) {
				int individualResource = cursor.getInt(cursor.getColumnIndexOrThrow("download_state"));
				// A downloading row pins gap to DOWNLOADING, and the next check then keeps state
				// at DOWNLOADING for every later row.
				if (individualResource == 50) { gap = RESOURCE_DOWNLOADING; state = individualResource; continue;}
				// A queued row followed by a READY row reports DOWNLOADING, e.g. [25, 100] gives
				// 50.
				if (gap == RESOURCE_DOWNLOADING || (gap == RESOURCE_QUEUED && individualResource == RESOURCE_READY) ) { state = RESOURCE_DOWNLOADING; continue;}
				// A mix of not-downloaded and ready files is reported as NEED_UPGRADE: [0, 100]
				// gives 150, and later rows see gap 150.
				if (gap == RESOURCE_NOT_DOWNLOADED && individualResource == RESOURCE_READY) { state = RESOURCE_NEED_UPGRADE; gap = RESOURCE_NEED_UPGRADE; continue;}
				// A not-downloaded row followed by one above READY reports NEED_UPDATE: [0, 125]
				// gives 125.
				if (gap == RESOURCE_NOT_DOWNLOADED && individualResource > RESOURCE_READY) { state = RESOURCE_NEED_UPDATE; gap = RESOURCE_NEED_UPDATE; continue;}
				
				// Otherwise state follows the largest value seen: [25, 25] gives 25 and [0, 0]
				// gives 0.
				if (individualResource > gap) { 
					state = individualResource;
					gap = individualResource;
				} else {
					state = gap;
				}
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando lo stato della risorsa: ", ex);
			// A failed query reports -1, the same as no rows.
			state = -1;
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return state;
	}
	
	/**
	 * Stops at the first queued or downloading row. False when the unit has no rows or the query
	 * fails.
	 */
	public boolean someResourceDownloadingOrQueued(String volume_id, String unit_id, String unit_btbid) {
		boolean rt = false;
		String[] columns = new String[] {"download_state"};

		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, null);
			while(cursor.moveToNext()) {
				int individualResource = cursor.getInt(cursor.getColumnIndexOrThrow("download_state"));
				
				if (individualResource == RESOURCE_DOWNLOADING || individualResource == RESOURCE_QUEUED) {
					rt = true;
					break;
				}
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando lo stato della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return rt;
	}
	
	/**
	 * True when every row is READY or NEED_UPDATE, and also when the unit has no rows or the query
	 * fails. A NEED_UPGRADE, INSTALLING or lower state makes it false.
	 */
	public boolean allResourcesDownloaded(String volume_id, String unit_id, String unit_btbid) {
		boolean alldownloaded = true;
		String[] columns = new String[] {"download_state"};

		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, null);
			while(cursor.moveToNext()) {
				int individualResource = cursor.getInt(cursor.getColumnIndexOrThrow("download_state"));
				
				if (individualResource != RESOURCE_READY && individualResource != RESOURCE_NEED_UPDATE) {
					alldownloaded = false;
					break;
				}
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando lo stato della risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return alldownloaded;
	}
	
	/**
	 * Removes one download row. Returns true only when exactly one row was deleted.
	 */
	public boolean delete(String volume_id, String unit_id, String unit_btbid, String resource_type, String download_name) {
		boolean bResult = false;
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? "+
				" AND download_name = ? ";
		String[] whereArgs = new String[]{volume_id, unit_id, unit_btbid, resource_type, download_name};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.delete("unitresource", whereClause, whereArgs);
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore cancellando la risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	/**
	 * Removes every download of the type; when more than one row goes, the result is false.
	 */
	public boolean deleteResource(String volume_id, String unit_id, String unit_btbid, String resource_type) {
		boolean bResult = false;
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? ";
		String[] whereArgs = new String[]{volume_id, unit_id, unit_btbid, resource_type};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.delete("unitresource", whereClause, whereArgs);
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore cancellando la risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	/**
	 * Removes all rows of the unit; the result is true only if it had exactly one.
	 */
	public boolean deleteUnit(String volume_id, String unit_id, String unit_btbid) {
		boolean bResult = false;
		
		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? ";
		String[] whereArgs = new String[]{volume_id, unit_id, unit_btbid};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.delete("unitresource", whereClause, whereArgs);
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore cancellando la risorsa: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	/**
	 * Removes every row of the volume. The debug log in finally runs whether or not the delete
	 * succeeded.
	 */
	public boolean deleteVolume(String volume_id) {
		boolean bResult = false;
		
		String whereClause = "volume_id = ? ";
		String[] whereArgs = new String[]{volume_id};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			int result = db.delete("unitresource", whereClause, whereArgs);
			if (result == 1) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore cancellando la risorsa: ", ex);
		} finally {
			Log.d("VOLUME CANCELLATO DAL DB");
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	public boolean deleteAll() {
		boolean bResult = false;
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			// A null where clause deletes every row of the table, in every volume.
			int result = db.delete("unitresource", null, null);
			if (result == 0) { 
				bResult = true;
			}
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore cancellando tutte le risorse: ", ex);
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return bResult;
	}
	
	/**
	 * Reacts to an absent resource from its merged state. Any value above 0 (queued, downloading,
	 * and also READY or higher) shows a short Toast and, if finish is set, closes the activity. A
	 * state of 0 or -1 (no rows) asks in a dialog whether to download. c is cast to Context and to
	 * Activity, so the object passed must be an Activity.
	 */
	public void onResourceMissing(final Resource r, final boolean finish, final ResourceMissingInterface c, final UnitBase unit) { 
		int resourceState = getResourceStateNew(unit.getVolumeId(), unit.getUnitId(), unit.getBtbidReal(), r.getType());
		Log.d("BOOKTAB", "resourceState"+": "+resourceState);
    	if (resourceState > 0) {
    		Toast.makeText(mContext, 
        			"La risorsa è già in fase di scaricamento, attendere la notifica di download terminato.", 
        			Toast.LENGTH_SHORT).show();
    		
    		if (finish) { ((Activity)c).finish(); }
    	} else {
	    	// setCancelable(false) forces a button choice. Both buttons close the activity when
	    	// finish is set, and only the positive one calls startDownloadResource on c.
	    	new AlertDialog.Builder(((Context) c))
	    	.setMessage("Non hai ancora scaricato questa risorsa \nVuoi scaricarla?")
	    	.setCancelable(false)
			.setTitle("Risorsa \"" + r.getLabel() + "\" mancante")
			.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					c.startDownloadResource(unit, r);
					if (finish) { ((Activity)c).finish(); }
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (finish) { ((Activity)c).finish(); }
				}
			})
			.create().show();
    	}
    }
	
	/**
	 * Runs the same merge as getResourceStateNew, check for check, and returns the combined state
	 * of one resource type; the traced examples there hold here.
	 */
	public int getResourceDependencies(String volume_id, String unit_id, String unit_btbid, String resource_type) {
		int state = -1;
		int gap = -1;
		String[] columns = new String[] {"download_state"};

		String whereClause = "volume_id = ? " +
				" AND unit_id = ? " +
				" AND unit_btbid = ? " +
				" AND resource_type = ? ";
		String[] whereArgs = new String[] {volume_id, unit_id, unit_btbid, resource_type};
		
		SQLiteDatabase db = null;
		try {
			db = mDbManager.openDatabase();
			Cursor cursor = db.query("unitresource", columns, whereClause, whereArgs, null, null, "download_state ASC");
			while(cursor.moveToNext()) {
				int individualResource = cursor.getInt(cursor.getColumnIndexOrThrow("download_state"));
				if (individualResource == 50) { gap = RESOURCE_DOWNLOADING; state = individualResource; continue;}
				if (gap == RESOURCE_DOWNLOADING || (gap == RESOURCE_QUEUED && individualResource == RESOURCE_READY) ) { state = RESOURCE_DOWNLOADING; continue;}
				if (gap == RESOURCE_NOT_DOWNLOADED && individualResource == RESOURCE_READY) { state = RESOURCE_NEED_UPGRADE; gap = RESOURCE_NEED_UPGRADE; continue;}
				if (gap == RESOURCE_NOT_DOWNLOADED && individualResource > RESOURCE_READY) { state = RESOURCE_NEED_UPDATE; gap = RESOURCE_NEED_UPDATE; continue;}
				
				if (individualResource > gap) { 
					state = individualResource;
					gap = individualResource;
				} else {
					state = gap;
				}
			}
			cursor.close();
		} catch (SQLiteException ex) {
			Log.e("BOOKTAB","Errore recuperando lo stato della risorsa: ", ex);
			state = -1;
		} finally {
			if (db != null) { try { mDbManager.closeDatabase(); } catch (Exception ex) {} }
		}
		return state;
	}
	
	/**
	 * Returns the label of the first dependency whose resource in the unit is not exactly READY.
	 * Returns null if all are READY, if no dependency matches a declared type, or if dependencies
	 * is null. A missing row gives -1 and NEED_UPDATE gives 125; both count as not ready.
	 */
	public String otherResourcesNeedUpdate(Resource resource, UnitV u, String volumeId) {
		ArrayList<String> dependencies = resource.getDependencies();
		String needUpdateName = null;
		boolean needCheck = true;
		if (dependencies != null) {
			for (String dep : dependencies) {
				// needCheck turns false after the first hit, which stops all later checks while
				// the loops run to their end.
				if (needCheck) {
					for (Resource r : u.getResources()) {
						if (needCheck) {
							if (dep.equals(r.getType())) {
								// Dependencies are matched against declared resource types; a
								// dependency the unit does not declare is skipped.
								if (getResourceStateNew(volumeId, u.getId(), u.getBtbid(), r.getType()) != RESOURCE_READY) {
									needUpdateName = r.getLabel();
									needCheck = false;
								}
							}
						}
					}
				}
			}
			return needUpdateName;
		} else {
			Log.d("BOOKTAB", "dependencies == null");
			return needUpdateName;
		}
	}
	
	/**
	 * True as soon as one declared resource has a merged state of NEED_UPDATE or NEED_UPGRADE.
	 * False if the unit declares no resources.
	 */
	public boolean checkIfNeedUpdate(Volume.UnitV unit, Volume v) {
		boolean needUpdated = false;
		if (unit.getResources() != null) {
			for (Resource resource : unit.getResources()) {
				if (getResourceStateNew(v.getIsbn(), unit.getId(), unit.getBtbid(), resource.getType()) >= RESOURCE_NEED_UPDATE) {
					needUpdated = true;
					break;
				}
			}
		} else {
			Log.d("BOOKTAB", UnitsAdapter.class.getSimpleName()+".checkIfNeedUpdate  resources == null su Unit: "+unit.getId());
		}
		return needUpdated;
	}
	
	/**
	 * Checks the rows stored under the resource type "BASE" for this unit. A merged state of 125
	 * or 150 gives true; no rows give -1 and so false.
	 */
	public boolean checkIfBaseNeedUpdateFromDB(String volumeIsbn, String unitId, String btbidReal) {
		boolean needUpdated = false;
		Log.d(" VOLUMEID: "+volumeIsbn);
		if (getResourceStateNew(volumeIsbn, unitId, btbidReal, "BASE") >= RESOURCE_NEED_UPDATE) {
			needUpdated = true;
		}
		return needUpdated;
	}
	
	/**
	 * The fourth argument is used as resource_type. The result is true for a merged state of
	 * NEED_UPDATE or above.
	 */
	public boolean checkIfResourceNeedsUpdate(String volumeIsbn, String unitId, String btbidReal, String isbn) {
		boolean needUpdated = false;
		if (getResourceStateNew(volumeIsbn, unitId, btbidReal, isbn) >= RESOURCE_NEED_UPDATE) {
			needUpdated = true;
		}
		return needUpdated;
	}
}
