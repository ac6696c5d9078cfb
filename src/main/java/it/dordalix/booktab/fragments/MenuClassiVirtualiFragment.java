/*
 * Lists the local volumes that have virtual classrooms, one tappable row per volume, and opens a
 * ClassiVirtualiFragment for the tapped one. onAttach binds the host activity as
 * MenuFragmentInterface. onCreate builds the classroom manager and a shared placeholder cover.
 * onCreateView inflates the root and keeps the inflater. onStart clears the row container and
 * rebuilds it, so it depends on mRootView and mInflater set in onCreateView, which Android calls
 * earlier.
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

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.drawable.FastBitmapDrawable;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.manager.VirtualClassroomManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.util.ArrayList;

public class MenuClassiVirtualiFragment extends Fragment {

	public static final String FRAGMENT_TAG_NAME = "f_menu_virtuali";
	
	private View mRootView;
	private MenuFragmentInterface mCallback;
	private LayoutInflater mInflater;
	private Context mContext;
	
	private VirtualClassroomManager mVirtualClassManager;

	/**
	 * Decoded once in onCreate; the single mDefaultCover drawable is reused by every row whose
	 * cover file is missing or cannot be decoded.
	 */
	private Bitmap mDefaultCoverBitmap;
	private FastBitmapDrawable mDefaultCover;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity();
		// The cast requires the host's Application to be a BooktabApplication, otherwise onCreate
		// throws ClassCastException.
		mVirtualClassManager = new VirtualClassroomManager((BooktabApplication) getActivity().getApplication());
		
		mDefaultCoverBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.placeholder_cover);
		mDefaultCover = new FastBitmapDrawable(mDefaultCoverBitmap);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		LinearLayout isbnList = (LinearLayout) mRootView.findViewById(R.id.segnalibri_isbn_list);
		// onStart runs each time the fragment becomes visible again, so old rows are removed
		// first; without this each return would append another copy of the list.
		isbnList.removeAllViews();
		
		loadClassiVirtualiList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		mRootView = inflater.inflate(R.layout.fragment_menu_classivirtuali, container, false);
		return mRootView;
	}

	private void loadClassiVirtualiList() {
		LinearLayout isbnList = (LinearLayout) mRootView.findViewById(R.id.segnalibri_isbn_list);
		ArrayList<String> isbns = mVirtualClassManager.getIsbnWithClassroom();
		Log.d("BOOKTAB", "Ho " + isbns.size() + " volumi con classivirtuali");
		
		// With no ISBNs the header is hidden and the empty message shown, otherwise the reverse,
		// so both views are set on every load.
		if (isbns.size() == 0) {
			mRootView.findViewById(R.id.ll_classivirtuali_table_head).setVisibility(View.GONE);
			mRootView.findViewById(R.id.tv_no_virtualclasses).setVisibility(View.VISIBLE);
		}
		else {
			mRootView.findViewById(R.id.tv_no_virtualclasses).setVisibility(View.GONE);
			mRootView .findViewById(R.id.ll_classivirtuali_table_head).setVisibility(View.VISIBLE);
			VolumeManager mVolumeManager = new VolumeManager(mContext);
			
			Display display = getActivity().getWindowManager().getDefaultDisplay();
	        DisplayMetrics dm = new DisplayMetrics();
	        display.getMetrics(dm);
	        // Screen density, such as 1.5 on a 240 dpi screen, passed to getCover to choose the
	        // cover file for this display.
	        float factor = dm.density;
	        
	        for (final String isbn : isbns) {
		 		// Inflated with a null parent, so the row root's layout parameters are not
		 		// resolved against the list until addView attaches it.
		 		View memberLayout = mInflater.inflate(R.layout.volume_row, null);
		 		VolumeBase volume = mVolumeManager.getVolume(isbn);
		 		
		 		// An ISBN for which VolumeManager returns no volume gets no row, and the view
		 		// inflated for it is dropped.
		 		if (volume == null) continue;
		 		
		 		ImageView cover = (ImageView) memberLayout.findViewById(R.id.iv_volume_cover);
				// DO NOT USE PATH.SEPARATOR
				String coverPath = volume.getBasePath() + File.separator + volume.getCover(factor);
		        FastBitmapDrawable coverImage;
		        // Two cases fall back to the placeholder: the file does not exist, or ImageUtil
		        // returns null when reading it.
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
				
				// isbn is final so each listener captures its own iteration's value and opens its
				// own volume.
				memberLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openClassiVirtualiFragment(isbn);
					}
				});
				
				isbnList.addView(memberLayout);
	        }
		}
	}
	
	
	/**
	 * The ISBN is passed as the volume id, and the new fragment goes to the host under the tag
	 * f_classivirtuali.
	 */
	private void openClassiVirtualiFragment(String vId) {
		ClassiVirtualiFragment classiVirtuali = new ClassiVirtualiFragment();
		classiVirtuali.setVolumeId(vId);
		mCallback.onOpenFragment(classiVirtuali, "f_classivirtuali");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// Fails fast when the host does not implement MenuFragmentInterface, rethrowing with
			// the activity in the message.
			mCallback = (MenuFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement MenuFragmentInterface");
		}
	}
	
}
