/*
 * Supplies page thumbnails for one chapter to a grid, either for every page or, in search mode,
 * only for the page indexes in the found-pages list. getView maps the grid position to a page
 * index, labels the cell with that page's folio number and loads the thumbnail file from the
 * volume's storage, hiding the image when the file is missing. setPagesFound swaps in a new result
 * list and redraws the grid.
 */
package it.dordalix.booktab.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.element.BookMark;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.element.kitaboo.Page;
import it.dordalix.booktab.manager.BookmarkManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KitabooMiniatureAdapter extends BaseAdapter {

	/**
	 * Cell width in dp, converted to pixels with the screen density in the constructor.
	 */
	private int K_GRID_CELL_WIDTH = 200; // dp
	private Context mContext;
	private Chapter mUnit;
	private LayoutInflater mLayoutInflater;
	private String mVolumeIsbn;
    private ArrayList<Integer> mBookmarks = new ArrayList<>();
    private VolumeManager mBookManager;
	private int mWidth = 0, mHeight = 0;
    private ArrayList<Page> mPages;
	/**
	 * Indexes into the chapter's page list; null means every page is shown.
	 */
	private ArrayList<Integer> mPagesFound=new ArrayList<>();
	private boolean mSearching= false;

    public KitabooMiniatureAdapter(Context context, String bookType, VolumeBase currentVolume, Chapter currentUnit, ArrayList<Integer> pagesFound) {
		super();
		mContext = context;
		mPagesFound = pagesFound;
		if (mPagesFound != null) { mSearching=true; }
		mUnit = currentUnit;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBookManager = new VolumeManager(context);
		mVolumeIsbn = currentVolume.getIsbn();
        BookmarkManager bookmarkManager = new BookmarkManager(context);
        // Page ids of the chapter's bookmarks, gathered once at construction.
        List<BookMark> bookmarkList = bookmarkManager.getBookMarks(bookType, mVolumeIsbn, mUnit.getId(), null);
        for (BookMark bookmark : bookmarkList) {
            mBookmarks.add(Integer.valueOf(bookmark.page_id));
        }
        mPages=mUnit.getKitabooPages();
        // For example, density 2.0 gives a width of 400 px, and dividing by one third gives a
        // height of 1200 px.
        mWidth = (int)(K_GRID_CELL_WIDTH * mContext.getResources().getDisplayMetrics().density);
        mHeight = (int) (mWidth/0.33333333f);
    }

	public void setPagesFound(ArrayList<Integer> pagesFound) {
		mPagesFound = pagesFound;
		notifyDataSetChanged();
	}

	public ArrayList<Integer> getPagesFound() {
		return mPagesFound;
	}

	@Override
	public int getCount() {
		Log.d("","mSearching "+mSearching);

		// In search mode the count is the number of hits, so three found pages give three cells,
		// however long the chapter is.
		return mPagesFound != null ? mPagesFound.size() : mUnit.getPages().size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the page by the same mapped page index that getView uses in search mode.
		return mPages.get(mPagesFound != null ? mPagesFound.get(position) : position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RelativeLayout mRelativeLayout = (convertView != null) ? (RelativeLayout) convertView : null;
        if (mRelativeLayout == null) {
            mRelativeLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.miniatura, parent, false);
            ViewHolderRecycle holder = new ViewHolderRecycle();
            holder.imageView = (ImageView) mRelativeLayout.findViewById(R.id.thumb);
            holder.pageName = (TextView) mRelativeLayout.findViewById(R.id.pagenum);
            mRelativeLayout.setTag(holder);
        }

        int pos=position;
        ViewHolderRecycle holder = (ViewHolderRecycle) mRelativeLayout.getTag();
		// Maps the position to a page index: with found pages [4, 9], position 1 shows page index
		// 9.
		if (mPagesFound != null) {
			pos = mPagesFound.get(position);
		}

        holder.pageName.setText(getPageTitle(pos));

        Page page= mUnit.getKitabooPages().get(pos);

		// Thumbnail path within the volume: the chapter's btbid folder, then OPS, then the page's
		// thumbnail source.
		String imageName=mUnit.getBtbid()+"/OPS/"+page.getThumbsrc();

		File fMiniature = mBookManager.getFile(mVolumeIsbn, imageName);

		String pathMiniature=fMiniature.getAbsolutePath();
		// The file is decoded on every bind; a missing file makes the image invisible, so a
		// recycled cell does not show its old bitmap.
		if ( (fMiniature.exists()) ){
			Bitmap bitmap = ImageUtil.getBitmapFromFile(pathMiniature);
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setImageBitmap(bitmap);
		} else {
			holder.imageView.setVisibility(View.INVISIBLE);
		}

        mRelativeLayout.setTag(holder);
        return mRelativeLayout;
    }

    /**
     * Uses the page's folio number; when it is missing the label is the chapter's first page plus
     * the index, so first page 11 and index 3 give 14.
     */
    private String getPageTitle(int pagenum) {
		String pageFolioNumber="";

        Page page= mPages.get(pagenum);

        if (page == null) {
            Log.e("BOOKTAB", "getPageTitle per " + pagenum + " è nullo?!?");
            pageFolioNumber = ""+(mUnit.getFirstPage() + pagenum);
        }
        else {
            pageFolioNumber = page.getFolioNumber();
            if(pageFolioNumber==null)
                pageFolioNumber=""+ (mUnit.getFirstPage() + pagenum);
        }
        return pageFolioNumber;
    }

    private static class ViewHolderRecycle {
        private ImageView imageView;
        private TextView pageName;
        private ImageView imageBookmarkView;
    }
}
