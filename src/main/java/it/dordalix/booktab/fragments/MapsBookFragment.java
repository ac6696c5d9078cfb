/*
 * Shows the maps of one volume in a left-side panel: maps the user saved, from MapManager, in one
 * grid, and the publisher's maps, read from the volume's table of contents, in one grid per unit.
 * The host must implement MenuFragmentInterface. onCreate sets up the managers and restores the
 * volume id. onStart wires the create button and calls loadMappe, which fills both sections.
 * Opening or creating a map closes the panel and starts MapsActivity, passing any pending
 * text-selection nodes once and then clearing them. Deleting a map removes its files and record,
 * queues a "delete" event when a state is active, and updates the adapter.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.activity.MapsActivity;
import it.dordalix.booktab.activity.UnitNewActivity;
import it.dordalix.booktab.adapter.MapsAdapter;
import it.dordalix.booktab.adapter.MapsResourceAdapter;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.interfaces.ManageMapsInterface;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadableFragment;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.maps.MapManager;
import it.dordalix.booktab.maps.MapModel;
import it.dordalix.booktab.toc.map;
import it.dordalix.booktab.toc.resourceBase;
import it.dordalix.booktab.toc.resourceIndex;
import it.dordalix.booktab.toc.spine;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.VersionUtil;
import it.dordalix.booktab.view.ExpandableHeightGridView;
import it.dordalix.booktab.xml.SpineParser;
import it.dordalix.booktab.xml.SpineParserBT;

import java.io.File;
import java.util.ArrayList;

public class MapsBookFragment extends BooktabBaseFragment implements ReloadableFragment, ManageMapsInterface {

	public static final String FRAGMENT_TAG_NAME = "f_book_maps";
	private MenuFragmentInterface mCallback;
	private LayoutInflater mInflater;
	private MapManager mMapManager;
	private ExpandableHeightGridView mGridView;
	private MapsAdapter mMapsAdapter;
	private String mVolumeId;
	private Context mContext;
	private View mRootView;
	/**
	 * Filled only from saved state in onCreate and written back in onSaveInstanceState.
	 */
	private ArrayList<String> mCheckedMappe = new ArrayList<String>();
	/**
	 * User-saved maps for mVolumeId; the saved-maps grid looks up clicks by position in this list,
	 * and reload replaces it.
	 */
	private ArrayList<MapModel> maps = null;
	private UnitResourceManager mResourceManager;
	private String mCurrentState;
	private Handler mPostHandler = new Handler();
	private String mVirtualClassId = "";
	private String mVirtualClassCurrentId;
	private spine mSpine;
	/**
	 * Node ids from a text selection; while non-null, the publisher section is not built and the
	 * choose-map hint is shown.
	 */
	private ArrayList<String> mNodesFromTextSelection;

	public void setNodesFromTextSelection(ArrayList<String> nodesFromTextSelection) {
		this.mNodesFromTextSelection = nodesFromTextSelection;
	}
	
	private final static String EXTRA_MAPPA_CHECKED = "extraNotesChecked";
	private final static String EXTRA_VOLUMEID = "extraVolumeId";

	public MapsBookFragment() {}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("BOOKTAB", "");
		mContext = getActivity();
		mMapManager = new MapManager(mContext);
		if(savedInstanceState != null) {

			if(savedInstanceState.containsKey(EXTRA_MAPPA_CHECKED)) {
				String[] notesChecked = (savedInstanceState.getStringArray(EXTRA_MAPPA_CHECKED));
				for(int i=0; i<notesChecked.length; i++)
				{
					mCheckedMappe.add(notesChecked[i]);
				}
			}
			if(savedInstanceState.containsKey(EXTRA_VOLUMEID)) {
				this.mVolumeId = savedInstanceState.getString(EXTRA_VOLUMEID);
			}
		}

		// Initialize the resource manager
		mResourceManager = new UnitResourceManager(mContext);
	}

	/**
	 * The OK button hands the download to the host, cast to VolumeBaseActivity; the negative
	 * button only closes the dialog.
	 */
	private void askDownloadResources(final unit unit, final resourceBase res) {
		DialogUtil.dialogBuilder(getActivity(),"Risorsa mancante","Non ha ancora scaricato questa risorsa. Vuoi scaricarla?",new DialogUtil.dialogCallback(){
			@Override
			public void onOkPressed() {
				((VolumeBaseActivity)mCallback).doDownloadResource(unit,res,null);
			}

			@Override
			public void onNegativePressed() {
			}
		},false,true);
	}

	/**
	 * Adds one titled section for a unit: the unit title and a grid of its publisher maps,
	 * appended at the end of layout.
	 */
	private void setUnitMaps(LinearLayout layout, final unit unit,
			ArrayList<map> maps) {
		// Inflated with the parent only for layout params and attachToRoot false, so the explicit
		// addView below attaches it exactly once.
		LinearLayout ll_album = (LinearLayout) mInflater.inflate(
				R.layout.maps_unit, layout,
				false);

		TextView tv_maps_unit = (TextView) ll_album
				.findViewById(R.id.tv_maps_unit);
		tv_maps_unit.setText(unit.getTitle());

		// Add this unit grid
		ExpandableHeightGridView gridview_maps_unit = (ExpandableHeightGridView) ll_album
				.findViewById(R.id.gridview_maps_unit);
		gridview_maps_unit.setExpanded(true);
		MapsResourceAdapter adapter = new MapsResourceAdapter(mContext, mCallback, unit.getId(), unit.getBtbid(), maps);
		gridview_maps_unit.setAdapter(adapter);
		gridview_maps_unit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {

				MapsResourceAdapter.ViewHolderRecycle holder = (MapsResourceAdapter.ViewHolderRecycle) v.getTag();
				map map = holder.getMap();

				// Check if the resources are downloaded
				ArrayList<String> zipResources = map.getZipResources();
				// A map with no zip resource list skips the check and opens at once.
				if (zipResources != null)
					for (String resId : zipResources) {
						// Null or empty resource ids are skipped rather than checked.
						if (resId == null || "".equals(resId))
							continue;

						int state = mResourceManager.getResourceStateNew(
								mVolumeId, unit.getId(), unit.getBtbid(), resId);

						// A state below 100 counts as not yet downloaded, e.g. 40 shows the
						// download prompt and returns without opening; only when every listed
						// resource is at 100 or more does the map open.
						if (state < 100) {
							askDownloadResources(unit, map);
							return;
						}
					}

				// Resources are good, open the map
				map.openResource(mContext, mCallback, mVolumeId, unit.getId(), unit.getBtbid(), mRootView.findViewById(R.id.ll_toc_audio_player), getFragmentManager());
			}
		});
		layout.addView(ll_album);
	}

	/**
	 * With a unit, shows only the maps of the spine unit whose id matches unit.getUnitId() and a
	 * button that switches to the whole book; with null, shows every unit that has maps. mSpine
	 * must already be parsed.
	 */
	private void setupMappeEditore(Unit unit) {
		
		TextView tvTipo = (TextView) mRootView.findViewById(R.id.tv_mappe_editore_tipo);
		Button btnTutte = (Button) mRootView.findViewById(R.id.btn_tutte_le_mappe);
		LinearLayout ll_units_maps = (LinearLayout) mRootView.findViewById(R.id.ll_units_maps);
		
		// Cleared first so switching between the unit view and the book view does not stack
		// duplicate sections.
		ll_units_maps.removeAllViews();
		
		if(unit != null) {
			// In unit mode the publisher block is shown even when the matching unit has no maps.
			mRootView.findViewById(R.id.ll_mappe_editore).setVisibility(View.VISIBLE);
			tvTipo.setText("Le mappe del capitolo");
			btnTutte.setVisibility(View.VISIBLE);
			btnTutte.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setupMappeEditore(null);
				}
			});
			
			for (int i = 0; i < mSpine.getUnits().size(); i++) {
		
				unit u = mSpine.getUnits().get(i);
				if(!u.getId().equals(unit.getUnitId()))
					continue;
				
				ArrayList<map> maps = new ArrayList<map>();

				if (u.getResourceIndexes() != null) {
					// Collects, in order, every resource across all resource indexes that is a
					// map; other resource types are ignored.
					for (int indexIndex = 0; indexIndex < u.getResourceIndexes().size(); indexIndex++) {
						resourceIndex resIndex = u.getResourceIndexes().get(indexIndex);
						if(resIndex.getResources() != null) {
							for(int resIndex2 = 0; resIndex2 < resIndex.getResources().size(); resIndex2++) {
								resourceBase res = resIndex.getResources().get(resIndex2);
								if(res instanceof map)
									maps.add((map) res);
							}
						}
					}
					
					if (maps.size() > 0) {
						setUnitMaps(ll_units_maps,u,maps);
					}
				}
				
				// Only the first unit with a matching id is used.
				break;
			}
			
			return;
		}
		
		tvTipo.setText("Le mappe del libro");
		// INVISIBLE rather than GONE, so the button keeps its space in the layout.
		btnTutte.setVisibility(View.INVISIBLE);
		
		boolean visible = false;
		
		for (int i = 0; i < mSpine.getUnits().size(); i++) {
		
			unit u = mSpine.getUnits().get(i);
			ArrayList<map> maps = new ArrayList<map>();

			if (u.getResourceIndexes() != null) {
				for (int indexIndex = 0; indexIndex < u.getResourceIndexes().size(); indexIndex++) {
					resourceIndex resIndex = u.getResourceIndexes().get(indexIndex);
					if(resIndex.getResources() != null) {
						for(int resIndex2 = 0; resIndex2 < resIndex.getResources().size(); resIndex2++) {
							resourceBase res = resIndex.getResources().get(resIndex2);
							if(res instanceof map)
								maps.add((map) res);
						}
					}
				}
				
				if (maps.size() > 0) {
					setUnitMaps(ll_units_maps,u,maps);
					visible = true;
				}
			}
			
		}
		
		// In book mode the block is shown only if at least one unit had maps.
		if(visible)
			mRootView.findViewById(R.id.ll_mappe_editore).setVisibility(View.VISIBLE);
		
	}
	
	
	private void loadMappe() {

		// Falls back to the host's volume id when none was set or restored.
		if(mVolumeId==null)
			mVolumeId = mCallback.getVolumeId();

		VolumeBase v = mCallback.getVolume();
		if(v != null) {
			((TextView)mRootView.findViewById(R.id.navigationTextTitle)).setText(v.getTitle());
			
			// Set Cover+style
			v.setBlurredCover((ImageView)mRootView.findViewById(R.id.iv_toc_cover), mPostHandler);
			
			if(mNodesFromTextSelection == null && v instanceof Volume) {
				// Publisher maps are built only for a Volume whose table of contents exists and
				// whose toc version VersionUtil accepts as "2.0" or later; in any other case
				// mSpine stays unset.
				if(((Volume)v).getToc() != null && ((Volume)v).getTocVersion() != null && VersionUtil.isEqualOrNext(((Volume)v).getTocVersion(), "2.0")) {
					VolumeManager volumeManager = new VolumeManager(getActivity());
					File toc = volumeManager.getFile(mVolumeId, ((Volume)v).getToc());
					SpineParser parser = new SpineParserBT(toc, (Volume)v);
					if(parser.init()) {
						mSpine = parser.getSpine();
						
						// Inside a unit screen the section starts with that unit's maps; anywhere
						// else it starts with the whole book.
						if(mActivity instanceof UnitNewActivity)
							setupMappeEditore(((UnitNewActivity)mActivity).getUnit());
						else
							setupMappeEditore(null);
					}
				}
			}
			
		}
		
		maps = mMapManager.getMaps(mVolumeId);
		initializeView();


		// The grid view displaying the maps
		mGridView = (ExpandableHeightGridView) mRootView.findViewById(R.id.gridview_maps);
		mGridView.setExpanded(true);

		// A new adapter is built on each call, and onStart calls this method every time, so the
		// list is re-read from MapManager on each start.
		mMapsAdapter= new MapsAdapter(mContext,this,maps);

		mGridView.setAdapter(mMapsAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				Log.d("position: "+position);

				MapModel mapItem = maps.get(position);

				Log.d("nome mappe: "+mapItem.getName());

				// Open the maps activity with the saved map data
				openMapsActivity(mContext,mapItem.getMap_uuid(),mVolumeId,mapItem.getUnit_id(),mapItem.getPage_btbid(),mapItem.getPage_id(),mapItem.getParent_btbid());




			}
		});
	}

	private void initializeView(){

		// Empty list: shows the empty message, hides the separator and returns early, leaving the
		// choose-map hint as it was.
		if(maps.size()==0){
			Log.d("Non ci sono mappe");
			mRootView.findViewById(R.id.tv_no_maps_saved).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.separator_line).setVisibility(View.INVISIBLE);
			return;
		}
		else{


			mRootView.findViewById(R.id.tv_no_maps_saved).setVisibility(View.GONE);
			mRootView.findViewById(R.id.separator_line).setVisibility(View.VISIBLE);
		}
		
		if(mNodesFromTextSelection != null)
				mRootView.findViewById(R.id.tv_choose_map).setVisibility(View.VISIBLE);
		else
				mRootView.findViewById(R.id.tv_choose_map).setVisibility(View.GONE);
	}



	@Override
	public void doDeleteMappa(MapModel map,int position) {
		
		// Called first because it also sets mCurrentState, which the queue call below reads.
		StateQueueManager queueManager = getQueueManager();
		
		FileUtil.deleteDirectory(map.getPath(getActivity())); // get the saving path and delete the files
		mMapManager.delete(map.getMap_uuid()); 
		if(queueManager != null) {
			// Queued only when a state is active; with no state the map is removed locally only.
			queueManager.queue(mCurrentState,map.getMap_uuid(), "delete", "map", "", "", "");
		}
				 
		mMapsAdapter.removeItem(position);
		
		
	}
	
	
	
	/**
	 * With the empty default virtual class id the application's current state is used. Returns a
	 * new queue manager when a state exists, otherwise null.
	 */
	private StateQueueManager getQueueManager() {
		
		AppManager appManager = new AppManager((BooktabApplication)getActivity().getApplication());
		new VolumeManager(mContext);
		
		
		if(mVirtualClassId.equals("")) {
			mCurrentState = appManager.getCurrentState();
		} else {
			mCurrentState = mVirtualClassId;
		}
		
		if(mCurrentState != null) {
			Log.d("BOOKTAB", "Stato attivo: "+mCurrentState);
			return new StateQueueManager(mContext);
		}
		
		return null;
	}

	public void setVolumeId(String volumeId) {
		this.mVolumeId = volumeId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {
		// Kept for setUnitMaps, which inflates the unit sections later.
		this.mInflater = inflater;
		if(savedInstanceState != null) {
			this.mVolumeId = savedInstanceState.getString(EXTRA_VOLUMEID);
		}


		mRootView = inflater.inflate(R.layout.fragment_mappe_left, container, false);


		return mRootView;
	}


	private void openMapsActivity(Context context,String map_uuid,String volume_id,String chapter_id,String page_btbid,String page_id,String parent_btbid){


		// The panel is closed before the new activity starts.
		onCloseMapsFragment();
		mContext.startActivity(MapsActivity.getActionHandlerForMap(context, map_uuid, volume_id, chapter_id, page_btbid, page_id,parent_btbid,mNodesFromTextSelection));
		// The nodes go to only one map; clearing them restores the normal panel on the next start.
		if(mNodesFromTextSelection != null) {
			mNodesFromTextSelection = null;
		}

	}


	
	
	private void onCloseMapsFragment() {
		mCallback.onCloseFragmentLeft(false);
		mCallback.doCloseFlipbarLeft(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Restored in onCreate under the same keys.
		outState.putString(EXTRA_VOLUMEID,this.mVolumeId);		
		String[] checked = new String[mCheckedMappe.size()];
		for(int i=0; i<mCheckedMappe.size(); i++)
			checked[i] = mCheckedMappe.get(i);
		outState.putStringArray(EXTRA_MAPPA_CHECKED, checked);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// mCallback is used for the volume, its id, the close calls and, cast to
			// VolumeBaseActivity, downloads.
			mCallback = (MenuFragmentInterface) activity;
		}
		catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MenuFragmentInterface");
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(mNodesFromTextSelection != null)
			mRootView.findViewById(R.id.tv_choose_map).setVisibility(View.VISIBLE);
		
		// Below API 19 the create button is hidden; from 19 up it opens a new map.
		if (Build.VERSION.SDK_INT < 19) {
			mRootView.findViewById(R.id.but_crea_mappa).setVisibility(View.GONE);
		} else {
			mRootView.findViewById(R.id.but_crea_mappa).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onCloseMapsFragment();
					if(mNodesFromTextSelection != null) {
						// Pending selection nodes go to the new map and are then cleared, as when
						// opening a saved map.
						mContext.startActivity(MapsActivity.getActionHandlerForNewMap(mContext,mCallback.getVolumeId(),null,null,null,mNodesFromTextSelection));
						mNodesFromTextSelection = null;
					} else {
						mContext.startActivity(MapsActivity.getActionHandlerForNewMap(mContext,mCallback.getVolumeId(),null,null,null,null));
					}
				}

			});
		}

		loadMappe();
	}
	
	@Override
	public void reload() {
		Log.d("MAPPE RELOAD FRAGMENT");
		maps = mMapManager.getMaps(mVolumeId);
		initializeView();
		mMapsAdapter.setMaps(maps);
	}

}
