package it.dordalix.booktab.manager;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.interfaces.json.OnJSONObjectListener;
import it.dordalix.booktab.provider.VirtualClassroomProvider;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.HttpUtilException;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.vcr.core.Classroom;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage the virtual classroom.
 * 
 * VirtualClassroomManager uses a provider that handles http requests made to the Virtual Classroom server.
 * 
 * NOTES:
 * - The data returned by the provider is passed on through an OnJSONObjectListener.
 * - Use local storage to show the classroom offline. 
 *
 */
public class VirtualClassroomManager extends StateManager {
	
	private Account mAccount;
	private static final String VCR_DIR = "/vcr";
	private boolean mLoggedIn = false;
	private VirtualClassroomProvider mProvider;

	/**
	 * With this constructor mProvider is null, so every fetch, login and publish call throws.
	 */
	public VirtualClassroomManager(BooktabApplication application) {
		super(application);
	}

	/**
	 * Constructor
	 * @param application
	 * @param provider
	 */
	public VirtualClassroomManager(BooktabApplication application, VirtualClassroomProvider provider) {
		super(application);
		// The same provider serves both the base class cloud calls and this manager's classroom
		// calls.
		mCloudProvider = provider;
		mProvider = provider;
	}

	/**
	 * Delete all content of directory
	 */
	public void clearAll() {
		FileUtil.deleteDirectory(getDir());
	}
	
	/**
	 * Starts with an empty volume list
	 */
	@Override
	protected void loadVolumes() {
		mVolumes = new ArrayList<String>();
	}
	
	/**
	 * Returns true if the user has logged
	 * @return
	 */
	public boolean isLogged() {
		return mLoggedIn;
	}
	
	/**
	 * Login and save account; 
	 * save json users/me in local storage
	 * @param account
	 */
	public void doLogin(Account account) {
		// Logged at error level, so it shows up even where debug logging is filtered out.
		Log.e("BOOKTAB", "doLogin VirtualClassroomManager");
		mAccount = account;

		mProvider.getMe(account, new JSONObjectResponse() {

			@Override
			public void done(JSONObject response) {
				// A null response leaves the manager logged out and keeps any previously saved
				// users/me file.
				if (response==null) return;
				
				// Logged-in is set before the file is written, so a failed write still counts as
				// logged in.
				mLoggedIn = true;
				
				File classesFile = getClassesFile();
				
				FileWriter fw = null;
				// scrivo la risposta in locale
				try {
					fw = new FileWriter(classesFile);
					fw.write(response.toString());
					fw.flush();
				} catch (IOException e) {
					Log.e("BOOKTAB", "ERROR saving /users/me : "+e.getMessage(),e);
				} finally {
					if (fw!=null)
						try {
							fw.close();
						} catch (IOException e1) {
						}
				}
				
				return;
			}
			
		});
	}
	
	/**
	 * fetch classes; the response is not used
	 */
	public void fetchClasses() {
		mProvider.getClasses(new JSONObjectResponse() {

			@Override
			public void done(JSONObject response) {
			}
			
		});
	}
	
	/**
	 * 
	 * @param onJSONObjectListener
	 * @param classId
	 * @param publish
	 * @throws HttpUtilException
	 */
	public void publishClass(final OnJSONObjectListener onJSONObjectListener, String classId, boolean publish) throws HttpUtilException {
		mProvider.publishClass(new JSONObjectResponse() {

			@Override
			public void done(JSONObject response) {
				if (onJSONObjectListener!=null)
					onJSONObjectListener.onObjectLoaded(response);
			}
			
		}, classId, publish);
	}
	
	
	public void fetchClasses(final OnJSONObjectListener onJSONObjectListener, final String isbn) {
		fetchClasses(onJSONObjectListener,isbn,0);
	}
	
	/**
	 * Fetch classes and save in local storage;
	 * notifies the UI using the OnJSONObjectListener
	 * @param onJSONObjectListener
	 * @param isbn
	 */
	public void fetchClasses(final OnJSONObjectListener onJSONObjectListener, final String isbn, int status) {
		mProvider.getClasses(new JSONObjectResponse() {

			@Override
			public void done(JSONObject response) {
				// The response is stored under the isbn, so getClassrooms(isbn) reads it back from
				// the same file.
				File classesFile = getClassFile(isbn);
				
				FileWriter fw = null;
				// scrivo la risposta in locale
				try {
					// A null response is not saved, and the listener is still notified.
					if (response!=null) {
						fw = new FileWriter(classesFile);
						fw.write(response.toString());
						fw.flush();
					}
				} catch (IOException e) {
					Log.e("BOOKTAB", "ERROR saving /classes?isbn : "+e.getMessage(),e);
				} finally {
					if (fw!=null)
						try {
							fw.close();
						} catch (IOException e1) {
						}
				}
				
				// notifico alla UI il JSONObjecct
				if (onJSONObjectListener!=null)
					onJSONObjectListener.onObjectLoaded(response);
			}
			
		},isbn);
		
	}
	
	/**
	 * Fetch class from server and save in local storage;
	 * notifies the UI using the OnJSONObjectListener
	 * @param onJSONObjectListener
	 * @param class_id
	 * @param last_pk
	 */
	public void fetchClass(final OnJSONObjectListener onJSONObjectListener, final String class_id, long last_pk) {
		mProvider.getClass(new JSONObjectResponse() {

			@Override
			public void done(JSONObject response) {
				if (response==null)
				{
					Log.e("BOOKTAB","classe virtale "+class_id+" tornata nulla!");
					return;
				}
				// salvo la classe in locale
				File classFile = getClassFile(class_id);
				
				FileWriter fw = null;
				// scrivo la risposta in locale
				try {
					fw = new FileWriter(classFile);
					fw.write(response.toString());
					fw.flush();
				} catch (IOException e) {
					Log.e("BOOKTAB", "ERROR saving /classes/"+class_id+" : "+e.getMessage(),e);
				} finally {
					if (fw!=null)
						try {
							fw.close();
						} catch (IOException e1) {
						}
				}
				
				// notifico alla UI il JSONObjecct
				if (onJSONObjectListener!=null)
					onJSONObjectListener.onObjectLoaded(response);
			}
			
		},class_id,last_pk);

	}
	
	/**
	 * Run patches
	 * @param volume
	 * @param classId
	 * @param patches
	 * @throws JSONException
	 */
	public void restorePatches(String volume, String classId, JSONArray patches) throws JSONException {
		UnitManager unitManager = new UnitManager(mApplication);
		HashMap<String, String> btbidToVolumes = unitManager.getVolumesUnitsBtbid();
		
		for (int p=0;p<patches.length();p++) {
			JSONObject patch = patches.getJSONObject(p);
			Log.d("BOOKTAB", "PATCH: "+patch.toString());
			
			// Patches for the schoolbook class, or carrying that key, are skipped entirely: they
			// are neither applied nor queued.
			if (!"zanichelli_schoolbook".equals(patch.optString("class")) && ! patch.has("zanichelli_schoolbook")) {
				String unit_btbid = patch.optString("unit", "");
				
			// controllo se la richiesta ha un unit_btbid
				if ("".equals(unit_btbid)) {
					if (patch.has("unit_btbid")) {
						unit_btbid = patch.optString("unit_btbid", "");
					}
					else 
						// controllo dentro il payload
						if (patch.has("payload")) {
							JSONObject payload = patch.getJSONObject("payload");
							if (payload.has("unit_id")) {
								unit_btbid = payload.optString("unit_id", "");
							} else if (payload.has("unit")) {
								unit_btbid = payload.optString("unit", "");
							}
						}
				}

				String object_isbn = patch.optString("isbn", "");
				if (!unit_btbid.equals("")) {
						// A unit not yet in the local volumes is queued in the waiting manager
						// with the whole patch, to be applied later instead of now.
						if (!btbidToVolumes.containsKey(unit_btbid)) {
							Log.d("BOOKTAB", "Accodo unit "+unit_btbid);
							mStateWaitingManager.queue(classId, object_isbn, unit_btbid, "patch", patch.toString(), classId);
							continue;
						} else {
							Log.d("BOOKTAB", "Volume per btbid " + unit_btbid +" è "+volume);
						}
				}
				
				// A patch with no unit id at all is applied directly, with an empty unit.
				restorePatch(classId, volume, unit_btbid, classId, patch);
			}
			
			
		}
	}
	
	/**
	 * delete classroom json file from local storage
	 * @param classId
	 * @return
	 */
	public boolean deleteClassrom(String classId) {
		File file = getClassFile(classId);
		if (!file.exists()) 
			return false;
		
		return file.delete();
	}
	
	/**
	 * Save classroom in local storage;
	 * if file already exists overwrite it
	 * @param classId
	 * @param jsonClassroom
	 * @return
	 */
	public boolean saveClassroom(String classId, JSONObject jsonClassroom) {

		File file = getClassFile(classId);
		// The old file is deleted first; if the write then fails, the previous copy is lost and
		// false is returned.
		if (file.exists())
			file.delete();
		
		FileWriter fw = null;
		// scrivo la risposta in locale
		try {
			fw = new FileWriter(file);
			fw.write(jsonClassroom.toString());
			fw.flush();
		} catch (IOException e) {
			Log.e("BOOKTAB", "ERRORE salvataggio copia locale : "+e.getMessage(),e);
			return false;
		} finally {
			if (fw!=null)
				try {
					fw.close();
				} catch (IOException e1) {
				}
		}
		return true;
	}
	
	/**
	 * Returns json classromm from local storage using classId or null
	 * @param classId
	 * @return
	 */
	public JSONObject getClassroom(String classId) {
		File file = getClassFile(classId);
		if (!file.exists())
			return null;

		StringBuilder text = new StringBuilder();

		try {
			// If reading fails part way, the text read so far is still parsed. The stream stays
			// open when readLine throws.
			FileInputStream is = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
			is.close();
		}
		catch (IOException e) {
			Log.e("BOOKTAB", e.getMessage(),e);
		}
		
		// An empty or unparsable file yields null, the same result as a missing file.
		if (text.length()>0) {
			try {
				return new JSONObject(text.toString());
			} catch (JSONException e) {
				Log.e("BOOKTAB", e.getMessage(),e);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns classroom using sidlab ISBN and classroom id
	 * @param ISBN
	 * @param idClassroom
	 * @return
	 */
	public Classroom getClassroomFromIsbn(String ISBN, String idClassroom) {
		ArrayList<Classroom> classrooms = getClassrooms(ISBN);
		for (Classroom c : classrooms) {
			// idClassroom must not be null, or this throws.
			if (idClassroom.equals(c.getId()))
				return c;
		}
		
		return null;
	}
	
	/**
	 * Returns list of classrooms using sidlab ISBN 
	 * @param isbn
	 * @return
	 */
	public ArrayList<Classroom> getClassrooms(String isbn) {
		ArrayList<Classroom> list = new ArrayList<Classroom>();
		
		File file = getClassFile(isbn);
		if (!file.exists())
			return list;

		StringBuilder text = new StringBuilder();

		try {
			FileInputStream is = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
			is.close();
		}
		catch (IOException e) {
			Log.e("BOOKTAB", e.getMessage(),e);
		}
		
		// A missing, empty or unreadable file gives an empty list. A JSON error part way keeps the
		// classrooms already added.
		if (text.length()<=0) return list;
		
		try {
			JSONObject json = new JSONObject(text.toString());
			
			JSONArray jsonClassrooms = json.getJSONArray("classes");
			for (int i=0;i< jsonClassrooms.length(); i++) {
				JSONObject jsonClass = jsonClassrooms.getJSONObject(i);
				// In the per-isbn file, id and name sit under a nested "class" object, while the
				// dates sit on the outer entry.
				JSONObject jsonC = jsonClass.getJSONObject("class");
				
				Classroom c = new Classroom();
				
				c.setId(jsonC.getString("id"));
				c.setIsbn(isbn);
				c.setName(jsonC.getString("name"));
				

				// created
				String str_time = jsonClass.getString("created_at");
				if (!str_time.equals("")) {
					Date time = null;
					// Three formats are tried in turn; if all fail, created stays null but is
					// still set.
					try {
						time = DateUtils.SDF_ISO8601.parse(str_time);
					} catch (ParseException pe) {
						try {
							time = DateUtils.SDF_ISO8601_PYTHON.parse(DateUtils.withMillis(str_time));
						} catch (ParseException pe2) {
							try {
								time = DateUtils.parseRFC3339Date(str_time);
							} catch (Exception pe3) {
								Log.e("BOOKTAB","Impossibile parsare la data!!",pe3);
							}
						}
					}
					c.setCreated(time);
				}
				
				// published
				// se 0 non è pubblicato altrimenti 
				str_time = jsonClass.getString("published_at");
				// The server sends "0" for an unpublished class; it is treated as empty so no
				// published date is set.
				if (str_time.equals("0"))
					str_time = "";
					
				if (!str_time.equals("")) {
					Date time = null;
					try {
						time = DateUtils.SDF_ISO8601.parse(str_time);
					} catch (ParseException pe) {
						try {
							time = DateUtils.SDF_ISO8601_PYTHON.parse(DateUtils.withMillis(str_time));
						} catch (ParseException pe2) {
							try {
								time = DateUtils.parseRFC3339Date(str_time);
							} catch (Exception pe3) {
								Log.e("BOOKTAB","Impossibile parsare la data: "+str_time+" parseRFC3339Date "+pe2.getMessage());
								// Unlike created and updated, a published date that no format can
								// parse falls back to the current time, so the class still counts
								// as published.
								time = new Date();
							}
						}
					}
					c.setPublished(time);
				}
				
				// updated
				str_time = jsonClass.getString("updated_at");
				// A fractional-second part is cut off before parsing. For example
				// "2015-03-10T12:00:00.123+01:00" becomes "2015-03-10T12:00:00+01:00", and
				// "...00.123Z" becomes "...00Z". Without a "Z" a "+" or "-" offset after the dot is
				// kept.
				if (str_time.indexOf(".")>0) {
					
					if (str_time.indexOf("Z")>0)
						str_time = str_time.substring(0, str_time.indexOf("."))+"Z";
					else {
						int dot = str_time.indexOf(".");
						int tz = str_time.indexOf("+", dot);
						if (tz<0) tz = str_time.indexOf("-", dot);
						str_time = str_time.substring(0, dot)+(tz<0 ? "" : str_time.substring(tz));
					}
				}
				if (!str_time.equals("")) {
					Date time = null;
					try {
						time = DateUtils.SDF_ISO8601.parse(str_time);
					} catch (ParseException pe) {
						try {
							time = DateUtils.SDF_ISO8601_PYTHON.parse(DateUtils.withMillis(str_time));
						} catch (ParseException pe2) {
							try {
								time = DateUtils.parseRFC3339Date(str_time);
							} catch (Exception pe3) {
								Log.e("BOOKTAB","Impossibile parsare la data!!",pe3);
							}
						}
					}
					
					c.setUpdated(time);				
				}
				
				list.add(c);
			}
			
		} catch (JSONException e) {
			Log.e("BOOKTAB", e.getMessage(),e);
		}
		
		return list;
	}
	
	/** Restore classrooms using units BTBId
	 * 
	 * @param volume
	 * @param ISBN
	 * @param jsonVolume
	 */
	public void restoreState(String volume, String ISBN, JSONObject jsonVolume) {	
		JSONArray jsonUnits;
		try {
			jsonUnits = jsonVolume.getJSONArray("units");
			loadVolumes();
			// The volume list is reset to hold only this volume before units are put, so only this
			// volume's units are restored.
			mVolumes.add(volume);
			prepareUnitBtbid();
			// The ISBN is passed both as volume key and as isbn.
			putUnits(ISBN, ISBN, jsonUnits);
		} catch (JSONException e) {
			Log.e("BOOKTAB",e.getMessage(),e);
		}
	}
	
	/**
	 * Return List of ISBN with classroom 
	 * @return
	 */
	public ArrayList<String> getIsbnWithClassroom() {
		ArrayList<String> list = new ArrayList<>();
		
		File file = getClassesFile();
		
		StringBuilder text = new StringBuilder();

		try {
			// This throws if users/me was never saved; the error is logged and an empty list is
			// returned.
			FileInputStream is = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
			is.close();
		}
		catch (IOException e) {
			Log.e("BOOKTAB", e.getMessage(),e);
		}
		
		if (text.length()<=0) return list;
		
		try {
			JSONObject json = new JSONObject(text.toString());

			JSONArray jsonClassrooms = json.getJSONArray("classes");
			for (int i=0;i< jsonClassrooms.length(); i++) {
				JSONObject jsonClass = jsonClassrooms.getJSONObject(i);
				String isbn = jsonClass.getString("isbn");
				// Duplicates are dropped, keeping the order of first appearance.
				if (!list.contains(isbn))
					list.add(isbn);
			}
			
		} catch (JSONException e) {
			Log.e("BOOKTAB", e.getMessage(),e);
		}
		
		return list;
	}
	
	/**
	 * return list of classrooms using ISBN 
	 * @param isbn
	 * @return
	 */
	public ArrayList<Classroom> getClassroomsFromMe(String isbn) {
		ArrayList<Classroom> list = new ArrayList<>();
		
		File file = getClassesFile();
		
		StringBuilder text = new StringBuilder();

		try {
			FileInputStream is = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
			is.close();
		}
		catch (IOException e) {
			Log.e("BOOKTAB",e.getMessage(),e);
		}
		
		if (text.length()<=0) return list;
		
		try {
			JSONObject json = new JSONObject(text.toString());
			
			JSONArray jsonClassrooms = json.getJSONArray("classes");
			for (int i=0;i< jsonClassrooms.length(); i++) {
				JSONObject jsonClass = jsonClassrooms.getJSONObject(i);
				
				String jsonISBN = jsonClass.getString("isbn");
				if (jsonISBN.equals(isbn)) {
					Classroom c = new Classroom();
					// In users/me, id and name are on the class entry itself, not nested under
					// "class".
					c.setId(jsonClass.getString("id"));
					c.setIsbn(isbn);
					c.setName(jsonClass.getString("name"));
					
					list.add(c);
				}
			}
			
		} catch (JSONException e) {
			Log.e("BOOKTAB",e.getMessage(),e);
		}
		
		return list;
	}
	
	/**
	 * returns the file holding the users/me response
	 * @return
	 */
	private File getClassesFile() {
		File dir = getDir();
		return new File(dir, "classes.json");
	}
	
	/**
	 * returns file with classId name 
	 * @param classId
	 * @return
	 */
	public File getClassFile(String classId) {
		File dir = getDir();
		// The class id or isbn goes straight into the file name, so ids and isbns share one
		// namespace in the directory.
		return new File(dir, classId+".json");
	}
	
	/**
	 * Crea la cartella file /vcr dentro ai file locali e la restituisce
	 * @return
	 */
	private File getDir() {
		// VCR_DIR starts with a slash, but File(parent, child) still resolves it under
		// localDataPath.
		BooktabApplication ch = (BooktabApplication)mApplication.getApplicationContext();
		File localDataPath = ch.getLocalDataPath();
		File vcrDir = new File(localDataPath, VCR_DIR);
		
		// The result of mkdir is not checked, so callers can get a directory that does not exist.
		if (!vcrDir.exists())
			vcrDir.mkdir();
		
		return vcrDir;
	}
}
