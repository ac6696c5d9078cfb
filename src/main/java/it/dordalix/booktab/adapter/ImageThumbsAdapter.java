/*
 * Supplies a grid with one thumbnail cell per regular, non-hidden file in a folder. The
 * constructor and every deletion rebuild a position-to-filename map from a fresh directory
 * listing. getView decodes the file at a position through ImageUtil and shows it in a padded,
 * centered cell, reusing the image child of a recycled cell when one is passed in.
 */
package it.dordalix.booktab.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;

import java.io.File;

/**
 * Adapter di immagini per i file di una cartella.
 */
public class ImageThumbsAdapter extends BaseAdapter  {

	private static final String TAG = "Booktab.UTA";
	
	public static final int GRID_ITEM_ID = 55500;
	
	/**
	 * Cell size in pixels; getView adds 10 to each dimension for the cell layout and pads each
	 * side by 10.
	 */
	private static final int MAX_THUMB_WIDTH			= 200;
	private static final int MAX_THUMB_HEIGHT			= 200;
	
	private Context mContext;
	/**
	 * Keys run from 0 to count-1 without gaps, because loadImageArray numbers only the accepted
	 * files, so the grid position is used directly as the key.
	 */
	private SparseArray<String> mImages = new SparseArray<String>();
	private File mImageDirectory;
	
	public ImageThumbsAdapter(Context context, File imageDirectory) {
		mContext 		= context;
		mImageDirectory = imageDirectory;
		
		loadImageArray();
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public Object getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result = null ;
		ImageView content = null;
		
		if( convertView == null ) {
			
			result = new RelativeLayout( mContext );
			
			( ( RelativeLayout ) result ).setLayoutParams(new AbsListView.LayoutParams(MAX_THUMB_WIDTH + 10, MAX_THUMB_HEIGHT + 10));
			result.setPadding(10, 10, 10, 10);
			
			( ( RelativeLayout )result ).setGravity(Gravity.CENTER);
			
			content = new ImageView( mContext );
			
			// For example, a cell first created for position 3 gets id 55503.
			content.setId(GRID_ITEM_ID + position);		
			content.setLayoutParams(new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
			content.setScaleType(ScaleType.CENTER);
			
			((RelativeLayout) result).addView( content );
			
		} else {
			
			result 	=  ( RelativeLayout )convertView;
			// Recycled cells were built by the branch above, so their first child is the
			// ImageView.
			content = ( ImageView ) ( ( RelativeLayout ) result ).getChildAt( 0 );
		}		

		if( content != null ) {
		
			// The whole file is decoded on every bind; when decoding returns null the failure is
			// only logged.
			Bitmap bm = ImageUtil.getBitmapFromFile( mImageDirectory.getAbsolutePath()+"/"+mImages.get( position ) );
			if(bm != null)
			    content.setImageBitmap( bm );
			else
			    Log.e(TAG, "Impossibile caricare bitmap per " + mImages.get(position));
			
		} else result = null;			
		
		return result;
	}	
	
	public boolean deleteItem(int index) {
		
		String filename = mImages.get(index);
		
		File fileToRemove = new File(mImageDirectory, filename);
		fileToRemove.delete();
	
		mImages.remove(index);
		// Re-listing the folder numbers the remaining files from 0 again, closing the gap left at
		// index.
		loadImageArray();
		
		this.notifyDataSetChanged();
		
		return true;
	}
	
	private void loadImageArray() {
		
		// rebuild from scratch so no stale entries remain after a deletion
		mImages.clear();
		// When the path is not a directory, the map stays empty and getCount returns 0.
		if (mImageDirectory.isDirectory()) {
			File[] allFiles = mImageDirectory.listFiles();
			int fileCounter = 0;
			for (int i=0 ; i<allFiles.length; i++) {
				// Subdirectories and names beginning with a dot are skipped.
				if (allFiles[i].isFile() && !allFiles[i].getName().startsWith(".")) {
					Log.d(TAG, "Aggiungo " + allFiles[i].getAbsolutePath());
					mImages.put(fileCounter, allFiles[i].getName());
					fileCounter++;
				}
			}
		}
	}	
}
