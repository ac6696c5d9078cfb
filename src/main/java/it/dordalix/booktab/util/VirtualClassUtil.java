/*
 * Keeps a virtual classroom's state in step between local storage and a remote service. Each
 * public action first reports a starting state through the VirtualClassCloudInterface callback,
 * then does its work on a new thread and reports the outcome there. A pull fetches the class from
 * the manager: a first pull restores the whole "save" object, and later pulls apply unit create
 * and delete patches to the stored copy. A push sends the patch that the manager builds from the
 * stored save through the provider. Both store the server's last_sync, in milliseconds, in
 * SharedPreferences under the class id, and needPull compares against that value.
 */
package it.dordalix.booktab.util;

import android.content.SharedPreferences;

import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.VirtualClassCloudInterface;
import it.dordalix.booktab.interfaces.json.OnJSONObjectListener;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.VirtualClassroomManager;
import it.dordalix.booktab.provider.VirtualClassroomProvider;
import it.dordalix.booktab.vcr.core.Classroom;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualClassUtil {

	private VirtualClassroomManager mVirtualClassroomManager = null;
	private StateQueueManager mStateQueueManager;
	private VirtualClassroomProvider mVirtualClassroomProvider;
	private VirtualClassCloudInterface mCallbakcVirtualClassCloud;
	private SharedPreferences mSharedPreferences;

	public VirtualClassUtil(
			VirtualClassroomManager virtualClassroomManager,
			StateQueueManager stateQueueManager,
			VirtualClassroomProvider virtualClassroomProvider,
			VirtualClassCloudInterface cb,
			SharedPreferences sp
			) {
		super();
		mVirtualClassroomManager = virtualClassroomManager;
		mStateQueueManager = stateQueueManager;
		mVirtualClassroomProvider = virtualClassroomProvider;
		mCallbakcVirtualClassCloud = cb;
		mSharedPreferences = sp;
	}
	
	/**
	 * Runs the manager's login with the callback's account on a new thread; with a null callback
	 * or manager it does nothing, and no state is reported either way.
	 */
	public void doVirtualClassroomLogin(final MenuFragmentInterface mCallback){
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				if(mCallback != null && mVirtualClassroomManager != null){
					mVirtualClassroomManager.doLogin(mCallback.getAccountManager().getAccount());
				}
			}
		};
		
		new Thread(task).start();
	}
	
	/**
	 * Controlla i timestamp per decidere se fare pull della
	 * classe in questione. Con isTeacher usa la data di modifica,
	 * altrimenti la data di pubblicazione.
	 * @param classe Classe di cui verificare la data
	 * @param isTeacher se usare la data di modifica invece di quella di pubblicazione
	 * @return true se la data scelta differisce dalla creazione ed e' successiva all'ultimo sync salvato
	 */
	public boolean needPull(final Classroom classe, boolean isTeacher){
		final Date updMiniCard;
		if(isTeacher){
			updMiniCard = classe.getUpdated(); 
		}else{
			updMiniCard = classe.getPublished();
		}
		
		final Date crea = classe.getCreated();
		// A missing preference reads as 0. Example: created 1000, published 5000 and stored 3000
		// gives true; once 5000 is stored the result is false, because the comparison is strict.
		return crea != null && updMiniCard != null && 
				!crea.equals(updMiniCard) && 
				mSharedPreferences.getLong(classe.getId() + "", 0) < updMiniCard.getTime();
	}
	
	/**
	 * The pushing state is sent on the caller's thread before the worker starts, so it always
	 * arrives before pushed or failed.
	 */
	public void pushClasse(final Classroom classe){
		mCallbakcVirtualClassCloud.sendStatePushing();
		final Runnable task = new Runnable() {
			
			@Override
			public void run() {
				if(pushCore(classe)){
					mCallbakcVirtualClassCloud.sendStatePushed();
				}else{
					mCallbakcVirtualClassCloud.sendStateFailed();
				}
			}
		};
		
		new Thread(task).start();
	}
	
	public void pullAndPushClasse(final Classroom classe){
		
		Log.d("BOOKTAB", "pullAndPushClasse");
		mCallbakcVirtualClassCloud.sendStatePulling();
		final Runnable task = new Runnable() {
			
			@Override
			public void run() {
				// The push runs only if pullCore returned true, one after the other on the same
				// worker thread.
				if(pullCore(classe)){
					Log.d("BOOKTAB", "pullAndPushClasse pullCore ok");
				
					mCallbakcVirtualClassCloud.sendStatePushing();
					if(pushCore(classe)){
						mCallbakcVirtualClassCloud.sendStatePushed();
					}else{
						mCallbakcVirtualClassCloud.sendStateFailed();
					}
				}else{
					mCallbakcVirtualClassCloud.sendStateFailed();
				}
			}
		};
		
		new Thread(task).start();
	}
	
	/**
	 * Publishes the class by id with the flag true, then refetches the class list for its ISBN,
	 * and reports shared only from that second listener. An exception is printed and no failed
	 * state is sent.
	 */
	public void convidiviClasse(final Classroom classe) {
		mCallbakcVirtualClassCloud.sendStateSharing();
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				try{
					mVirtualClassroomManager.publishClass(new OnJSONObjectListener() {
						@Override
						public void onObjectLoaded(JSONObject object) {

							mVirtualClassroomManager.fetchClasses(new OnJSONObjectListener() {
								
								
								@Override
								public void onObjectLoaded(JSONObject object) {
									mCallbakcVirtualClassCloud.sendStateShared();
								}
							}, classe.getIsbn());
							Log.d("BOOKTAB", "Runnable sharer");
						}
					}, classe.getId(), true);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

		};

		new Thread(task).start();
	
	
	}
	
	public void pullClasse(final Classroom classe){		
		mCallbakcVirtualClassCloud.sendStatePulling();
		final Runnable task = new Runnable() {
			
			@Override
			public void run() {
				if(pullCore(classe)){
					mCallbakcVirtualClassCloud.sendStatePulled();
				}else{
					mCallbakcVirtualClassCloud.sendStateFailed();
				}
			}
		};
		
		new Thread(task).start();
	}
	
	/**
	 * Returns true as soon as fetchClass is issued without throwing; what handleClass later does
	 * with the response is not reflected in the result.
	 */
	private boolean pullCore(final Classroom classe) {

		try {
			final long savedSince = mSharedPreferences.getLong(classe.getId() + "", 0);
			final JSONObject originalClass;

			// The stored classroom is read only when a timestamp exists, because only the patch
			// path needs it.
			if(savedSince > 0){
				originalClass = mVirtualClassroomManager.getClassroom(classe.getId());
			}else{
				originalClass = null;
			}
			// senza la classe salvata le patch non hanno a cosa applicarsi: si rifà il primo pull
			final long since = originalClass != null ? savedSince : 0;

			if (since <= 0){
				// faccio questa operazione solo il primo pull
				mVirtualClassroomManager.deleteClassrom(classe.getId());
			}

			mVirtualClassroomManager.fetchClass(new OnJSONObjectListener() {
				@Override
				public void onObjectLoaded(final JSONObject response) {
					handleClass(classe, originalClass, response, since);
				}
			}, classe.getId(), since / 1000);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void handleClass(final Classroom classe, final JSONObject originalClass, final JSONObject response, final long since) {
		// A null response or a non-empty "message" leaves local state and the stored timestamp
		// unchanged, so the next pull repeats the same request.
		if(response == null){
			return;
		}
		if(!response.optString("message", "").equalsIgnoreCase("")){
			return;
		}

		final JSONArray patch;

		if (since == 0) {
			final JSONObject save = response.optJSONObject("save");

			if(save == null){
				Log.e("BOOKTAB", "pullCore, save è nullo");
				return;
			}
			mVirtualClassroomManager.restoreState(classe.getIsbn(), classe.getId(), save);
		} else
			// SINCRONIZZO TUTTE LE PATCHES
		{

			patch = response.optJSONArray("patch");
			if(patch == null){
				Log.e("BOOKTAB", "pullCore, patch è nullo");
				return;
			}

			// originalClass is non-null here, because since is above 0 only when pullCore found a
			// stored class.
			final JSONObject save = originalClass.optJSONObject("save");
			JSONArray units = save.optJSONArray("units");
			try {
				for (int i = 0; i < patch.length(); i++) {
					final JSONObject p = patch.optJSONObject(i);
					if (p == null) {
						continue;
					}
					final String action = p.optString("op");
					final String klass = p.optString("class");
					final String btbid = p.optString("id");

					// Only patches of class "unit" change the save; every patch, of any class, is
					// still passed to restorePatches.
					if (klass.equals("unit")) {
						if (action.equals("create")) {
							boolean found = false;
							for (int j = 0; j < units.length(); j++) {
								if (units.getJSONObject(j).optString("btbid", "").equals(btbid)) {
									found = true;
									break;
								}
							}
							// Creating is idempotent: if a unit with btbid "u1" is already listed,
							// a second create for "u1" adds nothing.
							if (!found) {
								final JSONObject unit = new JSONObject();
								unit.put("btbid", btbid);
								unit.put("book", classe.getIsbn());
								units.put(unit);
							}
							save.put("units", units);
						} else if (action.equals("delete")) {
							// Rebuilds the list without the matching btbid, which also drops any
							// duplicates of it.
							final JSONArray nunits = new JSONArray();
							for (int j = 0; j < units.length(); j++) {
								final JSONObject unit = units.getJSONObject(j);
								if (!unit.optString("btbid", "").equals(btbid)) {
									nunits.put(unit);
								}
							}
							units = nunits;
							save.put("units", units);
						}
					}
				}
				// The edited save replaces the one in the response, so saveClassroom stores the
				// patched units together with the rest of the response.
				response.put("save", save);
				// salvo le patches
				mVirtualClassroomManager.restorePatches(classe.getIsbn(), classe.getId(), patch);

				// salvo il rispettivo stato
				mVirtualClassroomManager.saveClassroom(classe.getId(), response);

			} catch (JSONException e) {
				// Returning here skips the timestamp update, so the next pull asks again from the
				// same since.
				Log.e("Impossibile salvare stato..", e.getMessage());
				return;
			}
		}
		final String last = response.optString("last_sync", "0");
		long last_sync = 0;
		try {
			// Seconds become milliseconds. A value that does not parse stores 0, and the next pull
			// is then treated as a first pull.
			last_sync = Long.parseLong(last) * 1000;
		} catch (NumberFormatException e) {
			Log.e("BOOKTAB", "Strano errore, last_sync vale: " + last);
		}

		mSharedPreferences.edit().putLong(classe.getId() + "", last_sync).commit();
	}
	
	private boolean pushCore(final Classroom res) {
		
		try {
			
			// With no stored state, or a stored state without "save", an empty save with an empty
			// units array is used, so a patch can still be built.
			final JSONObject state = mVirtualClassroomManager.getClassroom(res.getId());
			JSONObject save;				
			if(state == null){
				// nessuno stato salvato: si parte da un save vuoto
				save = new JSONObject();
				save.put("units", new JSONArray());
			}else{
				save = state.optJSONObject("save");
				if(save == null){
					Log.e("BOOKTAB", "ATTENZIONE!!! Ho getClassroom ma non c'è save....");
					save = new JSONObject();
					save.put("units", new JSONArray());
				}
			}
			
			// Whatever patch the manager returns for this id and save is sent unchanged to the
			// provider.
			final JSONArray patch = mVirtualClassroomManager.patchState(
					res.getId(), save);
			
			mVirtualClassroomProvider.patchState(new JSONObjectResponse() {
				@Override
				public void done(JSONObject response) {
					
					// A null response reports failure from inside the callback, apart from the
					// value pushCore returns.
					if(response == null){
						Log.d("BOOKTAB", "[PUSH] patchstate dal provider è null");
						mCallbakcVirtualClassCloud.sendStateFailed();
						return;
					}
					
					// An empty message means success. Only then is the queue for this id cleared
					// and the new last_sync stored, and the class list for the ISBN is refetched,
					// with its result ignored.
					if (response.optString("message", "").equalsIgnoreCase("")) {
						// svuotare la coda delle patch
						mStateQueueManager.clearQueue(res.getId());
						final String last = response.optString("last_sync", "0");
						long last_sync = 0;
						try {
							last_sync = Long.parseLong(last) * 1000;
						} catch (NumberFormatException e) {
							Log.e("BOOKTAB", "Strano errore, last_sync vale: " + last);
						}

						mSharedPreferences.edit().putLong(res.getId() + "", last_sync).commit();
						mVirtualClassroomManager.fetchClasses(new OnJSONObjectListener() {
							@Override
							public void onObjectLoaded(final JSONObject object) {
							}
						}, res.getIsbn());
						
					}
				}
					
				
			},
			res.getId(), patch);
			// True means only that the request was issued; the outcome arrives later in done.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
