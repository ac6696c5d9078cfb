package it.dordalix.booktab.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.radaee.pdf.Document;

import it.dordalix.booktab.R;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Miniature delle pagine di una unit booktab (gemello di KitabooMiniatureAdapter, stessa cella
 * miniatura). Le immagini sono quelle gia' create da MiniatureActivity / SearchTextActivity nella
 * cache della unit; con una lista di pagine trovate la posizione passa per quella lista.
 */
public class MiniatureAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private Document mDocument;
	private Unit mUnit;
	private boolean mAnnotatedActive;
	private ArrayList<Integer> mPagesFound;

	/**
	 * bookType (i chiamanti passano l'id della classe virtuale) e volume non servono alle
	 * miniature booktab; pagesFound null mostra tutte le pagine del documento.
	 */
	public MiniatureAdapter(FragmentActivity activity, Document document, String bookType, VolumeBase volume, Unit unit,
			boolean annotatedActive, ArrayList<Integer> pagesFound) {
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDocument = document;
		mUnit = unit;
		mAnnotatedActive = annotatedActive;
		mPagesFound = pagesFound;
	}

	/**
	 * null goes back to every page of the document; an empty list shows no cells.
	 */
	public void setPagesFound(ArrayList<Integer> pagesFound) {
		mPagesFound = pagesFound;
		notifyDataSetChanged();
	}

	public ArrayList<Integer> getPagesFound() {
		return mPagesFound;
	}

	@Override
	public int getCount() {
		return mPagesFound != null ? mPagesFound.size() : mDocument.GetPageCount();
	}

	@Override
	public Object getItem(int position) {
		// getPages is a SparseArray keyed by page index, so a page it lacks gives null.
		return mUnit.getPages().get(getPageIndex(position));
	}

	@Override
	public long getItemId(int position) {
		// The id is the page index, not the cell position, so it stays the same when the found
		// list changes.
		return getPageIndex(position);
	}

	private int getPageIndex(int position) {
		// Entries of pagesFound are page indexes of the unit: a found list [3, 7] shows pages 3
		// and 7 in cells 0 and 1.
		return mPagesFound != null ? mPagesFound.get(position) : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.miniatura, parent, false);
			ViewHolderRecycle holder = new ViewHolderRecycle();
			holder.imageView = (ImageView) convertView.findViewById(R.id.thumb);
			holder.pageName = (TextView) convertView.findViewById(R.id.pagenum);
			convertView.setTag(holder);
		}
		ViewHolderRecycle holder = (ViewHolderRecycle) convertView.getTag();
		int pageIndex = getPageIndex(position);

		holder.pageName.setText(getPageTitle(pageIndex));

		// Una miniatura che manca nasconde l'immagine invece di lasciare quella della cella
		// riciclata.
		File thumb = mUnit.getThumbFile(pageIndex, mAnnotatedActive);
		if (thumb.exists()) {
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setImageBitmap(ImageUtil.getBitmapFromFile(thumb.getAbsolutePath()));
		} else {
			// INVISIBLE rather than GONE keeps the space of the image in the cell.
			holder.imageView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * L'id stampato della pagina, oppure prima pagina della unit + indice, come nel lettore.
	 */
	private String getPageTitle(int pageIndex) {
		SparseArray<Page> pages = mUnit.getPages();
		Page page = pages != null ? pages.get(pageIndex) : null;
		if (page != null && page.getPageId() != null)
			return page.getPageId();
		// A unit starting at page 5 labels index 2 as "7".
		return "" + (mUnit.getFirstPage() + pageIndex);
	}

	private static class ViewHolderRecycle {
		private ImageView imageView;
		private TextView pageName;
	}
}
