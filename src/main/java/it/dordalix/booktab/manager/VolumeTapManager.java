/*
 * Turns a tap on a book in the grid into the downloads and checks needed before its unit grid can
 * open. For the "booktab" format, a background thread runs a chain of steps: checkVolumeXml, then
 * checkManifest, then checkManifestPlus for plus books only, then checkSpine. Each step downloads
 * a missing file, or one marked stale by a flag file, before calling the next. For "kitaboo", the
 * steps are manageReadOnlyOperations, then checkBase, then doKitabooDownloadManifest and
 * doKitabooDownloadBase as needed. Grid locking, error dialogs and grid opening from download
 * callbacks go through BookHandler messages, which reach the manager's private methods.
 */
package it.dordalix.booktab.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import it.dordalix.booktab.R;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.interfaces.BookGridInterface;
import it.dordalix.booktab.interfaces.ErrorDialogInterface;
import it.dordalix.booktab.interfaces.OnDownloadListener;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class VolumeTapManager {

    /**
     * Set in the download callbacks and read in checkSpine. It holds no isbn, so it applies to
     * whichever book next reaches checkSpine.
     */
    private boolean scaricatoManifest = false;
    private Context mContext;
    private BooktabApiAAHCProvider mBooktabApiProvider;
    
	private ErrorDialogInterface mErrorDialogInterface;

    
    /**
     * Only clears the static reference, so the next getInstance builds a fresh manager bound to
     * the context passed then.
     */
    public void destroy(){
    	sVolumeTapManager = null;
    }

    private static VolumeTapManager sVolumeTapManager;

    /**
     * The context is used only when no instance exists; while one is held, later calls ignore
     * their argument and return the manager bound to the first context.
     */
    public static VolumeTapManager getInstance(Context context) {
        if (sVolumeTapManager == null) {
        	sVolumeTapManager = new VolumeTapManager(context);
        }
        return sVolumeTapManager;
    }

    protected VolumeManager mBookManager;
    private BookGridInterface bookGridInterface;
    private UpdateManager mUpdateManager;
    private UnitResourceManager mUnitResourceManager;

    /**
     * The context must implement both BookGridInterface and ErrorDialogInterface, or these casts
     * throw. One BooktabApiAAHCProvider is created here and handed to VolumeManager, so both use
     * the same provider.
     */
    private VolumeTapManager(Context context) {
        mContext = context;
    	bookGridInterface = (BookGridInterface) mContext;
        mErrorDialogInterface = (ErrorDialogInterface) mContext;
        mBookManager = new VolumeManager(mContext);
        mUpdateManager = new UpdateManager(mContext, mBookManager);
        mUnitResourceManager = new UnitResourceManager(mContext);
        mBooktabApiProvider = new BooktabApiAAHCProvider(mContext);
        mBookManager.setBooktabApiProvider(mBooktabApiProvider);
    }

    /**
     * Created during construction with no Looper argument, so messages are handled on the thread
     * that first called getInstance. Work started on download threads reaches the grid and dialogs
     * through this handler.
     */
    BookHandler mHandler = new BookHandler(this);

    /**
     * Carries grid lock and unlock requests, grid opening and error dialogs from download
     * callbacks to the owning manager. Holding it weakly keeps the handler from keeping a dropped
     * manager alive.
     */
    static class BookHandler extends Handler {
        static final int MSG_LOGIN_COMPLETED = 0;
        static final int MSG_LOGIN_FAILED = 1;
        static final int MSG_NEW_VOLUME = 2;
        static final int MSG_NEW_COVER = 3;
        static final int MSG_REMOVE_VOLUME = 4;
        static final int MSG_PROGRESSBAR_ON = 5;
        static final int MSG_PROGRESSBAR_OFF = 6;
        static final int MSG_GETBOOKS_ENDED = 7;
        static final int MSG_LOGIN_ERROR = 8;
        static final int MSG_OPEN_UNITS_GRID = 9;
        static final int MSG_UNLOCK_GRID = 11;
        static final int MSG_LOCK_GRID = 10;
        static final int MSG_DOWNLOAD_MANIFEST_FAILED = 12;
        static final int MSG_DOWNLOAD_KITABOO_BASE_FAILED = 13;

        private final WeakReference<VolumeTapManager> mTarget;

        BookHandler(VolumeTapManager target) {
            mTarget = new WeakReference<VolumeTapManager>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            VolumeTapManager target = mTarget.get();
            if (target == null) {
                Log.d("BOOKTAB", "Target \u00e8 nullo");
                return;
            }

            // Codes with no case here, such as MSG_LOGIN_COMPLETED or the progress bar codes, fall
            // through the switch and are dropped without effect.
            switch (msg.what) {
                case MSG_LOGIN_FAILED:
                case MSG_NEW_VOLUME:
                case MSG_NEW_COVER:
                case MSG_REMOVE_VOLUME:
                case MSG_LOGIN_ERROR:
                    // nessuna azione per questi messaggi
                    String ignored = (String) msg.obj;
                    break;
                case MSG_OPEN_UNITS_GRID:
                    String idIsbn = (String) msg.obj;
                    target.openUnitsGrid(idIsbn);
                    break;
                case MSG_LOCK_GRID:
                	// The overlay text comes from msg.obj, which sendLock fills with a fixed
                	// loading message.
                	target.lockGrid(true, (String) msg.obj);
                    break;
                case MSG_UNLOCK_GRID:
                	target.lockGrid(false, "");
                    break;
                case MSG_DOWNLOAD_MANIFEST_FAILED:
                	target.showErrorDownloadingManifestDialog(null);
                	break;
                case MSG_DOWNLOAD_KITABOO_BASE_FAILED:
                	target.showErrorDownloadingKitabooBaseDialog(null);
                	break;
            }
        }
        
        /**
         * Posts the isbn instead of opening the grid directly, so the grid is opened on the
         * handler's thread even when a download callback calls this.
         */
        public void openUnitsGrid(String idIsbn) {
            Message msg = new Message();
            msg.what = MSG_OPEN_UNITS_GRID;
            msg.obj = idIsbn;
            sendMessage(msg);
        }
        
        public void sendLock() {
        	Message msg = new Message();
        	msg.what = MSG_LOCK_GRID;
        	msg.obj = "Caricamento Libro in corso";
        	sendMessage(msg);
        }
        
        /**
         * Both error senders use empty messages; handleMessage then calls the dialog methods with
         * a null isbn.
         */
        public void sendErrorDownloadingManifestDialog() {
        	sendEmptyMessage(MSG_DOWNLOAD_MANIFEST_FAILED);
        }
        
        public void sendErrorDownloadingBase() {
        	sendEmptyMessage(MSG_DOWNLOAD_KITABOO_BASE_FAILED);
        }
        
        public void sendUnlock() {
        	sendEmptyMessage(MSG_UNLOCK_GRID);
        }
	}

    /**
     * First booktab step, run on the thread started by onTap. There are three cases: volume.xml is
     * missing, so it is downloaded; it is flagged stale, so it is downloaded again; or it is
     * current, so the chain moves straight to checkManifest.
     */
    private void checkVolumeXml(final String isbn) {
        if (!mBookManager.isAvailable(isbn, "volume.xml")) {
            // scaricare prima il volume.xml
        	mBookManager.saveFile2(new OnDownloadListener() {
                @Override
                public void onStart() {
                    // blocca interfaccia
                	mHandler.sendLock();
                }

                @Override
                public void onEnd() {
                    // scaricato volume.xml, passa a controllo manifest.log
                	mHandler.sendUnlock();
                	checkManifest(isbn);
                }

                @Override
                public void onError(Exception ex) {
                	mHandler.sendErrorDownloadingManifestDialog();
                    mHandler.sendUnlock();
                }
            }, isbn, isbn, null, "volume.xml");
        } else {
            // A ".needupdate" file in the volume base directory marks volume.xml as stale. It is
            // deleted only in onEnd, so a failed download leaves the flag and the next tap
            // retries.
            final File volumeBaseDir = getVolumeBaseDir(isbn);
        	final File volumeNeedUpdate = new File(volumeBaseDir, ".needupdate");
    		if (volumeNeedUpdate.exists()) {
    			mHandler.sendLock();
    			// ho impostato un flag per l'aggiornamento del volume.xml quindi
    			// in onEnd rimuovo il flag
                mBookManager.saveFile2(new OnDownloadListener() {
                    @Override
                    public void onStart() {
                    	mHandler.sendLock();
                    }
                    public void onEnd() {
                    	volumeNeedUpdate.delete();
                    	mHandler.sendUnlock();
                    	checkManifest(isbn);
                    }

                    @Override
                    public void onError(Exception ex) {
                    	mHandler.sendUnlock();
                    }
                }, isbn, isbn, null, "volume.xml");
        	} else {
        		// se non dev'essere aggiornato passo direttamente al manifest
        		mHandler.sendUnlock();
        		checkManifest(isbn);
        	}
        }
    }

	/**
	 * Mirrors whether the grid is currently locked, so lockGrid can skip repeated requests for the
	 * same state.
	 */
	private boolean isDownloading = false;
    
    /**
     * Ensures the manifest is on disk, looked up by its ".booktabfile" name. It downloads the
     * manifest when absent or when a ".man_needupdate" flag exists, then continues to
     * checkManifestPlus for plus books or checkSpine for the others. If a download fails, the
     * chain stops after showing the server error dialog.
     */
    private void checkManifest(final String isbn) {
    	final File volumeDir = getVolumeBaseDir(isbn);
    	if (mBookManager.isAvailable(isbn, "manifest.log.booktabfile")) {
        	final File manifestNeedUpdate = new File(volumeDir, ".man_needupdate");
    		if (manifestNeedUpdate.exists()) {
    			mHandler.sendLock();
    			mBookManager.saveFile2(new OnDownloadListener() {
    	            public void onStart() {}
    	            public void onEnd() {
    	            	// Setting this flag makes checkSpine re-parse the volume and manifest
    	            	// through UpdateManager. checkSpine resets it once that re-parse has run,
    	            	// so later checkSpine calls re-parse only after another download.
    	            	scaricatoManifest = true;
    	            	manifestNeedUpdate.delete();
                    	// The isbn is recorded in DownloadedCacher only when a manifest was
                    	// actually downloaded, not when a current copy was already present.
                    	DownloadedCacher.getInstance().putIsbn(isbn, true);
    	            	
    	            	mHandler.sendUnlock();
    	        		if (mBookManager.isPlusBook(isbn)) {
    	        			checkManifestPlus(isbn, volumeDir);
    	        		} else {
    		        		checkSpine(isbn);
    	        		}
    	            }
    	            public void onError(Exception ex) {
    	            	mHandler.sendErrorDownloadingManifestDialog();
    	            	mHandler.sendUnlock();
    	            }
    	        }, isbn, isbn, null, "manifest.log");
    		} else {
        		mHandler.sendUnlock();
        		if (mBookManager.isPlusBook(isbn)) {
        			checkManifestPlus(isbn, volumeDir);
        		} else {
	        		checkSpine(isbn);
        		}
    		}
    	} else {
    		mHandler.sendLock();
    		mBookManager.saveFile2(new OnDownloadListener() {
	            public void onStart() {}
	            public void onEnd() {
	            	// Same as the flag-update branch above, minus the flag deletion, because no
	            	// flag exists when the manifest was simply absent.
	            	scaricatoManifest = true;
                	DownloadedCacher.getInstance().putIsbn(isbn, true);
	            	mHandler.sendUnlock();
	        		if (mBookManager.isPlusBook(isbn)) {
	        			checkManifestPlus(isbn, volumeDir);
	        		} else {
		        		checkSpine(isbn);
	        		}
	            	
	            }
	            public void onError(Exception ex) {
	            	mHandler.sendErrorDownloadingManifestDialog();
	            	mHandler.sendUnlock();
	            }
	        }, isbn, isbn, null, "manifest.log");
    	}
    }
    
    /**
     * Same pattern as checkManifest for the plus manifest. The download passes the id from
     * getPlusbook(isbn) rather than the isbn, with "manifest.log" and "plus_manifest.log" as the
     * file names. Every successful path ends in checkSpine.
     */
    private void checkManifestPlus(final String isbn, final File volumeDir) {
    	if (mBookManager.isAvailable(isbn, "plus_manifest.log.booktabfile")) {
            Log.d("BOOKTAB", "manifestplus disponibile");
    		// ".man_plus_needupdate" marks a stale plus manifest. It is removed only after a
    		// successful download.
    		final File manifestPlusNeedUpdate = new File(volumeDir, ".man_plus_needupdate");
    		if (manifestPlusNeedUpdate.exists()) {
    			Log.d("BOOKTAB", "manifestplus da aggiornare, sovrascrivo");
    			mHandler.sendLock();

    			// SOVRASCRIVO PLUS_MANIFEST.LOG
    			mBookManager.saveFile2(new OnDownloadListener() {
    	            public void onStart() {}
    	            public void onEnd() {
    	            	scaricatoManifest = true;
    	            	manifestPlusNeedUpdate.delete();
    	            	mHandler.sendUnlock();
    	        		checkSpine(isbn);
    	            	
    	            }
    	            public void onError(Exception ex) {
    	            	mHandler.sendErrorDownloadingManifestDialog();
    	            	mHandler.sendUnlock();
    	            }
    	        }, mBookManager.getPlusbook(isbn), isbn, null, "manifest.log", "plus_manifest.log");
    		} else {
        		mHandler.sendUnlock();
        		checkSpine(isbn);
    		}
    	} else {
    		Log.d("BOOKTAB", "scaricare manifest plus");
    		mHandler.sendLock();
    		mBookManager.saveFile2(new OnDownloadListener() {
	            public void onStart() {}
	            public void onEnd() {
	            	scaricatoManifest = true;
	        		mHandler.sendUnlock();
	        		checkSpine(isbn);
	            }
	            public void onError(Exception ex) {
	            	mHandler.sendUnlock();
	            	mHandler.sendErrorDownloadingManifestDialog();
	            }
	        }, mBookManager.getPlusbook(isbn), isbn, null, "manifest.log", "plus_manifest.log");
    	}
    }
    
    /**
     * Last booktab step. It makes sure the table-of-contents file named in volume.xml is present
     * and current, then unlocks the grid and opens it. If volume.xml names no toc, the grid opens
     * at once.
     */
    private void checkSpine(final String isbn) {
		// The volume is parsed before parseVolumeAndManifest runs, so the toc name comes from the
		// volume.xml on disk at this moment.
		final Volume volume = new VolumeParser(mContext, isbn, true, false).getVolume();
		if (scaricatoManifest) {
			scaricatoManifest = false;
			parseVolumeAndManifest(isbn);
		}

    	if (volume.getToc() != null) {
    		if (!mBookManager.isAvailable(isbn, volume.getToc())) {
    			
        		Log.d("SCARICO TOC "+volume.getToc());
    			mHandler.sendLock();
    			mBookManager.saveFile2(new OnDownloadListener() {
		            public void onStart() {
	            	}
		            public void onEnd() {
		            	mHandler.sendUnlock();
		            	mHandler.openUnitsGrid(isbn);
		            }
		            public void onError(Exception ex) {
		            	mHandler.sendUnlock();
		            	mHandler.sendErrorDownloadingManifestDialog();
		            }
		        }, mBookManager.getPlusbook(isbn), isbn, null, volume.getToc(), volume.getToc());
    		} else {
        		Log.d("TOC ESISTE "+volume.getToc());
    			// Each toc has its own flag file named after it; for example, toc "toc.xml" is
    			// flagged by ".needupdate_toc.xml".
    			final File tocNeedUpdate = mBookManager.getFile(isbn, ".needupdate_"+volume.getToc());
    			if (tocNeedUpdate.exists()) {
    				mHandler.sendLock();
    				mBookManager.saveFile2(new OnDownloadListener() {
    		            public void onStart() {}
    		            public void onEnd() {
    		            	tocNeedUpdate.delete();
    		            	mHandler.sendUnlock();
    		            	mHandler.openUnitsGrid(isbn);
    		            }
    		            public void onError(Exception ex) {
    		            	mHandler.sendUnlock();
    		            	mHandler.sendErrorDownloadingManifestDialog();
    		            }
    		        }, mBookManager.getPlusbook(isbn), isbn, null, volume.getToc(), volume.getToc());
    			} else {
    				// il toc c'è e non è da aggiornare
            		mHandler.sendUnlock();
    				mHandler.openUnitsGrid(isbn);
    			}
    		}
    	} else {
    		// nessun toc
    		mHandler.sendUnlock();
    		mHandler.openUnitsGrid(isbn);
    	}
    }

    /**
     * Dispatches on format. Any value other than "booktab" or "kitaboo" does nothing, and format
     * must not be null because equals is called on it. The kitaboo path runs on the caller's
     * thread, while the online booktab path starts a new thread for each tap.
     */
    public void onTap(final String isbn, final String format) {
        Log.d("BOOKTAB", "TAPPATO SU LIBRO ISBN " + isbn + " FORMATO: " + format);
        // Reset directly, without telling the grid, so the first lock request of this tap always
        // reaches lockGrid.
        isDownloading = false;
        
        if(format.equals("booktab")) {
        	if(!bookGridInterface.isOnline()) {
        		// Offline, a book opens only if hasResources reports local resources; otherwise
        		// the user is told to go online.
        		if(mUnitResourceManager.hasResources(isbn)) {
        			mHandler.openUnitsGrid(isbn);
        		} else {
        			showNeedOnlineDialog();
        		}
        		
        	} else {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        checkVolumeXml(isbn);
                    }
                };
                new Thread(r).start();
        	}
        } else if (format.equals("kitaboo")) {
        	manageReadOnlyOperations(isbn);
        }
    }
    
    /**
     * Moves the encryption type stored under a temporary key to the isbn itself, then deletes the
     * temporary entry. For isbn "123", the value under "_tmp_123_tmp_" becomes the value under
     * "123". It then re-parses the volume through UpdateManager, passing the plus book id.
     */
    private void parseVolumeAndManifest(String isbn) {
		EncryptionManager enMgr = new EncryptionManager(mContext);
		enMgr.setEncryptionType(isbn, enMgr.getEncryptionType("_tmp_" + isbn + "_tmp_"));
		enMgr.deleteEncryptionPreference("_tmp_" + isbn + "_tmp_");
		
		String plusbook = mBookManager.getPlusbook(isbn);
		mUpdateManager.parseVolume(isbn, mBookManager.isPlusBook(isbn), plusbook);
    }

    /**
     * Looks up the base path from VolumeManager's record. It returns null and logs an error when
     * the isbn is unknown.
     */
    private File getVolumeBaseDir(String isbn) {
        VolumeBase volume = mBookManager.getVolume(isbn);
        if (volume != null) {
            return new File(volume.getBasePath());
        } else {
            Log.e("BOOKTAB", "Impossibile trovare volume " + isbn);
            return null;
        }
    }

    /**
     * Drops requests that match the current state. For example, if two sendLock calls arrive in a
     * row, only the first reaches lockUnLockGrid; if an unlock arrives while already unlocked, it
     * is ignored.
     */
    private void lockGrid(boolean gridStatus, String textMessage) {
    	
    	if(this.isDownloading == gridStatus) {
    		Log.d("lockGrid stesso stato non procedo: " + gridStatus);
    		return;
    	}
    	
    	this.isDownloading = gridStatus;
    	bookGridInterface.lockUnLockGrid(gridStatus, textMessage);
    }

    
    //per i BOOKTAB
    private void showErrorDownloadingManifestDialog(String isbn){
    	// Shows the generic server-error string; the isbn argument does not affect the message, so
    	// the handler's null is harmless.
    	String message = mContext.getResources().getString(R.string.dialog_message_server_error);
    	mErrorDialogInterface.showErrorDialogMessage(message, null, false);
    }
    
  //per i Kitaboo
    private void showErrorDownloadingKitabooBaseDialog(String isbn) {
    	// Identical to the booktab dialog; the kitaboo failures use a separate message code but
    	// show the same text.
    	String message = mContext.getResources().getString(R.string.dialog_message_server_error);
    	mErrorDialogInterface.showErrorDialogMessage(message, null, false);
    }
    

    /**
     * Reached through MSG_OPEN_UNITS_GRID from the handler, and also called directly by checkBase
     * and by the base download's onEnd.
     */
    private void openUnitsGrid(String volumeId) {
        Log.d("openUnitsGrid volumeId: " + volumeId);
        bookGridInterface.openUnitsGrid(volumeId);
    }

    private void showNeedOnlineDialog() {
        // The dialog is built on mContext and shown immediately, so callers must be on a thread
        // where that context can show a dialog; onTap and checkBase call this directly.
        new AlertDialog.Builder(mContext)
                .setMessage("Devi essere online per accedere a questo libro")
                .setTitle("Attenzione")
                .setCancelable(true)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }})
                .create().show();
    }
    
    
    /**
     * Kitaboo entry point. It handles a read-only book with downloaded resources by showing a
     * message and stopping. A read-only book with no downloads loses its read-only flag when
     * online. Every other case continues to checkBase, including a read-only book that is offline.
     */
    private void manageReadOnlyOperations(String isbn) {
    	VolumeBase currentBook = mBookManager.getVolume(isbn);
    	if (currentBook != null && currentBook.isReadOnly()) {
    		// se è read only
    		// guardo se ha delle risorse scaricate
    		if (!mUnitResourceManager.getDownloadedResources(isbn, null, null).isEmpty()) {
    			// stampa messaggio risorse scaricate solo in visualizzazione
    			bookGridInterface.showBookIsReadOnlyMessage(isbn, null, -1);
    			return;
    		} else {
    			// se non ha unit scaricate controllo se è online
    			if (bookGridInterface.isOnline()) {
    				// se è online rimuovo il flag di sola lettura
    				mBookManager.updateIsReadOnlyValue(isbn, false);
    			}
    		}
    	}
		checkBase(isbn);
    }
	
	/**
	 * The manifest counts as present under either "manifest.log.booktabfile" or
	 * ".manifest.log.booktabfile". If it is missing, the manifest is downloaded, followed by the
	 * base. If it is present, a need-update marker while online triggers the same downloads, and a
	 * missing booktoc triggers the base download alone. Otherwise the grid opens.
	 */
	private void checkBase(String isbn) {
		if(!mBookManager.isAvailable(isbn, "manifest.log.booktabfile") && !mBookManager.isAvailable(isbn, ".manifest.log.booktabfile")){
			Log.d("BOOKTAB", "IL MANIFEST NON E' DISPONIBILE LANCIO doKitabooDownloadManifest");
			
			if(bookGridInterface.isOnline()) {
				doKitabooDownloadManifest(isbn);
			} else {
				showNeedOnlineDialog();
			}
				
		} else { //manifest disponibile
			Log.d("BOOKTAB", "il base \u00e8 gia disponibile controllo se \u00e8 necessario aggiornarlo");
			
			//controllo se il lo zip base è necessario aggiornarlo a causa
			//dell'aggiornamento del manifest
			if(mBookManager.isAvailable(isbn, KitabooVolume.getNeedUpdatePath()) && bookGridInterface.isOnline()) {
				Log.d("BOOKTAB", "E' NECESSARIO AGGIORNARE IL BASES");
				doKitabooDownloadManifest(isbn);
			} else {
				Log.d("BOOKTAB", "IL MANIFEST E' DISPONIBILE E NON E NECESSARIO AGGIORNARE LO ZIP BASE");
				Log.d("BOOKTAB", "QUINDI CONTROLLO SE IL BOOKTOC ESISTE");
				
				//controllo se il booktoc.xml è presente
				//se esiste procedo avanti con il lancio della grid
				//se non esiste allora devo scaricare zip base....
				if(!mBookManager.getFile(isbn, KitabooVolume.getBookTocPath()).exists()){
					Log.d("BOOKTAB", "IL BOOKTOC NON ESISTE");
					
					if(bookGridInterface.isOnline()) {
						doKitabooDownloadBase(isbn);
					} else {
						showNeedOnlineDialog();
					}
				} else {
					//Ok, Apri la grid
					openUnitsGrid(isbn);
				}
			}
		}
	}
	
	/**
	 * Locks the grid, downloads the manifest and checks that it parses before chaining to
	 * doKitabooDownloadBase. That method locks the grid again, so the lock request sent after this
	 * unlock goes through.
	 */
	private void doKitabooDownloadManifest(final String isbn) {
    	//disabilito lo schermo e visualizzo una spinner a progressivo
    	//fino a quando non finisce di scaricare.
    	mHandler.sendLock();
    	
    	mBookManager.saveFile2(new OnDownloadListener() {
			@Override
			public void onStart() {
                Log.d("STARTED DOWNLOADING MANIFEST isbn: " + isbn);
			}

			@Override
			public void onEnd() {
                Log.d("Ended DOWNLOADING MANIFEST isbn: " + isbn);

            	//unlock della grid
            	mHandler.sendUnlock();
            	
            	//eseguo il parse del manifest del base
            	if(ManifestManager.parse(mBookManager.getFile(isbn, "manifest.log.booktabfile"), null) == null) {
                	Log.d("BOOKTAB", "Hum, manifest nullo");
                	
                	// visualizzo il messaggio di errore
                	mHandler.sendErrorDownloadingBase();
                	
                	return;
            	}
            	
            	//procedo avanti
            	doKitabooDownloadBase(isbn);
			}

			@Override
			public void onError(Exception ex) {
            	//unlock della grid
            	mHandler.sendUnlock();
            	
            	//visualizza un messaggio di errore relativo al mancato download del manifest
            	mHandler.sendErrorDownloadingBase();
			}
		}, isbn, isbn, null, "manifest.log", "manifest.log");

	}
	
	/**
	 * Downloads base.zip, clears the need-update marker, extracts the zip into the volume's base
	 * folder, deletes the zip and resets the search database. It then marks the isbn as downloaded
	 * and opens the grid.
	 */
	private void doKitabooDownloadBase(final String isbn) {
		Log.d(" DOWNLOADING BASE " + isbn);
    	//disabilito lo schermo e visualizzo una spinner a progressivo
    	//fino a quando non finisce di scaricare.
    	mHandler.sendLock();
    	
    	mBookManager.saveFile2(new OnDownloadListener() {
			@Override
			public void onStart() {
                Log.d("STARTED DOWNLOADING BASE isbn: " + isbn);
			}

			@Override
			public void onEnd() {
                Log.d("Ended DOWNLOADING BASE isbn: " + isbn);
               
                //cancello il needupdate
                if(mBookManager.isAvailable(isbn, KitabooVolume.getNeedUpdatePath())) {
                	mBookManager.deleteFileFromVolume(isbn, KitabooVolume.getNeedUpdatePath());
                } else {
                	Log.d("KitabooVolume.getNeedUpdatePath() NOT FOUND");
                }
                
	            //estraggo i files ed i folders all'interno dello zip base
				File baseZipFile = mBookManager.getFile(isbn, "base.zip");
				File destinationFolder = mBookManager.getFile(isbn, "base/");

				// Extraction needs the destination folder to exist, so it is created with any
				// missing parents.
				if (!destinationFolder.exists()) {
					destinationFolder.mkdirs();
				}
				
				try {
					// An IOException from extraction skips the zip deletion, database reset and
					// cache marking, and shows the base error instead.
					KitabooVolume.unzipBase(baseZipFile, destinationFolder);
					
					//Elimino poi lo zip
					baseZipFile.delete();
					
					//forzo il ripristino dei dati del DB
					KitabooVolume.resetSearchDB(mContext, isbn);
					
					// The isbn is marked as downloaded only after extraction succeeded.
					DownloadedCacher.getInstance().putIsbn(isbn, true);
					
                	//Ok, Apri la grid
					mHandler.sendUnlock();
                	// Called directly rather than through mHandler, so the grid opens on whichever
                	// thread delivers onEnd.
                	openUnitsGrid(isbn);
					
				} catch (IOException e) {
                	//unlock della grid
                	mHandler.sendUnlock();
                	
					Log.e("BOOKTAB", "Fallito unzip...", e);
	            	// visualizza messaggio con l'errore relativo al fallimento dello scaricamento
	                mHandler.sendErrorDownloadingBase();
				}
			}

			@Override
			public void onError(Exception ex) {
				Log.d();
            	//unlock della grid
            	mHandler.sendUnlock();
            	
            	//visualizza un messaggio di errore relativo al mancato download del base
            	mHandler.sendErrorDownloadingBase();
			}
		}, isbn, isbn, null, "base.zip", "base.zip");

	}
}
