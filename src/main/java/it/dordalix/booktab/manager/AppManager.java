/*
 * Runs one-time data migrations keyed on version codes, wipes the app's local data at three levels
 * of depth, and stores per-product state JSON. doUpgrade checks its first argument against a
 * series of thresholds, and each threshold it falls below adds a step. Some steps run on their own
 * background threads, and the rest run on the calling thread. The wipe entry points all go through
 * one private clearApp(fullClear, current). State data lives in the "AppPrefs" preferences, which
 * hold the current state UUID and one JSON string per state UUID. Cache JSON files live in the
 * private "states" directory.
 */
package it.dordalix.booktab.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.Volume.UnitV;
import it.dordalix.booktab.maps.MapManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.util.VersionUtil;
import it.dordalix.booktab.xml.VolumeParser;
import it.dordalix.booktab.zanichelli.manager.QuadernoPlusManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManager {
	/**
	 * Holds the current state UUID under K_CURRENT_STATE and each state's JSON string under its
	 * own UUID key, so clearing it drops both.
	 */
	private SharedPreferences mSettings;
	
	private BooktabApplication mContext;
	
	private static final String PREFS_NAME = "AppPrefs";
	private static final String K_CURRENT_STATE = "CurrentStateUUID";
		
	public AppManager(BooktabApplication application) {
		mContext = application;
		mSettings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
	}
	
	/**
	 * Funzione eseguita ad ogni lancio dell'applicazione (in base ai diversi VERSION_CODE)
	 * 
	 * @param currentVersionCode
	 * @param oldVersionCode
	 * @return
	 */
	public boolean doUpgrade(int currentVersionCode, int oldVersionCode) {
		Log.d("APPUPGRADE: Aggiorno app da "+currentVersionCode+" a "+oldVersionCode);
		// With no context, nothing is migrated, but the call still reports success.
		if (mContext == null) {
			return true;
		}
		
		// The thresholds are separate ifs, so a lower code runs every later step too. For example,
		// 50 skips the <48 step but runs the <52, <62, <153, <550 and <675 steps.
		if (currentVersionCode < 48) {
			Runnable task = new Runnable() {
								
				@Override
				public void run() {
					CropManager  cm = new CropManager(mContext);
					cm.migrate();
				}
				
			};
			// The thread is started and never joined, so doUpgrade returns before the migration
			// ends, and these threads may overlap each other.
			Thread thread = new Thread(task);
			thread.start();
		}
		
		if (currentVersionCode < 52) {
			Runnable task = new Runnable() {
					
				@Override
				public void run() {
					Log.d("BOOKTAB", "Aggiorno autori pre -sleep");
					try {
						// Waits two seconds before starting. An interrupt is only logged, and the
						// work goes on.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Log.e("BOOKTAB","InterruptedException on migrateAuthors");
					}
					Log.d("BOOKTAB", "Aggiorno autori post -sleep");
					
					VolumeManager vm = new VolumeManager(mContext);
					ArrayList<String> volumes = vm.getVolumes(true);
					for (String volid : volumes) {
				    	// The loaded volume is discarded, so only the side effects of loadVolume
				    	// remain.
				    	vm.loadVolume(volid);
					}
				}
					
			};
			Thread thread = new Thread(task);
			thread.start();	
		}

		if (currentVersionCode < 62) {
			Runnable task = new Runnable() {
				
				@Override
				public void run() {
					Log.d("BOOKTAB", "Aggiorno bookmarks pre-sleep");
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Log.e("BOOKTAB","InterruptedException on migrateAuthors");
					}
					Log.d("BOOKTAB", "Aggiorno bookmarks post-sleep");
					
					VolumeManager vm = new VolumeManager(mContext);
					ArrayList<String> volumes = vm.getVolumes(true);
					BookmarkManager bm = new BookmarkManager(mContext);
					for (String volid : volumes) {
				    	Volume v = vm.loadVolume(volid);
				    	if (v == null) {
				    		continue;
				    	}
						SparseArray<UnitV> units = v.getUnits();
						if (units == null) {
							continue;
						}
						for (int i=0; i<units.size(); i++) {
							UnitV unit = units.get(units.keyAt(i));
							// Each unit has its own preferences file. For isbn X and unit u1, the
							// file is "UnitPrefsX#u1" and the key is "#X#u1#bookmarks". The old
							// entries are read but not removed.
							SharedPreferences pref = mContext.getSharedPreferences("UnitPrefs"+v.getIsbn()+"#"+unit.getId(),  Context.MODE_PRIVATE);
							String oldmarks = pref.getString("#"+v.getIsbn()+"#"+unit.getId()+"#bookmarks", "");
							Log.d("BOOKTAB", "Cerco bookmark: " + v.getIsbn() + " - " + unit.getId());
							// The empty default means the unit has no stored bookmarks.
							if (!oldmarks.equals("")) {
								ArrayList<String> bookmarks = StringUtil.stringToList(oldmarks);
								for (int j=0; j<bookmarks.size(); j++) {
									String bookstr = bookmarks.get(j);
									try {
										// Each entry must be a page number. A non-numeric entry is
										// logged and skipped, and the other entries are still
										// created.
										int pageNumber = Integer.parseInt(bookstr);
										bm.create("", v.getIsbn(), unit.getId(), "", pageNumber);
										Log.d("BOOKTAB", "Inserito bookmark: "+ v.getIsbn() + " - " + unit.getId() + " - " + pageNumber);
									} catch (NumberFormatException e) {
										Log.e("BOOKTAB",e.getMessage(), e);
									}
								}
							}
						}
				    }
				}
			};
			Thread thread = new Thread(task);
			thread.start();
		}

		if (currentVersionCode < 153) {
			Runnable task = new Runnable() {
				
				@Override
				public void run() {
					Log.d("APPUPGRADE: Aggiorno scaricati pre-sleep");
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						Log.e("BOOKTAB","InterruptedException on Aggiorno scaricati");
					}
					Log.d("APPUPGRADE: Aggiorno scaricati post-sleep");
					
					VolumeManager vm = new VolumeManager(mContext);
					ArrayList<String> volumes = vm.getVolumes(true);
					for (String volid : volumes) {
				    	final VolumeParser parser = new VolumeParser(mContext, volid, true, true);
				    	Volume v = parser.getVolume();
				    	if (v == null) {
				    		continue;
				    	}
				    	
				    	// Only volumes whose version is not 3.0 or later are handled.
				    	if (!VersionUtil.isEqualOrNext(v.getVersion(), "3.0")) {
							SparseArray<UnitV> units = v.getUnits();
							if (units == null) {
								continue;
							}
							for (int i=0; i<units.size(); i++) {
								UnitV unit = units.get(units.keyAt(i));
								String newPath = v.getBasePath() + File.separator + unit.getId();
								File newUnit = new File(newPath);
								// A unit is flagged as downloaded only if its folder
								// basePath/unitId exists. A failure to write the check file is
								// logged, and the loop goes on to the next unit.
								if (newUnit.exists()){
									try {
										Log.d("APPUPGRADE: SETTO FLAG DOWNLOADED "+v.getBasePath());
										FileUtil.createCheckFileSomethingDownloaded2(v.getBasePath(), unit.getId());
									} catch (IOException e) {
										Log.e("APPUPGRADE IMPOSSIBILE CREARE CHECKFILE DOWNLOAD");
										Log.e("APPUPGRADE "+e.getMessage());
									}
								}
							}
				    	}
				    }
				}
			};
			Thread thread = new Thread(task);
			thread.start();
		}

		// This step and the manifest rename run on the calling thread, so they are done before
		// doUpgrade returns.
		if (currentVersionCode < 550) {
			MetaInfManager minfm = new MetaInfManager(mContext);
			minfm.deleteAllEntries();
		}
		
		if (currentVersionCode < 675) {
			changeManifestFilename();
		}
		return true;
	}
	
	/**
	 * Full wipe: preferences, every annotation table, classrooms, encryption data, migration data
	 * and all states.
	 */
	public boolean clearApp() {
		return clearApp(true, false);
	}
	
	/**
	 * Clears only the annotation tables. Preferences and the classroom, encryption, migration and
	 * state data are kept.
	 */
	public boolean clearState() {
		return clearApp(false, true);
	}

	/**
	 * Clears preferences and the annotation tables but keeps the classroom, encryption, migration
	 * and state data.
	 */
	public boolean clearCurrentState() {
		return clearApp(true, true);
	}
	
	/**
	 * Elimina i dati contenuti nell'app 
	 * 
	 * @param fullClear
	 * @param current
	 * @return
	 */
	private boolean clearApp(boolean fullClear, boolean current) {
		
		// fullClear adds the default and event preferences to the wipe. current=false adds
		// classrooms, encryption keys, migration flags and states.
		if (fullClear) {
			clearPreferences();
		}
		
		// The table managers are cleared in this fixed order. Each is opened, emptied with
		// deleteAll and, where the code does so, closed.
		PostitManager postitDb = new PostitManager(mContext);
		postitDb.deleteAll();
		postitDb.close();
		
		CropManager cropDb = new CropManager(mContext);
		cropDb.deleteAll();
		cropDb.close();
		
		NoteManager noteDb = new NoteManager(mContext);
		noteDb.deleteAll();
		noteDb.close();
		
		QuadernoPlusManager quadernoPlusDb = new QuadernoPlusManager(mContext);
		quadernoPlusDb.deleteAll();
		
		InkManager inkDb =  new InkManager(mContext);
		inkDb.deleteAll();
		inkDb.close();
		
		ShapeManager shapeDb = new ShapeManager(mContext);
		shapeDb.deleteAll();
		shapeDb.close();
		
		PageBoxManager pbDb = new PageBoxManager(mContext);
		pbDb.deleteAll();
		pbDb.close();
		
		StateQueueManager stateQueueDb = new StateQueueManager(mContext);
		stateQueueDb.deleteAll();
		stateQueueDb.close();
		
		StateWaitingManager stateWaitingDb = new StateWaitingManager(mContext);
		stateWaitingDb.deleteAll();
		stateWaitingDb.close();
		
		BookmarkManager bookmarkManager = new BookmarkManager(mContext);
		bookmarkManager.deleteAll();
		
		LinkerManager linkerDb = new LinkerManager(mContext);
		linkerDb.deleteAll();
		linkerDb.close();			
		
		TextAreaManager taDb = new TextAreaManager(mContext);
		taDb.deleteAll();
		taDb.close();
		
		MapManager mapDb = new MapManager(mContext);
		mapDb.deleteAll();
		
		// The file map is cleared through an instance built with null arguments.
		new FileMapManager(null, null, null).clear();
		
		// Only a full wipe (clearApp()) reaches this block.
		if (!current) {
			VirtualClassroomManager classivirtuali = new VirtualClassroomManager(mContext);
			classivirtuali.clearAll();
			SharedPreferences spCV = mContext.getSharedPreferences("classivirtuali",  Context.MODE_PRIVATE);
			spCV.edit().clear().apply();
			
			EncryptionManager em = new EncryptionManager(mContext);
			em.clearAll();
			
			UnitMigratorV2.clearAll(mContext);
			
			SharedPreferences migrazione = mContext.getSharedPreferences("migrazione",  Context.MODE_PRIVATE);
			migrazione.edit().clear().commit();
			
			clearStates();
		}
		
		return true;
	}
	
	/**
	 * Elimina le preferences dal device
	 */
	private void clearPreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		pref.edit().clear().apply();
			
		// getDir is used only to find the app data directory. Its parent, plus "shared_prefs", is
		// where Android keeps SharedPreferences files.
		File prefDir = mContext.getDir("shared_prefs", Context.MODE_PRIVATE);
		File base = new File(prefDir.getParentFile(), "shared_prefs");
		File[] privatePref = base.listFiles();
		for (int i=0; i < privatePref.length; i++) {
			String name = privatePref[i].getName();
			if (name.startsWith("SheetPrefs") || 
				name.startsWith("QtiPrefs") ||
				name.startsWith("last_position")) {
				// Se è una preference dell'evento la cancello
				String prefName = name.substring(0, name.length()-4);
				SharedPreferences eventPrefs = mContext.getSharedPreferences(prefName,  Context.MODE_PRIVATE);
				eventPrefs.edit().clear().apply();					
			}			
		}
		
	}
		
	/**
	 * Resetta dal device gli states del prodotto attivo (se presente)
	 */
	public void clearStates() {
		// Removes every stored state and the current state UUID from "AppPrefs".
		mSettings.edit().clear().commit();
		// prende i dati in versione privata dell'app (va bene per file vuoti, non per cancellare cartelle con dentro)
			File prefDir = mContext.getDir("app_states", Context.MODE_PRIVATE);
			// As in clearPreferences, base is the app's shared_prefs directory, and every file
			// listed there is deleted.
			File base = new File(prefDir.getParentFile(), "shared_prefs");
			File[] privatePref = base.listFiles();
			for (int i=0; i < privatePref.length; i++) {
				File f = privatePref[i];
				String fname = f.getName();
				if (fname.equals(".")) {
					continue;
				} else if (fname.equals("..")) {
					continue;
				}
				f.delete();
			}	
		// Leaves no current state after the wipe.
		setCurrentState(null);
	}
	
	public String getCurrentState() {
		// Returns null when no state is current.
		String stateUUID = mSettings.getString(K_CURRENT_STATE, null);
		return stateUUID;
	}
	
	public void setCurrentState(String stateUUID) {
		if (stateUUID == null) {
			 // Passing null removes the key. Any other value replaces it and is written
			 // synchronously with commit.
			 mSettings.edit().remove(K_CURRENT_STATE).remove(K_CURRENT_STATE).commit();
		} else {
			mSettings.edit().putString(K_CURRENT_STATE, stateUUID).commit();
		}
	}
	
	
	public void putState(String stateUUID, JSONObject stateObject) {
		String objectStringified = null;
		if (stateObject != null) {
			// A non-null state must carry "created_at", or this throws a RuntimeException before
			// anything is stored.
			if (!stateObject.has("created_at")) {
				throw new RuntimeException("Aggiorno stato senza created_at");
			}
			objectStringified = stateObject.toString();

		}
		// A null object stores null, which SharedPreferences treats as removing the key, so
		// getState then returns null.
		mSettings.edit().putString(stateUUID, objectStringified).commit();
		
	}
	
	public JSONObject getState(String uuid) {
		String stateStringified = mSettings.getString(uuid, null);
		if (stateStringified == null) {
			return null;
		}
		// A stored string that is not valid JSON yields null, the same as a missing one.
		try {
			JSONObject stateObject = new JSONObject(stateStringified);
			return stateObject;
		} catch (JSONException e) {
	}
		return null;
	}
	
	public JSONObject loadStateCache(String fileName) {
		// Cache files share the private "states" directory with saveStateCache and
		// deleteStateCache, keyed by fileName.
		File basePath = mContext.getDir("states",  Context.MODE_PRIVATE);
		File cachePath = new File(basePath, fileName);
		if (cachePath.exists()) {
			FileInputStream fIn = null;
	        BufferedReader input = null;
	        try {
	            fIn = new FileInputStream(cachePath);
	            input = new BufferedReader(new InputStreamReader(fIn));
	            String line = "";
	            StringBuilder buffer = new StringBuilder();
	            // Lines are joined without separators. This keeps the content valid JSON but drops
	            // any line breaks inside string values.
	            while ((line = input.readLine()) != null) {
	                buffer.append(line);
	            }
	            JSONObject cache = new JSONObject(buffer.toString());
	            return cache;
	        } catch (FileNotFoundException e) {
	            return null;
	        } catch (IOException e) {
	        	Log.e("BOOKTAB", "Failed to read cache for " + fileName + ": " + e.getMessage());
	        	return null;
	        } catch (JSONException jse) {
	        	Log.e("BOOKTAB", "Failed to parse cache for " + fileName + ": " + jse.getMessage());
	        	return null;
	        } finally {
	        	try {
	        		if (input != null) {
	        			input.close();
	        		}
	        		if (fIn != null) {
	        			fIn.close();
	        		}
	        	} catch (IOException ioe) {}
	        }
		}
		// A missing file, a read error or bad JSON all give null. Only the last two are logged.
		return null;
	}
	
	public void saveStateCache(String fileName, JSONObject cacheObject) {
		Log.d("BOOKTAB", "Saving cache for " + fileName);
		File basePath = mContext.getDir("states", Context.MODE_PRIVATE);
		File cachePath = new File(basePath, fileName);
		// Any old file is deleted first, so a failed write leaves no cache rather than the old
		// one.
		if (cachePath.exists()) {
			cachePath.delete();
		}
		try {
			FileOutputStream fOut = null;
			fOut = new FileOutputStream(cachePath);
			// Written with the platform default charset.
			fOut.write(cacheObject.toString().getBytes());
			fOut.close();
			Log.d("BOOKTAB", "Cache for " + fileName + " saved in " + cachePath.getAbsolutePath());
		} catch (IOException e) {
			Log.e("BOOKTAB", "Failed to write cache for " + fileName + ": " + e.getMessage());
		}
	}
	
	public void deleteStateCache(String fileName) {
		Log.d("BOOKTAB", "Deleting cache for " + fileName);
		File basePath = mContext.getDir("states", Context.MODE_PRIVATE);
		File cachePath = new File(basePath, fileName);
		if (cachePath.exists()) {
			cachePath.delete();
		}		
	}
	
	/**
	 * Rinomina i file manifest di ogni prodotto aggiungendo l'estensione .booktabfile
	 */
	private void changeManifestFilename() {
		// Each of these names, if present in a product folder, is renamed to the same name with
		// ".booktabfile" appended.
		String[] fileNames = new String[]{"manifest.log", "plus_manifest.log", ".manifest.log"};
		UnitManager unitManager = new UnitManager(mContext);
		ArrayList<String> prodotti = unitManager.getVolumes(); 
		File assetPath = mContext.getLocalAssetPath(); 
		// Products come from UnitManager.getVolumes, and each is a folder under the local asset
		// path.
		for (String p : prodotti) {
			String productPath = assetPath.getAbsolutePath() + File.separator + p;
			for (int i=0; i<fileNames.length; ++i) {
				String fileHere = fileNames[i];
				File productFile = new File(productPath + File.separator + fileHere);
				if (productFile.exists()) {
					String renameTo;
					if (fileHere.equals("manifest.log")) {
						renameTo = "manifest.log.booktabfile"; 
					} else if (fileHere.equals("plus_manifest.log")) { 
						renameTo = "plus_manifest.log.booktabfile";
					} else {
						renameTo = ".manifest.log.booktabfile"; 
					}			
					File fNewName = new File(productPath + File.separator + renameTo);
					productFile.renameTo(fNewName);
				}
			}
		}
	}
		
	/**
	 * Funzione eseguita ad ogni lancio dell'applicazione (in base ai diversi VERSION_CODE)
	 * 
	 * @param currentVersionCode
	 * @param oldVersionCode
	 * @return
	 */
	public boolean doDowngrade(int currentVersionCode, int oldVersionCode) {
		// Does nothing and always reports success.
		return true;
	}
	
}
