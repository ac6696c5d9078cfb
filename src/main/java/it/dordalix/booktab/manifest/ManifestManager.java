/*
 * Resolves a file path inside a downloaded volume to the resource that holds it, by reading the
 * volume's manifest files from storage. For volumes flagged plus-V3 the plus manifest is tried
 * first, and the base manifest is the fallback when the path is not found there; other volumes use
 * only the base manifest. Every lookup reparses the manifest from disk through parse, which
 * filters parent resources against the volume's download list. Most lookups then turn the matched
 * path into its parent resource's type and use that as the code to fetch the resource from the
 * unit.
 */
package it.dordalix.booktab.manifest;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.JsonUtil;
import it.dordalix.booktab.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManifestManager {

	private static final boolean DEBUG_V3 = true;

	/**
	 * Only static helpers, so no instances are created.
	 */
	private ManifestManager() {}

	public static String getResourceLabelByFile(String filename, VolumeManager volumeManager, Volume volume, String btbid) {
		Resource resource = getResourceByFile(filename, volumeManager, volume, btbid);
		if ( resource != null ) return resource.getLabel();
		else return null;
	}

	/**
	 * The download list for btbid goes to parse, so children of parents not downloaded for this
	 * unit are not recorded and existsFile is false for them.
	 */
	public static Resource getResourceByFile(String fn, VolumeManager volman, Volume volume, String btbid) {
		ArrayList<String> fls = volume.getResourceDownloads(btbid);

		if ( volume.isPlusV3() ) {
			BTManifest manifest = parse(volman.getFile(volume.getIsbn(), "plus_manifest.log.booktabfile"), fls);
			// Once the plus manifest lists fn, the result comes from it alone, even when no parent
			// type is found.
			if ( manifest != null && manifest.existsFile(fn) ) {
				String code = manifest.getParentResourceType(fn);
				return volume.getUnit(btbid).getResource(code);
			}
		}

		// Reached for non-plus volumes, or when the plus manifest does not exist, fails to parse
		// or does not list fn.
		BTManifest manifest = parse(volman.getFile(volume.getIsbn(), "manifest.log.booktabfile"), fls);
		if ( manifest != null && manifest.existsFile(fn) ) {
			String code = manifest.getParentResourceType(fn);
			return volume.getUnit(btbid).getResource(code);
		}


		return null;
	}

	/**
	 * Passes null as the download filter, so parse keeps every parent's children, and returns the
	 * manifest's own BTResource instead of a unit resource; the lookup is not recursive, so a
	 * listed child path yields null.
	 */
	public static BTResource getResourceByPath(String fn, VolumeManager volman, Volume volume) {
		ArrayList<String> fls = volume.getResourceDownloads(null);
		if ( volume.isPlusV3() ) {
			BTManifest manifest = parse(volman.getFile(volume.getIsbn(), "plus_manifest.log.booktabfile"), fls);
			if ( manifest != null && manifest.existsFile(fn) ) {
				return manifest.getResource(fn);
			}
		}

		BTManifest manifest = parse(volman.getFile(volume.getIsbn(), "manifest.log.booktabfile"), fls);
		if ( manifest != null && manifest.existsFile(fn) ) {
			return manifest.getResource(fn);
		}
		return null;
	}

	/**
	 * Tries fn under the unit's btbid directory as given, then with .pdf, .jpg and .png appended,
	 * and takes the first the manifest lists; for fn "p12" in unit "u1" it checks u1/p12, then
	 * u1/p12.pdf, u1/p12.jpg and u1/p12.png, joined with File.separator.
	 */
	public static Resource getResourceByFileGuessingExtension(VolumeManager volman, Volume volume, String btbid, String fn, Context ctx) {
		ArrayList<String> fls = volume.getResourceDownloads(btbid);

		if ( volume.isPlusV3() ) {
			File mf = volman.getFile(volume.getIsbn(), "plus_manifest.log.booktabfile");
			// A plus manifest that is absent or unparsable ends the lookup with null after
			// reporting it; the base manifest is not tried in that case.
			if ( mf == null ) {
				BTLogger.postLog(ctx, "Impossibile trovare il file manifest plus", JsonUtil.getJsonWithPath(volume.getIsbn(), btbid), null);
				Crashlytics.log("[ManifestManager::getResourceByFileGuessingExtension(...)] Cannot find the plus_manifest.log.booktabfile file.");
				Crashlytics.setString("volume_id", volume.getIsbn());
				Crashlytics.setString("unit_id", btbid);
				return null;
			}
			BTManifest manifest = parse(mf, fls);
			if ( manifest == null ) {
				BTLogger.postLog(ctx, "Impossibile parsare il manifest plus", JsonUtil.getJsonWithPath(volume.getIsbn(), btbid), null);
				Crashlytics.log("[ManifestManager::getResourceByFileGuessingExtension(...)] Cannot parse the plus_manifest.log.booktabfile file.");
				Crashlytics.setString("volume_id", volume.getIsbn());
				Crashlytics.setString("unit_id", btbid);
				return null;
			}
			Volume.UnitV unit = volume.getUnit(btbid);
			String currfn = null;
			if ( manifest.existsFile(unit.getBtbid() + File.separator + fn) ) {
				currfn = unit.getBtbid() + File.separator + fn;
			} else if ( manifest.existsFile(unit.getBtbid() + File.separator + fn + ".pdf") ) {
				currfn = unit.getBtbid() + File.separator + fn + ".pdf";
			} else if ( manifest.existsFile(unit.getBtbid() + File.separator + fn + ".jpg") ) {
				currfn = unit.getBtbid() + File.separator + fn + ".jpg";
			} else if ( manifest.existsFile(unit.getBtbid() + File.separator + fn + ".png") ) {
				currfn = unit.getBtbid() + File.separator + fn + ".png";
			}
			// When none of the four candidates is listed, control falls through to the base
			// manifest below.
			if ( currfn != null ) {
				String code = manifest.getParentResourceType(currfn);
				return unit.getResource(code);
			}
		}

		File mf = volman.getFile(volume.getIsbn(), "manifest.log.booktabfile");
		if ( mf == null ) {
			BTLogger.postLog(ctx, "Impossibile trovare il file manifest base", JsonUtil.getJsonWithPath(volume.getIsbn(), btbid), null);
			Crashlytics.log("[ManifestManager::getResourceByFileGuessingExtension(...)] Cannot find the manifest.log.booktabfile file.");
			Crashlytics.setString("volume_id", volume.getIsbn());
			Crashlytics.setString("unit_id", btbid);
			return null;
		}
		BTManifest manifest = parse(mf, fls);
		if ( manifest == null ) {
			BTLogger.postLog(ctx, "Impossibile parsare il manifest base", JsonUtil.getJsonWithPath(volume.getIsbn(), btbid), null);
			Crashlytics.log("[ManifestManager::getResourceByFileGuessingExtension(...)] Cannot parse the manifest.log.booktabfile file.");
			Crashlytics.setString("volume_id", volume.getIsbn());
			Crashlytics.setString("unit_id", btbid);
			return null;
		}
		Volume.UnitV unit = volume.getUnit(btbid);
		// Same candidate order as the plus branch, first listed match wins.
		if ( manifest.existsFile(unit.getBtbid() + File.separator + fn) ) {
			String code = manifest.getParentResourceType(unit.getBtbid() + File.separator + fn);
			return unit.getResource(code);
		} else if ( manifest.existsFile(unit.getBtbid() + File.separator + fn + ".pdf") ) {
			String code = manifest.getParentResourceType(unit.getBtbid() + File.separator + fn + ".pdf");
			return unit.getResource(code);
		} else if ( manifest.existsFile(unit.getBtbid() + File.separator + fn + ".jpg") ) {
			String code = manifest.getParentResourceType(unit.getBtbid() + File.separator + fn + ".jpg");
			return unit.getResource(code);
		} else if ( manifest.existsFile(unit.getBtbid() + File.separator + fn + ".png") ) {
			String code = manifest.getParentResourceType(unit.getBtbid() + File.separator + fn + ".png");
			return unit.getResource(code);
		}
		// Reached only when the base manifest lists none of the four candidates.
		Log.e("BOOKTAB", "impossibile trovare il file " + unit.getBtbid() + File.separator + fn);
		return null;
	}



	/**
	 * Returns null when the file does not exist or cannot be opened. A null fls disables the
	 * download filter for parents that have children.
	 */
	public static BTManifest parse(File mfs, ArrayList<String> fls) {
		if ( mfs.exists() == false ) {
			Log.e("BOOKTAB", "File manifest NON esiste! path: " + mfs.getAbsolutePath());
		} else {
			if ( fls == null ) {
				Log.d("BOOKTAB", "alldownloads È NULLO - manifest: " + mfs.getAbsoluteFile());
			}
			long start = new Date().getTime();
			Log.d("BOOKTAB", "PARSING del manifest " + mfs.getName() + " START " + start);
			String json = "";

			BTManifest manifest = null;
			FileInputStream is = null;
			BufferedReader reader = null;
			try {
				is = new FileInputStream(mfs);
				reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String linea = null;
				// Lines are joined without separators; JSON treats newlines as whitespace outside
				// strings, so the parse is unaffected.
				while ( ( linea = reader.readLine() ) != null ) {
					sb.append(linea);
				}
				json = sb.toString();
				JSONObject obj = new JSONObject(json);
				// Created before the remaining fields are read, so a JSON error after this point
				// returns a partly filled manifest instead of null.
				manifest = new BTManifest();

				// size is optional and read as a string before Long.parseLong; a non-numeric value
				// throws NumberFormatException, which none of the catches below handles.
				String size = obj.optString("size", null);
				if ( size != null ) manifest.setSize(Long.parseLong(size));
				// last_modified is required and read as a double, then truncated, e.g. 12.9
				// becomes 12.
				manifest.setLast_modified((long) obj.getDouble("last_modified"));

				JSONArray resources = obj.getJSONArray("resources");
				for ( int i = 0 ; i < resources.length() ; i++ ) {
					JSONObject resourcem = resources.getJSONObject(i);
					if ( resourcem != null ) {
						BTResource resource = new BTResource();
						String path = resourcem.getString("path");
						// Recorded before the download check below, so a skipped parent's path
						// still appears in the file list even though the parent is not added to
						// the resource tree.
						manifest.addFile(path);

						resource.setPath(path);
						resource.setSize(Long.parseLong(resourcem.getString("size")));
						// full_size is optional and defaults to 0.
						resource.setDecompressedSize(resourcem.optLong("full_size", 0));
						resource.setLast_modified((long) resourcem.getDouble("last_modified"));
						if ( resourcem.has("type") ) resource.setType(resourcem.getString("type"));
						if ( resourcem.has("resources") ) {
							// resources with children that are not among the downloads are left out
							if ( fls != null && !fls.contains(path) ) continue;
							JSONArray resources2 = resourcem.getJSONArray("resources");
							for ( int j = 0 ; j < resources2.length() ; j++ ) {
								JSONObject resourcem2 = resources2.getJSONObject(j);
								if ( resourcem2 != null ) {
									BTResource resource2 = new BTResource();
									path = resourcem2.getString("path");
									resource2.setPath(path);
									manifest.addFile(path);
									resource2.setSize(Long.parseLong(resourcem2.getString("size")));
									// A child's last_modified is read as a string and parsed as a
									// long, unlike the double read used at the top level.
									resource2.setLast_modified(Long.parseLong(resourcem2.getString("last_modified")));
									resource.addResource(resource2);
								}
							}
						}
						// Not reached for parents skipped by the download check.
						manifest.addResource(resource);
					}
				}
			} catch ( FileNotFoundException fileNotFoundException ) {
				// nothing to read, fall through to return
			} catch ( IOException ioException ) {
				String fnmsg = "Failed to read manifest " + mfs.getName() + ": " + ioException.getMessage();
				Log.e("BOOKTAB", fnmsg);
				try {
					// Removes the manifest that could not be read or parsed; any failure to delete
					// is ignored.
					mfs.delete();
				} catch ( Exception ex) {}
			} catch ( JSONException jsonException ) {
				String fnmsg = "Failed to parse manifest for " + mfs.getName() + ": " + jsonException.getMessage();
				Log.e("BOOKTAB", fnmsg);
				try {
					mfs.delete();
				} catch ( Exception ex) {}
			} finally {
				// The reader wraps the stream, so closing it first also closes the stream; the
				// second close is then redundant.
				if ( reader != null ) {
					try {
						reader.close();
					} catch ( IOException ioException ) {
					}
				}
				if ( is != null ) {
					try {
						is.close();
					} catch ( IOException ioException ) {
					}
				}
			}
			long end = new Date().getTime();
			Log.d("BOOKTAB", "PARSING del manifest " + mfs.getName() + "  END " + end);
			long time = end - start;
			// Integer division logs whole seconds, e.g. 2500 ms logs 2.
			Log.d("BOOKTAB", "PARSING del manifest " + mfs.getName() + " TIME " + (time / 1000));
			return manifest;
		}
		return null;
	}


}
