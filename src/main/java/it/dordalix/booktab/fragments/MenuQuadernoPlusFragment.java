/*
 * Lists the local volumes returned by QuadernoPlusManager, one tappable row per volume, and opens
 * a QuadernoPlusFragment for the tapped one. onAttach binds the host as MenuFragmentInterface.
 * onCreate builds the manager and a shared placeholder cover. onCreateView inflates the root and
 * keeps the inflater, and onStart clears the rows and calls loadQplusList, which relies on both
 * and so must follow onCreateView.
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
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.zanichelli.manager.QuadernoPlusManager;

import java.io.File;
import java.util.ArrayList;

public class MenuQuadernoPlusFragment extends Fragment {

	public static final String FRAGMENT_TAG_NAME = "f_menu_qplus";
	
	private View mRootView;
	private MenuFragmentInterface mCallback;
	private LayoutInflater mInflater;
	private Context mContext;
	
	private QuadernoPlusManager mQuadernoPlusManager;

	private Bitmap mDefaultCoverBitmap;
	/**
	 * Built once from the placeholder resource and reused by every row without a readable cover.
	 */
	private FastBitmapDrawable mDefaultCover;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ONCREATE");
		mContext = this.getActivity();
		mQuadernoPlusManager = new QuadernoPlusManager(mContext);
		mDefaultCoverBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.placeholder_cover);
		mDefaultCover = new FastBitmapDrawable(mDefaultCoverBitmap);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		LinearLayout qplusList = (LinearLayout) mRootView.findViewById(R.id.qplus_isbn_list);
		// Cleared on every start; loadQplusList clears again, so either path alone avoids
		// duplicate rows.
		qplusList.removeAllViews();
		
		Log.d("BOOKTAB", "MenuQuadernoPlusFragment ONSTART");
		
		
		loadQplusList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("ONCREATE VIEW");
		mInflater = inflater;
		mRootView = inflater.inflate(R.layout.fragment_menu_qplus, container, false);
		return mRootView;
	}

	public void loadQplusList() {
		LinearLayout qplusList = (LinearLayout) mRootView.findViewById(R.id.qplus_isbn_list);
		// loadQplusList is public, so it empties the list itself before rebuilding.
		qplusList.removeAllViews();
		ArrayList<String> isbns = mQuadernoPlusManager.getVolumes();
		Log.d("BOOKTAB", "Ho " + isbns.size() + " volumi con qplus");
		
		// With no volumes the message is shown and the header hidden; the other branch hides only
		// the message and leaves the header as it is.
		if (isbns.size() == 0) {
			mRootView.findViewById(R.id.tv_no_quaderniplus).setVisibility(View.VISIBLE);
			mRootView .findViewById(R.id.ll_quaderniplus_table_head).setVisibility(View.GONE);
		}
		else {
			mRootView.findViewById(R.id.tv_no_quaderniplus).setVisibility(View.GONE);
			
			VolumeManager mVolumeManager = new VolumeManager(mContext);
			Display display = getActivity().getWindowManager().getDefaultDisplay();
	        DisplayMetrics dm = new DisplayMetrics();
	        display.getMetrics(dm);
	        // Screen density, e.g. 1.5 on a 240 dpi screen, is passed to getCover to choose the
	        // cover file.
	        float factor = dm.density;
	        
	        for (final String isbn : isbns) {
		 		View memberLayout = mInflater.inflate(R.layout.volume_row, null);
		 		VolumeBase volume = mVolumeManager.getVolume(isbn);
		 		
				// A volume id that no longer resolves is logged and skipped, and the row inflated
				// for it is dropped.
				if (volume == null) {
					Log.d("BOOKTAB", "Il quaderno plus è legato ad un isbn che non c'è più, isbn: " + isbn);
					continue;
				}

		 		ImageView cover = (ImageView) memberLayout.findViewById(R.id.iv_volume_cover);
				// DO NOT USE PATH.SEPARATOR
				String coverPath = volume.getBasePath() + File.separator + volume.getCover(factor);
		        FastBitmapDrawable coverImage;
		        // The placeholder is used when the file is absent or when ImageUtil returns null
		        // for it.
		        boolean exists = (new File(coverPath)).exists();
		        if (exists) {
		        	Bitmap coverBitmap = ImageUtil.getBitmapFromFile(coverPath);
		        	
		        	if (coverBitmap == null) {
		        		// Bitmap not available load default
		        		coverImage = mDefaultCover;
		        	}
		        	else {
		        		coverImage = new FastBitmapDrawable(coverBitmap);
		        	}
		        }
		        else {
		        	// Load placeholder
		        	coverImage = mDefaultCover;
		        }
		        
		        cover.setImageDrawable(coverImage);

		        String title = volume.getTitle(); 
		        TextView titleTextView = (TextView) memberLayout.findViewById(R.id.tv_volume_title);
				titleTextView.setText(title);
				Log.d("BOOKTAB", "aggiungo volume " + volume.getTitle());
				
				// isbn is final so each listener captures the value of its own iteration.
				memberLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openQplusFragment(isbn);
					}
				});

				qplusList.addView(memberLayout);
	        }
		}
	}
	
	/**
	 * The ISBN becomes the volume id, and the fragment goes to the host under the tag f_qplus.
	 */
	private void openQplusFragment(String vId) {
		QuadernoPlusFragment qplus = new QuadernoPlusFragment();
		qplus.setVolumeId(vId);
		mCallback.onOpenFragment(qplus, "f_qplus");
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.d("BOOKTAB", "MenuQuadernoPlusFragment onResume");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Fails fast when the host activity does not implement MenuFragmentInterface.
			mCallback = (MenuFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement MenuFragmentInterface");
		}
	}
}
