/*
 * Hosts a concept-map editor whose drawing and editing run as an HTML/JavaScript app inside a
 * WebView loaded from the app's assets, while Java keeps the map model, the files and the sync
 * queue. onCreate reads the intent extras and picks one of three paths: a new empty map, a fresh
 * or earlier copy of a source map unpacked from an archive, or an existing saved map. Each path
 * ends in renderMap, which loads the page and registers the nativeApp and nativeModel bridges. The
 * page pulls the map through those bridges and reports each edit, which feeds an undo/redo list.
 * On finishing after edits, onPause asks the page for its JSON, which onjs_toJson writes to disk,
 * queues as state changes and snapshots as a thumbnail.
 */
package it.dordalix.booktab.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.userinteraface.MapViewEvent;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.maps.MapImage;
import it.dordalix.booktab.maps.MapManager;
import it.dordalix.booktab.maps.MapModel;
import it.dordalix.booktab.maps.MapNameInteractionDialog;
import it.dordalix.booktab.maps.MapProvider;
import it.dordalix.booktab.provider.CloudProvider;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.impl.FileResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends Activity {

	/**
	 * Keys for the intent extras that the static factory methods at the end of the class fill in
	 * and that onCreate reads back.
	 */
	public static final String EXTRA_VOLUME_ID = "volumeId";
	public static final String EXTRA_UNIT_ID = "unitId";
	public static final String EXTRA_PAGE_BTBID = "pageBtbid";
	public static final String EXTRA_PAGE_ID = "pageId";
	public static final String EXTRA_MAP_PARENT_ID = "mapParentId";
	public static final String EXTRA_MAP_ID = "mapId";
	public static final String EXTRA_MAP_FROM_SOURCE = "sourceMap";
	public static final String EXTRA_SME_PATH = "smePath";
	public static final String EXTRA_CREATE_MAP = "createMap";
	public static final String EXTRA_CREATE_NODES_FROM_TEXT = "createNodes";
	public static final String EXTRA_ADD_TEXT = "nodeText";

	/**
	 * Operation names stored in each ActionQueue entry and also passed as the operation to
	 * StateQueueManager.queue, so the undo list and the sync queue use the same words.
	 */
	private static final String OP_CREATE = "create";
	private static final String OP_DELETE = "delete";
	private static final String OP_UPDATE = "update";


	/**
	 * Name of the subdirectory under the map base path that holds the unpacked source archive; it
	 * also serves as the id of the "Mappa originale" entry in the chooser dialog.
	 */
	private static final String K_ORIGINAL_MAP_PATH = "_ORIGINAL";
	protected Context mContext;
	protected WebView mEngine;
	private final String mStartUri = "file:///android_asset/html/maps/index.html";
	private WebChromeClient mWebChromeClient;

	private MapModel mMapModel;
	private String mVolumeId;
	private String mUnitId;
	private String mParentBtbid;
	private String mBtbid;
	private TextView mTextTitle;


	private File mBaseMapPath;
	private File mBaseMap;
	private File mOriginalMapPath;
	private MapManager mMapManager;
	private VolumeManager mBookManager;
	/**
	 * mIsFromSource, mIsTemporary and mEdited steer saving. A temporary map is one whose directory
	 * was made in this session; it is either created as a whole on save or deleted on finish if
	 * nothing was edited. mEdited is set by every edit callback and by a title change.
	 */
	private boolean mIsFromSource = false;
	private boolean mIsTemporary = false;
	private boolean mEdited = false;
	private String mVersion;

	// gestione zoom mappa
	private float mZoom = 50.0f;
	/**
	 * With ZOOM_STEP at 10 and mZoom starting at 50, onZoomOut steps 50, 60 … 100, and onZoomIn
	 * steps back down to 50; the bound is checked before each step.
	 */
	private final int ZOOM_MAX = 100;
	private final int ZOOM_MIN = 50;
	private final int ZOOM_STEP = 10;

	// gestione undo/redo
	private ArrayList<ActionQueue> mQueueActions = new ArrayList<>();
	/**
	 * Number of entries in mQueueActions currently applied. Entries below it can be undone and
	 * entries from it upward can be redone; with 3 entries and two undos it is 1, so entry 0 is
	 * applied and entries 1 and 2 are redoable.
	 */
	private int mCurrentQueueActionsIndex = 0;
	private Button mBtnUndo;
	private Button mBtnRedo;
	private String mVirtualClassId = "";
	private String mVirtualClassCurrentId = "";

	private boolean mReadOnly = false;
	private BooktabApplication mApplication;
	private AppManager mAppManager;
	private boolean mMapLoaded = false;
	/**
	 * When non-null, saved edits are also queued under this key through StateQueueManager; when
	 * null only the local map file is written.
	 */
	private String mCurrentState = null;
	private StateQueueManager mStateQueueManager = null;
	/**
	 * mTitleEdited makes the save rewrite the map name; openNewMap sets it so a new map always
	 * saves its title.
	 */
	private boolean mTitleEdited = false;
	private boolean mIsCreateNewMap = false;
	private AccountManager mAccountManager;
	private DownloadFilesTask mDownloadFilesTask;


	/**
	 * One undoable edit as reported by the page: json is the variant before an update, or the
	 * variant created or deleted; jsonNext is the variant after an update and null otherwise.
	 */
	private class ActionQueue {
		String action;
		JSONObject json, jsonNext;

		public ActionQueue(String act, JSONObject j, JSONObject n) {
			action = act;
			json = j;
			jsonNext = n;
		}
	}

	/**
	 * Bridge exposed to the page as "nativeApp". Methods marked JavascriptInterface are called on
	 * a WebView background thread, so any WebView call is posted with runOnUiThread.
	 */
	class WebNativeApp {

		/**
		 * Called once the page is ready: it reports the device label, hides the page's own title
		 * because the native TextView shows it, and asks it to show mBtbid, which the page then
		 * fetches through nativeModel.findMap.
		 */
		@JavascriptInterface
		public void onjs_appLoaded() {

			Log.d("BOOKTAB", "onjs_appLoaded chiamato con zoom: " + mZoom);
			runOnUiThread(new Runnable() {
				public void run() {
					executeJs("document.app.setDevice('Android " + mVersion + "');" +
							" document.app.hideTitle();" +
							"document.app.showMap('" + mBtbid + "');");
				}
			});
		}

		/**
		 * Stores the zoom the page reports after its own gestures, so the zoom buttons step from
		 * the current value; a non-numeric string makes parseFloat throw.
		 */
		@JavascriptInterface
		public void onjs_zoomChanged(String zoom) {

			Log.d("BOOKTAB", "onjs_zoomChanged (" + zoom + ") chiamato ");
			mZoom = Float.parseFloat(zoom);
		}

		/**
		 * After the map is drawn, inserts one node per text passed in
		 * EXTRA_CREATE_NODES_FROM_TEXT. mMapLoaded lets the image downloader refresh nodes only
		 * once the map exists.
		 */
		@JavascriptInterface
		public void onjs_mapLoaded() {

			Log.d("BOOKTAB", "onjs_mapLoaded chiamato ");
			if (mNodesFromText != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						for (String s : mNodesFromText) {
							onAddNode(s);
						}
					}
				});


			}
			mMapLoaded = true;
		}

		/**
		 * The three edit callbacks mark the map dirty and record an undo step. The strings are
		 * parsed in addActionToQueue, and one that is not valid JSON is not recorded.
		 */
		@JavascriptInterface
		public void onjs_updateVariant(String current, String next) {

			mEdited = true;
			addActionToQueue(OP_UPDATE, current, next);
		}

		@JavascriptInterface
		public void onjs_createVariant(String current) {

			mEdited = true;
			addActionToQueue(OP_CREATE, current, null);
		}

		@JavascriptInterface
		public void onjs_deleteVariant(String current) {

			mEdited = true;
			addActionToQueue(OP_DELETE, current, null);
		}

		/**
		 * The page's reply to the sendJson call made in onPause, carrying the whole map. A
		 * temporary map is created as one record and queued whole; an existing map instead queues
		 * each applied edit. A changed title is then written into the JSON and queued, and finally
		 * the file and thumbnail are saved.
		 */
		@JavascriptInterface
		public void onjs_toJson(String json) {

			JSONObject oJson;

			try {
				oJson = new JSONObject(json);
			} catch (JSONException e) {
				Log.e("BOOKTAB", "Errore salvataggio mappa, non è un json", e);
				Toast.makeText(mContext, "Fallisto salvataggio mappa", Toast.LENGTH_SHORT).show();
				return;
			}


			// For an untouched title the date is appended: a copy titled "Mappa X" is saved as
			// "Mappa X " plus the short date. The model is rebuilt from the page's JSON before
			// renaming so the written file carries the new name.
			if (mIsTemporary) {
				String s_date_name = mTextTitle.getText().toString();
				if (!mTitleEdited) {
					Date now = new Date();
					s_date_name += " " + DateUtils.SDF_ITALIAN_SHORT.format(now);
				}
				mMapModel.load(oJson);
				mMapModel.setName(s_date_name);

				json = mMapModel.getAsString();
				mMapManager.create(mCurrentState, mVolumeId, mUnitId, "", "", mBtbid, mParentBtbid, s_date_name);
				if (mCurrentState != null) {
					mStateQueueManager.queue(mCurrentState, mBtbid, OP_CREATE, "map", mVolumeId, "", json);
				}
			} else {
				if (mCurrentState != null) {
					// Only the first mCurrentQueueActionsIndex entries are sent, so undone edits
					// never reach the queue. An entry with a "nodeData" key is queued as a node,
					// otherwise as an edge; an update sends its after-state, a create or delete
					// sends the variant itself.
					for (int i = 0; i < mCurrentQueueActionsIndex; i++) {
						ActionQueue current = mQueueActions.get(i);
						boolean isNode = current.json.has("nodeData");
						String type = isNode ? "node" : "edge";
						String variantId = "";
						boolean isUpdate = current.action.equals(OP_UPDATE);
						JSONObject changes = isUpdate ? current.jsonNext : current.json;
						mStateQueueManager.queue(mCurrentState, mBtbid, current.action, type, mVolumeId, variantId,
								changes.toString());
					}
				}
			}

			// The JSON is rewritten with the new name for both kinds of map, but mapProps is
			// queued only for existing maps, since a temporary map already sent its whole content
			// with the create.
			if (mTitleEdited) {
				String s_name = mTextTitle.getText().toString();

				mMapModel.load(oJson);
				mMapModel.setName(s_name);
				json = mMapModel.getAsString();

				mMapManager.update(mBtbid, s_name);
				if (!mIsTemporary) {
					if (mCurrentState != null) {
						JSONObject mapFromModel = mMapModel.getMap();
						String changes = mapFromModel.optJSONObject("mapProps").toString();
						mStateQueueManager.queue(mCurrentState, mBtbid, OP_UPDATE, "mapProps", mVolumeId, "", changes);
					}
				}
			}


			// Writes the possibly rewritten JSON into the map directory; saveMapPreview then
			// captures what the WebView currently shows.
			MapProvider.saveMap(json, mBaseMap.getAbsolutePath());

			saveMapPreview();
		}

	}

	/**
	 * Bridge exposed as "nativeModel" for the page to pull data. findMap ignores its id and
	 * returns the current model, or "{}" while no model exists.
	 */
	class WebNativeModel {

		@JavascriptInterface
		public String findMap(String id) {

			Log.d("BOOKTAB", "findMap (" + id + ")");
			if (mMapModel == null) {
				Log.d("BOOKTAB", "findMap mMap null, passo oggetto vuoto");
				return "{}";
			} else {
				return mMapModel.getAsString();
			}
		}

		/**
		 * Gives the page the file URI of the map directory, so relative image paths resolve
		 * against the same directory checkImages downloads into; the id is ignored.
		 */
		@JavascriptInterface
		public String findAssetBaseUrl(String iMapId) {

			return Uri.fromFile(mBaseMap).toString();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// On API 21 and later the WebView draws only its visible part unless this is enabled
		// before any WebView is created, which is why it comes before setContentView;
		// saveMapPreview needs the whole document drawn.
		if (Build.VERSION.SDK_INT >= 21) {
			WebView.enableSlowWholeDocumentDraw();
		}
		super.onCreate(savedInstanceState);
		mContext = MapsActivity.this;

		// verifica se devo aprirla o crearla
		Intent i = getIntent();
		mVolumeId = i.getStringExtra(EXTRA_VOLUME_ID);
		mUnitId = i.getStringExtra(EXTRA_UNIT_ID);
		// The source flag wins: the create flag, the map id and the node texts are read only when
		// not opening from a source map.
		mIsFromSource = i.getBooleanExtra(EXTRA_MAP_FROM_SOURCE, false);
		if (!mIsFromSource) {
			mIsCreateNewMap = i.getBooleanExtra(EXTRA_CREATE_MAP, false);
			mNodesFromText = i.getStringArrayListExtra(EXTRA_CREATE_NODES_FROM_TEXT);
			if (!mIsCreateNewMap) {
				mBtbid = i.getStringExtra(EXTRA_MAP_ID);
			}
		}
		if (i.hasExtra(EXTRA_MAP_PARENT_ID)) {
			mParentBtbid = i.getStringExtra(EXTRA_MAP_PARENT_ID);
		}


		mBookManager = new VolumeManager(mContext);

		mAccountManager = new AccountManager(mContext);

		mApplication = (BooktabApplication) getApplication();
		mAppManager = new AppManager(mApplication);


		mMapManager = new MapManager(mContext);

		Account account = mAccountManager.getAccount();


		// With a virtual class id, that id becomes the state key and a student account is made
		// read-only; otherwise the app's current state is used.
		if (mVirtualClassId.equals("")) {
			mCurrentState = mAppManager.getCurrentState();
		} else {
			mCurrentState = mVirtualClassId;
			if (account.getRole().equals("student")) {
				mReadOnly = true;
			}
		}
		if (mCurrentState != null) {
			Log.d("BOOKTAB", "Stato attivo: " + mCurrentState);
		}
		mStateQueueManager = new StateQueueManager(mContext);

		setContentView(R.layout.map_activity);

		mEngine = (WebView) findViewById(R.id.web_engine);

		mBtnUndo = (Button) findViewById(R.id.undo);
		mBtnUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doUndo();
			}
		});

		mBtnRedo = (Button) findViewById(R.id.redo);
		mBtnRedo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRedo();
			}
		});

		ToggleButton btn = (ToggleButton) findViewById(R.id.directMode);
		btn.setChecked(true);

		mTextTitle = (TextView) findViewById(R.id.et_map_title);
		// Read-only only removes title editing here. A saved rename sets both mEdited and
		// mTitleEdited so onPause requests a save and onjs_toJson rewrites the name.
		if (!mReadOnly) {
			mTextTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					DialogFragment dialog = MapNameInteractionDialog.newInstance(new MapNameInteractionDialog.MapNameInteractionDialogListener() {
						@Override
						public void onDialogPostSaveClick(String text) {
							mEdited = true;
							mTitleEdited = true;
							mTextTitle.setText(text);

						}

						@Override
						public void onDialogPostCancelClick() {
						}
					}, mTextTitle.getText().toString());

					dialog.show(getFragmentManager(), "mapNameDialog");
				}
			});
		}


		// Volume, unit and parent are set before any open path because the base path and the saved
		// record depend on them.
		mMapModel = new MapModel();

		mMapModel.setVolume_id(mVolumeId);
		mMapModel.setUnit_id(mUnitId);
		mMapModel.setParent_btbid(mParentBtbid);

		if (mIsCreateNewMap) {
			openNewMap();
			return;
		} else if (mIsFromSource) {


			// The archive at EXTRA_SME_PATH is unpacked once into _ORIGINAL and unpacked again
			// only when the archive is newer than that directory; an archive changed after
			// extraction causes the directory to be deleted and rebuilt.
			if (!i.hasExtra(EXTRA_SME_PATH)) {
				Log.e("BOOKTAB", "Chiamato MapsActivity con parent ma senza EXTRA_SME_PATH e non esiste mOriginalMapPath");
				Toast.makeText(mContext, "Impossibile trovare mappa originale.", Toast.LENGTH_LONG).show();
				finish();
				return;
			} else {
				File origSmePath = new File(i.getStringExtra(EXTRA_SME_PATH));
				mBaseMapPath = mMapModel.getBasePath(MapsActivity.this);
				mOriginalMapPath = new File(mBaseMapPath, K_ORIGINAL_MAP_PATH);
				if (mOriginalMapPath.exists()) {
					// verifica se è stato aggiornato
					if (origSmePath.lastModified() > mOriginalMapPath.lastModified()) {
						FileUtil.deleteDirectory(mOriginalMapPath);
					}
				}
				if (!mOriginalMapPath.exists()) {
					if (!mOriginalMapPath.mkdirs()) {
						Toast.makeText(mContext, "Impossibile creare temp dir per mappa.", Toast.LENGTH_LONG).show();
						return;
					}

					try {
						FileUtil.unpackZip(origSmePath, mOriginalMapPath);
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(MapsActivity.this, "Impossibile creare duplicato mappa.", Toast.LENGTH_LONG).show();
						return;
					}

				}
			}


			// The base path must hold at least the unpacked original before any copy can be
			// opened.
			if (mBaseMapPath.listFiles().length == 0) {
				Toast.makeText(MapsActivity.this, "Mappa non Trovata", Toast.LENGTH_SHORT).show();
				return;
			}


			final MapManager map = new MapManager(MapsActivity.this);
			// Copies already made from the same parent decide the flow: with none, a fresh copy
			// opens at once. Otherwise listIds runs parallel to listItems, index 0 being the
			// original sentinel, so the tapped index selects the id; the dialog cannot be
			// cancelled, so one must be chosen.
			ArrayList<MapModel> maps = map.getMapsByRef(mParentBtbid);
			if (maps.size() == 0) {
				openTemporaryMap();
			} else {
				String[] listItems = new String[maps.size() + 1];
				final String[] listIds = new String[listItems.length];
				listItems[0] = "Mappa originale";
				listIds[0] = K_ORIGINAL_MAP_PATH;
				int mapIdx = 1;
				for (MapModel m : maps) {
					listItems[mapIdx] = m.getMap_title();
					listIds[mapIdx] = m.getMap_uuid();
					mapIdx++;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_title_choose_map)
						.setItems(listItems, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (listIds[which].equals(K_ORIGINAL_MAP_PATH)) {
									openTemporaryMap();
								} else {
									openMap(listIds[which]);
								}

							}
						}).setCancelable(false);
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			// Existing map: the id from EXTRA_MAP_ID gives both the directory and the map file
			// location.
			mMapModel.setMap_uuid(mBtbid);
			mBaseMapPath = mMapModel.getBasePath(mContext);
			mBaseMap = mMapModel.getPath(mContext);
			openMap();
		}
		// Reported to the page as the device label in onjs_appLoaded.
		mVersion = Integer.toString(Build.VERSION.SDK_INT);
	}


	private ArrayList<String> mNodesFromText;

	/**
	 * Gives the new map a random UUID and its directory, then renders an empty map; if
	 * initEmptyMap fails only a toast is shown and nothing is rendered.
	 */
	private void openNewMap() {
		mBtbid = UUID.randomUUID().toString();
		mMapModel.setMap_uuid(mBtbid);
		mMapModel.setMap_title("Senza titolo");

		mBaseMapPath = mMapModel.getBasePath(MapsActivity.this);
		mBaseMap = mMapModel.getPath(MapsActivity.this);
		mBaseMap.mkdirs();
		mIsTemporary = true;
		mTitleEdited = true;

		try {
			mMapModel.initEmptyMap("Senza titolo");
			renderMap();
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Impossibile creare la mappa: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		registerAnalyticsEvent();
	}

	/**
	 * Finishes the activity when the map file is missing. Otherwise it loads the JSON into the
	 * model, queues any missing images, and renders; the analytics event is sent even when loading
	 * failed.
	 */
	private void openMap() {
		if (!mBaseMap.exists()) {
			Log.e("BOOKTAB", "File mappa non esiste: " + mBaseMap.getAbsolutePath());
			Toast.makeText(mContext, "Impossibile aprire la mappa.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		try {
			JSONObject map = MapProvider.loadMap(mBaseMap.getAbsolutePath());
			mMapModel.load(map);
			ArrayList<MapImage> imgs = MapProvider.getImages(map);
			if (imgs != null && imgs.size() > 0) {
				checkImages(imgs);
			}
			renderMap();
		} catch (FileNotFoundException e) {
			Toast.makeText(MapsActivity.this, "Mappa non trovata", Toast.LENGTH_SHORT).show();
		}
		registerAnalyticsEvent();
	}

	/**
	 * Each image path is resolved relative to the map directory; paths that leave it, such as
	 * "../x", are logged and skipped, and absent files are handed to downloadImage.
	 */
	private void checkImages(ArrayList<MapImage> imgs) {
		for (MapImage img : imgs) {
			// check if exists
			File destination = new File(mBaseMap, img.path);
			if (!isInsideMap(destination)) {
				Log.e("BOOKTAB", "Percorso immagine non valido: " + img.path);
				continue;
			}
			if (!destination.exists()) {
				downloadImage(img);
			}
		}
	}

	/**
	 * Compares canonical paths with a trailing separator so a sibling directory does not match by
	 * prefix: with base /a/map, /a/map2/x is not under "/a/map/". An IOException counts as
	 * outside.
	 */
	private boolean isInsideMap(File file) {
		try {
			String base = mBaseMap.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Holds a queue of images and one drain loop that fetches each through CloudProvider into the
	 * map directory. running and downloaderTerminated keep a second loop from starting while one
	 * is active; the loop ends when the queue is empty or terminate is called.
	 */
	private class DownloadFilesTask {

	private DownloadFilesTask _this;

	private boolean running = false;
	private boolean downloaderTerminated = true;

	/**
	 * Pending images; addItem skips one already present so an image is not queued twice.
	 */
	private BlockingQueue<MapImage> mQueue = new LinkedBlockingQueue<MapImage>();
	private CloudProvider mWebServiceProvider;

	public DownloadFilesTask() {
		mWebServiceProvider = new CloudProvider(getApplication());
	}

	public void run() {
		if (!running && downloaderTerminated) {
			downloaderTerminated = false;
			Runnable r = new Runnable() {
				public void run() {
					running = true;

					try {
						while (running ) {
							try {
								final MapImage item = mQueue.remove();

								File destination = new File(mBaseMap, item.path);
								if (!isInsideMap(destination)) {
									continue;
								}
								if (!destination.getParentFile().exists()) {
									destination.getParentFile().mkdirs();
								}
								// The download writes to destination; the done callback refreshes
								// the node only if the file now exists and the map has been drawn,
								// and posts the call because executeJs touches the WebView.
								mWebServiceProvider.getResource(new FileResponse(destination) {
									public void done(File destination) {
										if (destination.exists()) {
											if (mMapLoaded) {
												// aggiorna mappa
												runOnUiThread(new Runnable() {
													public void run() {

														executeJs("document.app.refreshNode('" + mBtbid + "','" + item.id + "');");
													}
												});
											}
										}
									}
								}, item.id);


							} catch (NoSuchElementException e) {
								// non ho elementi in coda
								running = false;
							}


						}
					} catch (Exception e) {
						running = false;
					} finally {
						downloaderTerminated = true;
					}


				}
			};
			Thread downloadThread = new Thread(r);
			// Calling run() rather than start() executes the loop on the current thread, which is
			// the background thread made in downloadImage.
			downloadThread.run();
		}
	}

	/**
	 * Adds the image and tries to start the loop; if a loop is already active, that loop picks the
	 * new item up from the queue.
	 */
	public void addItem(MapImage img) {

		if (mQueue.contains(img)) {
			// already queued, exit;
			return;
		}

		mQueue.add(img);
		run();

	}

	/**
	 * Stops the loop after the item in progress; onPause calls it.
	 */
	public void terminate() {
		running = false;
	}
}

	/**
	 * Offline, only a toast is shown and the image is not queued; it is checked again the next
	 * time the map is opened. The task is created once per activity, and each add runs on a new
	 * thread so the fetch does not block the UI.
	 */
	public void downloadImage(final MapImage img) {
		// verifica se abbiamo connettività

		if (!mApplication.getInternetHelper().checkConnectivity()) {
			Toast.makeText(mContext, "Alcune immagini non sono disponibili offline, per visualizzarle è necessario che il tablet sia connesso ad internet", Toast.LENGTH_SHORT).show();
		} else {
			if (mDownloadFilesTask == null) {
				mDownloadFilesTask = new DownloadFilesTask();
			}
			Runnable r = new Runnable() {
				public void run() {
					mDownloadFilesTask.addItem(img);
				}
			};

			Thread bt = new Thread(r);
			bt.start();
		}
	}

	/**
	 * Opens a copy picked in the chooser; it is not marked temporary, so saving queues its edits
	 * one by one.
	 */
	private void openMap(String id) {
		mBtbid = id;
		mMapModel.setMap_uuid(mBtbid);
		mBaseMap = new File(mBaseMapPath, mBtbid);
		try {
			mMapModel.load(MapProvider.loadMap(mBaseMap.getAbsolutePath()));
			renderMap();
		} catch (FileNotFoundException e) {
			Toast.makeText(MapsActivity.this, "Mappa non trovata", Toast.LENGTH_SHORT).show();
		}
		registerAnalyticsEvent();

	}

	/**
	 * Copies the unpacked original into a new UUID directory and marks it temporary, so it is
	 * deleted on finish if never edited, or created as a new record on save.
	 */
	private void openTemporaryMap() {
		mBtbid = UUID.randomUUID().toString();
		mBaseMap = new File(mBaseMapPath, mBtbid);
		try {
			org.apache.commons.io.FileUtils.copyDirectory(mOriginalMapPath, mBaseMap);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(MapsActivity.this, "Impossibile aprire la mappa", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mIsTemporary = true;

		mMapModel.setMap_uuid(mBtbid);
		try {
			mMapModel.load(MapProvider.loadMap(mBaseMap.getAbsolutePath()));
			renderMap();
		} catch (FileNotFoundException e) {
			Toast.makeText(MapsActivity.this, "Mappa non trovata", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("BOOKTAB", "openMap() Exception", e);
		}
		registerAnalyticsEvent();
	}

	/**
	 * Configures the WebView, registers the bridges and loads the page. The title prefers the
	 * stored record's name over the name inside the map JSON.
	 */
	private void renderMap() {
		mEngine = (WebView) findViewById(R.id.web_engine);
		setWebClient();
		mEngine.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mEngine.getSettings().setJavaScriptEnabled(true);
		mEngine.getSettings().setLoadWithOverviewMode(true);
		mEngine.getSettings().setUseWideViewPort(true);
		Date d = new Date();
		mEngine.loadUrl(mStartUri);

		String mapTitle = mMapModel.getName(); // usa nome mappa su DB che potrebbe essere differente da quello mappa
		if (mBtbid != null) {
			MapModel m = mMapManager.getMap(mBtbid);
			if (m != null) {
				mapTitle = m.getMap_title();
			}
		}
		mTextTitle.setText(mapTitle);

	}

	/**
	 * Page alerts are logged and shown as toasts; the bridge names here are the ones the page's
	 * scripts call.
	 */
	protected void setWebClient() {
		mWebChromeClient = new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cmsg) {
				return super.onConsoleMessage(cmsg);
			}

			public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
				Log.d("BOOKTAB", "[alert] " + message);
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				return super.onJsAlert(view, url, message, result);
			}
		};
		mEngine.addJavascriptInterface(new WebNativeApp(), "nativeApp");
		mEngine.addJavascriptInterface(new WebNativeModel(), "nativeModel");
		mEngine.setWebChromeClient(mWebChromeClient);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("BOOKTAB", "MapsActivity.onRestoreInstanceState");
		if (mEngine != null) {
			try {
				Log.d("BOOKTAB", "mEngine.onResume");
				mEngine.onResume();
			} catch (Exception e) {
				Log.e("BOOKTAB", "mEngine.onResume ex: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Stops the downloader first. Saving happens only when finishing: an edited map asks the page
	 * for its JSON, which arrives later in onjs_toJson; an unedited temporary map has its
	 * directory deleted. Pauses that do not finish save nothing.
	 */
	@Override
	protected void onPause() {

		if (mDownloadFilesTask != null) {
			mDownloadFilesTask.terminate();
		}

		if (mEdited) {
			if (this.isFinishing()) {
				Log.d("MAPPA", "SALVATAGGIO");
				executeJs("document.app.sendJson('" + mBtbid + "');");
			}
		} else {
			if (mIsTemporary && this.isFinishing()) {
				// cancella mappa temporanea
				FileUtil.deleteDirectory(mBaseMap);
			}
		}

		super.onPause();
	}

	/**
	 * Draws the WebView into an ARGB_8888 bitmap of the view's size and writes it as mapthumb.jpg
	 * at JPEG quality 95 in the map directory, then frees the bitmap.
	 */
	private void saveMapPreview() {
		try {
			if (!mBaseMap.exists()) {
				mBaseMap.mkdirs();
			}
			File jpegFile = new File(mBaseMap, "mapthumb.jpg");
			mEngine.setDrawingCacheEnabled(true);
			mEngine.buildDrawingCache(true);
			Bitmap bm = Bitmap.createBitmap(mEngine.getWidth(), mEngine.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bm);
			mEngine.draw(c);
			mEngine.setDrawingCacheEnabled(false);
			OutputStream fOutStream = new FileOutputStream(jpegFile);
			bm.compress(Bitmap.CompressFormat.JPEG, 95, fOutStream);
			fOutStream.flush();
			fOutStream.close();
			bm.recycle();

		} catch (IOException e) {
			Log.e("MAP", "errore salvataggio preview", e);

		}

	}

	// gestione undo/redo
	private void doUndo() {
		// Steps the index back and sends the inverse operation: create becomes delete, update
		// restores the before-state, delete becomes create. From index 2 it goes to 1 and inverts
		// entry 1; reaching 0 disables undo.
		mBtnRedo.setEnabled(true);
		mCurrentQueueActionsIndex--;
		if (mCurrentQueueActionsIndex == 0) {
			mBtnUndo.setEnabled(false);
		}

		ActionQueue action = mQueueActions.get(mCurrentQueueActionsIndex);
		StringBuilder sb = new StringBuilder();


		if (action.action.equals(OP_CREATE)) {
			sb.append(" document.app.deleteVariant('" + veryExpensiveStringEscaping(action.json) + "');");

		} else if (action.action.equals(OP_UPDATE)) {
			sb.append(" document.app.updateVariant('" + veryExpensiveStringEscaping(action.json) + "');");
		} else {
			sb.append(" document.app.createVariant('" + veryExpensiveStringEscaping(action.json) + "');");

		}
		executeJs(sb.toString());
	}

	/**
	 * Re-applies the entry at the index, using the after-state for an update, then advances;
	 * reaching the end of the list disables redo.
	 */
	private void doRedo() {
		ActionQueue action = mQueueActions.get(mCurrentQueueActionsIndex);
		StringBuilder sb = new StringBuilder();
		if (action.action.equals(OP_CREATE)) {
			sb.append(" document.app.createVariant('" + veryExpensiveStringEscaping(action.json) + "');");

		} else if (action.action.equals(OP_UPDATE)) {
			sb.append(" document.app.updateVariant('" + veryExpensiveStringEscaping(action.jsonNext) + "');");
		} else {
			sb.append(" document.app.deleteVariant('" + veryExpensiveStringEscaping(action.json) + "');");
		}
		executeJs(sb.toString());

		mBtnUndo.setEnabled(true);
		mCurrentQueueActionsIndex++;
		if (mCurrentQueueActionsIndex == mQueueActions.size()) {
			mBtnRedo.setEnabled(false);
		}

	}

	/**
	 * Makes JSON text fit inside a single-quoted JavaScript literal. An apostrophe gets a
	 * backslash. After a JSON backslash, a second backslash becomes four in all and n, t or a
	 * double quote get one extra, so the literal decodes back to the JSON: a\"b becomes a\\"b. The
	 * index skip handles surrogate pairs.
	 */
	private String veryExpensiveStringEscaping(JSONObject mJson) {
		String json = mJson.toString();
		StringBuffer outBuffer;
		outBuffer = new StringBuffer(json.length());
		boolean escaped = false;
		for (int i = 0; i < json.length(); i++) {
			int codePoint = json.codePointAt(i);
			i += Character.charCount(codePoint) - 1;
			if (!escaped) {
				if (codePoint == '\\') {
					escaped = true;
				} else if (codePoint == '\'') {
					// an apostrophe would close the single-quoted JS literal
					outBuffer.append('\\');
				}
				outBuffer.append(Character.toChars(codePoint));
			} else {
				if (codePoint == '\\') {
					outBuffer.append('\\');
					outBuffer.append('\\');
					outBuffer.append('\\');
					escaped = false;
				} else {
					if (codePoint == 'n' || codePoint == 't' || codePoint == '"') {
						outBuffer.append('\\');
					}
					outBuffer.append(Character.toChars(codePoint));
					escaped = false;
				}
			}
		}

		return outBuffer.toString();
	}

	/**
	 * Posts the change because callers run on the bridge thread.
	 */
	private void doChangeButtonStatus(final Button which, final boolean enabled) {
		runOnUiThread(new Runnable() {
			public void run() {
				which.setEnabled(enabled);
			}
		});
	}

	/**
	 * A new edit after undos discards the redoable entries and disables redo: with 5 entries and
	 * index 3, entries 4 and 3 are removed. A parse failure leaves the list and index unchanged,
	 * so that edit cannot be undone.
	 */
	private void addActionToQueue(String action, String json, String jsonNext) {

		if (mCurrentQueueActionsIndex < mQueueActions.size()) {
			// azzero stack azioni;
			for (int i = mQueueActions.size() - 1; i >= mCurrentQueueActionsIndex; i--) {
				mQueueActions.remove(i);
			}
			doChangeButtonStatus(mBtnRedo, false);


		}

		try {

			JSONObject j = new JSONObject(json);
			JSONObject k = null;
			if (jsonNext != null)
				k = new JSONObject(jsonNext);
			mQueueActions.add(new ActionQueue(action, j, k));
			mCurrentQueueActionsIndex++;
			doChangeButtonStatus(mBtnUndo, true);
		} catch (JSONException e) {
			Log.e("BOOKTAB","Accodamento operazione", e);
			Toast.makeText(this, "Impossibile effettuare UNDO di questa operazione", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Layout click handler that inserts an empty node into the current map.
	 */
	public void onAddNode(View v) {
		executeJs(
				"document.app.insertNode('" + mBtbid + "');");
	}

	/**
	 * JSONObject.quote yields a double-quoted, escaped JavaScript string, so any text reaches
	 * insertNode intact.
	 */
	private void onAddNode(String text) {

		executeJs(
				"document.app.insertNode('" + mBtbid + "',''," + JSONObject.quote(text) + ");");
	}

	/**
	 * API 19 and later use evaluateJavascript; earlier levels load a javascript: URL. Both touch
	 * the WebView, so callers must be on the UI thread.
	 */
	private void executeJs(String js) {
		if (Build.VERSION.SDK_INT < 19) {
			executeJsLegacy(js);
		} else {
			evaluateJS(js);
		}
	}

	@TargetApi(19)
	private void evaluateJS(String js) {
		mEngine.evaluateJavascript(js, null);
	}


	private void executeJsLegacy(String js) {
		mEngine.loadUrl("javascript:" + js);
	}

	/**
	 * Intent for opening a source map from its archive path; onCreate then copies it or offers
	 * earlier copies.
	 */
	public static Intent getActionHandlerForSourceMap(Context mContext, String volumeId, String unitId, String btbid, String pageId, String parentId, String smePath) {
		Intent intent = new Intent(mContext, MapsActivity.class);
		intent.putExtra(EXTRA_VOLUME_ID, volumeId);
		intent.putExtra(EXTRA_UNIT_ID, unitId);
		intent.putExtra(EXTRA_PAGE_BTBID, btbid);
		intent.putExtra(EXTRA_PAGE_ID, pageId);
		intent.putExtra(EXTRA_SME_PATH, smePath);
		intent.putExtra(EXTRA_MAP_FROM_SOURCE, true);
		intent.putExtra(EXTRA_MAP_PARENT_ID, parentId);
		return intent;

	}

	/**
	 * Intent for an existing map by id, with optional texts to add as nodes once the map has
	 * loaded.
	 */
	public static Intent getActionHandlerForMap(Context mContext, String map_id, String volumeId, String unitId, String btbid, String pageId, String parentId, ArrayList<String> nodesText) {
		Intent intent = new Intent(mContext, MapsActivity.class);
		intent.putExtra(EXTRA_VOLUME_ID, volumeId);
		intent.putExtra(EXTRA_UNIT_ID, unitId);
		intent.putExtra(EXTRA_PAGE_BTBID, btbid);
		intent.putExtra(EXTRA_PAGE_ID, pageId);
		intent.putExtra(EXTRA_MAP_ID, map_id);
		intent.putExtra(EXTRA_MAP_PARENT_ID, parentId);
		intent.putExtra(EXTRA_CREATE_NODES_FROM_TEXT, nodesText);
		return intent;

	}

	/**
	 * Intent for a new empty map, with optional texts to add as nodes.
	 */
	public static Intent getActionHandlerForNewMap(Context mContext, String volumeId, String unitId, String btbid, String pageId, ArrayList<String> nodesText) {
		Intent intent = new Intent(mContext, MapsActivity.class);
		intent.putExtra(EXTRA_VOLUME_ID, volumeId);
		intent.putExtra(EXTRA_UNIT_ID, unitId);
		intent.putExtra(EXTRA_PAGE_BTBID, btbid);
		intent.putExtra(EXTRA_PAGE_ID, pageId);
		intent.putExtra(EXTRA_CREATE_MAP, true);
		intent.putExtra(EXTRA_CREATE_NODES_FROM_TEXT, nodesText);
		return intent;

	}


	private void sendJSZoom() {
		executeJs("document.app.setZoom(" + mZoom + ");");

	}

	/**
	 * onZoomOut raises mZoom and onZoomIn lowers it, each by ZOOM_STEP, and pushes the new value
	 * to the page.
	 */
	public void onZoomOut(View v) {
		if (mZoom >= ZOOM_MAX) {
			// non fare nulla
		} else {
			mZoom += ZOOM_STEP;
			sendJSZoom();
		}
	}

	public void onZoomIn(View v) {
		if (mZoom <= ZOOM_MIN) {
			// non fare nulla
		} else {
			mZoom -= ZOOM_STEP;
			sendJSZoom();
		}
	}

	/**
	 * The toggle switches the page between direct mode and hand mode.
	 */
	public void onChangeDirectMode(View v) {

		if (((ToggleButton) v).isChecked()) {
			executeJs("document.app.modeDirect();");
		} else {
			executeJs("document.app.modeHand();");
		}
	}

	public void onEditTitle(View v) {
	}

	/**
	 * Records a map view with the session id, current connectivity and the volume, unit and map
	 * ids.
	 */
	private void registerAnalyticsEvent() {
		MapViewEvent event = new MapViewEvent(mApplication.getSessionId(), mApplication.getInternetHelper().checkConnectivity(),
				mVolumeId, mUnitId, mBtbid);
		EventListener.getInstance(this).queue(event);
	}

}
