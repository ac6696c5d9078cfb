/*
 * Shows the user-saved maps of one volume in a grid, with a close button and a message when the
 * list is empty. onCreate restores the volume id, onCreateView inflates the layout, and onStart
 * calls loadMappe, which reads maps from MapManager and wires the clicks. Tapping a map closes the
 * panel and starts MapsActivity without selection nodes. Deletion removes the map's files and its
 * MapManager record, queues a "delete" event when a state is active, and then drops the item from
 * the adapter.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.MapsActivity;
import it.dordalix.booktab.adapter.MapsAdapter;
import it.dordalix.booktab.interfaces.ManageMapsInterface;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadableFragment;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.maps.MapManager;
import it.dordalix.booktab.maps.MapModel;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.ExpandableHeightGridView;

import java.util.ArrayList;

public class MapsFragment extends Fragment implements ReloadableFragment, ManageMapsInterface {

	public static final String FRAGMENT_TAG_NAME = "f_maps";
	private MenuFragmentInterface mCallback;
	private MapManager mMapManager;
	private ExpandableHeightGridView mGridView;
	private MapsAdapter mMapsAdapter;
	private String mVolumeId;
	private Context mContext;
	private View mRootView;
	private ArrayList<String> mCheckedMappe = new ArrayList<String>();
	private ArrayList<MapModel> maps = null;
	private String mCurrentState;
	private String mVirtualClassId = "";
	private String mVirtualClassCurrentId;
	
	/**
	 * When false, closing also calls doCloseFlipbar(-1); the default true closes only the
	 * fragment.
	 */
	private boolean mIsChild = true;
	
	private final static String EXTRA_MAPPA_CHECKED = "extraNotesChecked";
	private final static String EXTRA_VOLUMEID = "extraVolumeId";

	public MapsFragment() {}
	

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
	}

	private void loadMappe() {

		// If no volume id was set or restored, the host's id is used.
		if(mVolumeId==null)
			mVolumeId = mCallback.getVolumeId();

		
		// Read again on every onStart, and the adapter is rebuilt below, so returning to the
		// fragment shows current data.
		maps = mMapManager.getMaps(mVolumeId);
		initializeView();

		// Add onClickListener on buttons
		((Button)mRootView.findViewById(R.id.btn_close_mapsfragment)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCloseMapsFragment();
				}

		});

		// The grid view displaying the maps
		mGridView = (ExpandableHeightGridView) mRootView.findViewById(R.id.gridview_maps);
		mGridView.setExpanded(true);

		mMapsAdapter= new MapsAdapter(mContext,this,maps);

		mGridView.setAdapter(mMapsAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				Log.d("position: "+position);

				// Looks up the map by position in the maps field, which reload replaces.
				MapModel mapItem = maps.get(position);

				Log.d("nome mappe: "+mapItem.getName());

				// Open the maps activity with the saved map data
				openMapsActivity(mContext,mapItem.getMap_uuid(),mVolumeId,mapItem.getUnit_id(),mapItem.getPage_btbid(),mapItem.getPage_id(),mapItem.getParent_btbid());




			}
		});
	}

	private void initializeView(){

		// Only toggles the empty message; the grid is left as it is.
		if(maps.size()==0){
			mRootView.findViewById(R.id.tv_no_maps_saved).setVisibility(View.VISIBLE);
		}
		else{


			mRootView.findViewById(R.id.tv_no_maps_saved).setVisibility(View.GONE);
		}
	}



	@Override
	public void doDeleteMappa(MapModel map,int position) {
		
		// Must run before the queue call, since it sets mCurrentState.
		StateQueueManager queueManager = getQueueManager();
		
		FileUtil.deleteDirectory(map.getPath(getActivity())); // get the saving path and delete the files
		mMapManager.delete(map.getMap_uuid()); 
		if(queueManager != null) {
			// Skipped when no state is active, so the deletion then stays local.
			queueManager.queue(mCurrentState,map.getMap_uuid(), "delete", "map", "", "", "");
		}
				 
		mMapsAdapter.removeItem(position);
		
		
	}
	
	
	
	/**
	 * The empty default virtual class id means the application's current state is used; returns
	 * null when there is no state.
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
	

	/**
	 * Set false when the fragment is not nested, so closing it also closes the flipbar.
	 */
	public void setIsChild(boolean isChild) {
		this.mIsChild = isChild;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			this.mVolumeId = savedInstanceState.getString(EXTRA_VOLUMEID);
		}


		mRootView = inflater.inflate(R.layout.fragment_mappe, container, false);

		return mRootView;
	}


	private void openMapsActivity(Context context,String map_uuid,String volume_id,String chapter_id,String page_btbid,String page_id,String parent_btbid){


		onCloseMapsFragment();
		// Unlike the book panel, no text-selection nodes are passed.
		mContext.startActivity(MapsActivity.getActionHandlerForMap(context, map_uuid, volume_id, chapter_id, page_btbid, page_id,parent_btbid,null));
		
	}
	
	private void onCloseMapsFragment() {
		mCallback.onCloseFragment(false);

		if(!mIsChild)
			mCallback.doCloseFlipbar(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate under the same keys.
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
			// The host must implement MenuFragmentInterface; otherwise attaching fails with a
			// ClassCastException naming the activity.
			mCallback = (MenuFragmentInterface) activity;
		}
		catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MenuFragmentInterface");
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();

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
