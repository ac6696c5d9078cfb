/*
 * Lists the local volumes that have saved maps, one tappable row per volume, and opens a
 * MapsFragment for the tapped one. onAttach binds the host as MenuFragmentInterface. onCreate
 * builds the map and volume managers and a shared placeholder cover. onCreateView inflates the
 * root and keeps the inflater, and onStart clears the rows and calls loadMapsList, which therefore
 * needs onCreateView to have run first.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.drawable.FastBitmapDrawable;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.maps.MapManager;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.util.ArrayList;

public class MenuMapsFragment extends Fragment {

	public static final String FRAGMENT_TAG_NAME = "f_menu_maps";
	private View mRootView;
	private MenuFragmentInterface mCallback;
	private LayoutInflater mInflater;
	private Context mContext;
	private VolumeManager mVolumeManager;
	private String mVolumeId;
	private MapManager mMapManager;
	

	/**
	 * Decoded once in onCreate; the one mDefaultCover drawable is shared by every row that lacks a
	 * readable cover.
	 */
	private Bitmap mDefaultCoverBitmap;
	private FastBitmapDrawable mDefaultCover;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity();

		mMapManager = new MapManager(mContext);
		mDefaultCoverBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.placeholder_cover);
		mDefaultCover = new FastBitmapDrawable(mDefaultCoverBitmap);
		mVolumeManager = new VolumeManager(mContext);
	}

	@Override
	public void onStart() {
		super.onStart();

		LinearLayout mapsList = (LinearLayout) mRootView.findViewById(R.id.maps_isbn_list);
		// Cleared on every start so returning to the fragment does not append a second copy of the
		// rows.
		mapsList.removeAllViews();

		Log.d("BOOKTAB", "MenuMapsFragment onStart");

		loadMapsList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		// Inflate the layout container view
		mRootView = inflater.inflate(R.layout.fragment_menu_maps, container,
				false);
		return mRootView;
	}

	public void loadMapsList() {
		// Caches the host's current volume id on every load.
		mVolumeId = mCallback.getVolumeId();

		LinearLayout mapsList = (LinearLayout) mRootView
				.findViewById(R.id.maps_isbn_list);
		ArrayList<String> isbns = mMapManager.getVolumes();
		Log.d("BOOKTAB", "Ho " + isbns.size() + " volumi con mappe");

		// With no volumes the message is shown and the header hidden; the other branch leaves both
		// views as they are.
		if (isbns.size() == 0) {
			TextView message = (TextView) mRootView
					.findViewById(R.id.tv_no_maps_saved);
			message.setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.table_header_maps).setVisibility(View.GONE);
		} else {
			// loadMapsList is public, so it clears the rows itself as well; calling it again does
			// not duplicate them.
			mapsList.removeAllViews();
			// A local VolumeManager, separate from the field built in onCreate, resolves each
			// ISBN.
			VolumeManager mVolumeManager = new VolumeManager(mContext);

			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			// Screen density, e.g. 2.0 on a 320 dpi screen, lets getCover pick the cover file for
			// this display.
			float factor = dm.density;

			for (final String isbn : isbns) {
				View memberLayout = mInflater.inflate(
						R.layout.volume_row, null);
				VolumeBase volume = mVolumeManager.getVolume(isbn);

				// An ISBN that no longer resolves to a volume is logged and skipped, and its
				// inflated row is dropped.
				if (volume == null) {
					Log.d("BOOKTAB", "La mappa è legata ad un isbn che non c'è più, isbn: " + isbn);
					continue;
				}

				ImageView cover = (ImageView) memberLayout
						.findViewById(R.id.iv_volume_cover);
				// DO NOT USE PATH.SEPARATOR
				String coverPath = volume.getBasePath() + File.separator
						+ volume.getCover(factor);
				FastBitmapDrawable coverImage;
				// A missing file, or a null result from ImageUtil, both fall back to the
				// placeholder.
				boolean exists = (new File(coverPath)).exists();
				if (exists) {
					Bitmap coverBitmap = ImageUtil.getBitmapFromFile(coverPath);

					if (coverBitmap == null) {
						// Bitmap not available load default
						coverImage = mDefaultCover;
					} else {
						coverImage = new FastBitmapDrawable(coverBitmap);
					}
				} else {
					// Load placeholder
					coverImage = mDefaultCover;
				}

				cover.setImageDrawable(coverImage);

				String title = volume.getTitle();
				TextView titleTextView = (TextView) memberLayout
						.findViewById(R.id.tv_volume_title);
				titleTextView.setText(title);
				Log.d("BOOKTAB", "aggiungo volume " + volume.getTitle());

				// isbn is final so each row's listener captures its own volume.
				memberLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openMapsFragment(isbn);
					}
				});

				mapsList.addView(memberLayout);
			}
		}
	}


	private void openMapsFragment(String vId) {
		MapsFragment mapFragment = new MapsFragment();
		mapFragment.setVolumeId(vId);
		// Marked with setIsChild(true) before being handed to the host under the tag f_maps.
		mapFragment.setIsChild(true);
		mCallback.onOpenFragment(mapFragment, "f_maps");
	}


	@Override
	public void onResume() {
		super.onResume();

		Log.d("BOOKTAB", "MenuMapsFragment onResume");

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Fails fast when the host does not implement MenuFragmentInterface.
			mCallback = (MenuFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MenuFragmentInterface");
		}
	}
}
