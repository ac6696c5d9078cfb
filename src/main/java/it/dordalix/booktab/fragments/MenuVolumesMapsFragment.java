/*
 * Lists the volumes that have maps, one row per volume with its cover and title, and opens a maps
 * fragment for the volume the user taps. onCreate builds the map manager and a placeholder cover,
 * and onCreateView only inflates the layout. onStart empties the list and rebuilds it from the
 * manager each time the fragment becomes visible. Opening a volume goes through the host activity,
 * which onAttach requires to implement MenuFragmentInterface.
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

public class MenuVolumesMapsFragment extends Fragment {

	public static final String FRAGMENT_TAG_NAME = "f_menu_volumes_maps";

	private Context mContext;
	private LayoutInflater mInflater;
	private MenuFragmentInterface mCallback;
	private View mRootView;

	/**
	 * Supplies the list of volume ids that have maps; created once in onCreate.
	 */
	private MapManager mMapsManager;

	/**
	 * Decoded once and wrapped in one drawable that every row without a usable cover shares.
	 */
	private Bitmap mDefaultCoverBitmap;
	private FastBitmapDrawable mDefaultCover;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();

		mMapsManager = new MapManager(mContext);

		mDefaultCoverBitmap = BitmapFactory.decodeResource(getActivity().getResources(),
		        R.drawable.placeholder_cover);
		mDefaultCover = new FastBitmapDrawable(mDefaultCoverBitmap);

	}

	@Override
	public void onStart() {
		super.onStart();
		LinearLayout l = (LinearLayout) mRootView.findViewById(R.id.segnalibri_isbn_list);
		// The list is rebuilt on every start; without this clear, each return to the fragment
		// would add a second copy of every row.
		l.removeAllViews();
		loadSegnalibriList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		mInflater = inflater;

		mRootView = inflater.inflate(R.layout.fragment_menu_segnalibri, container, false);

		return mRootView;
	}

	private void loadSegnalibriList() {
		LinearLayout scrollContainer = (LinearLayout) mRootView
		        .findViewById(R.id.segnalibri_isbn_list);
		ArrayList<String> volumes = mMapsManager.getVolumes();
		Log.d("BOOKTAB", "Ho " + volumes.size() + " volumi con delle mappe");
		// With no volumes, the table header is hidden and the no-maps text is shown; otherwise
		// they swap.
		if (volumes.size() == 0) {
			mRootView.findViewById(R.id.ll_maps_table_head).setVisibility(View.GONE);
			mRootView.findViewById(R.id.tv_no_maps).setVisibility(View.VISIBLE);
		} else {
			mRootView.findViewById(R.id.tv_no_maps).setVisibility(View.GONE);
			mRootView.findViewById(R.id.ll_maps_table_head).setVisibility(View.VISIBLE);

			VolumeManager vbm = new VolumeManager(mContext);

			Display display = getActivity().getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// The density is passed to getCover, and the returned name is joined to the volume's
			// base path to form the cover file path.
			float density = metrics.density;

			for (final String isbn : volumes) {
				// Inflated without a parent and attached to the container only after it is fully
				// set up.
				View row = mInflater.inflate(R.layout.volume_row, null);
				final VolumeBase v = vbm.getVolume(isbn);
				// Ids that VolumeManager cannot resolve get no row, so fewer rows than the logged
				// count can appear.
				if (v == null)
					continue;

				// imposto la copertina
				ImageView cover = (ImageView) row.findViewById(R.id.iv_volume_cover);
				String coverPath = v.getBasePath() + File.separator + v.getCover(density);
				FastBitmapDrawable coverBitmap = null;
				// The placeholder is used both when the file is missing and when decoding it
				// returns null.
				if (new File(coverPath).exists()) {
					Bitmap bitmap = ImageUtil.getBitmapFromFile(coverPath);
					if (bitmap == null)
						coverBitmap = mDefaultCover;
					else
						coverBitmap = new FastBitmapDrawable(bitmap);
				} else {
					coverBitmap = mDefaultCover;
				}
				cover.setImageDrawable(coverBitmap);

				// imposto il titolo
				TextView isbn_label = (TextView) row.findViewById(R.id.tv_volume_title);
				isbn_label.setText(v.getTitle());
				Log.d("BOOKTAB", "aggiungo volume " + v.getTitle());

				// The listener captures the final isbn; inside onClick, v is the clicked view and
				// hides the volume variable.
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openMapsFragment(isbn);

					}
				});

				scrollContainer.addView(row);
			}

		}
	}

	/**
	 * Builds a MapsFragment for one volume, marks it as a child and passes it to the host under
	 * the tag "f_maps".
	 */
	private void openMapsFragment(String volumeId) {
		MapsFragment f = new MapsFragment();
		f.setVolumeId(volumeId);
		f.setIsChild(true);
		mCallback.onOpenFragment(f, "f_maps");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (MenuFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
			        + " must implement MenuFragmentInterface");
		}
	}

}
