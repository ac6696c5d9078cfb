/*
 * Fills toc_resource_grid cells with the publisher maps of one unit and stores the bound map in
 * each cell's ViewHolderRecycle so the click handler can read it back. The poster is looked up
 * under the volume's .spine folder, and the title is parsed as HTML. The cell drops to half alpha
 * while any of the map's zip resources is below 100 in UnitResourceManager. Volume, base path and
 * volume id are asked of the MenuFragmentInterface callback on each draw, not stored.
 */
package it.dordalix.booktab.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.toc.map;
import it.dordalix.booktab.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Mappe dell'editore di una unit (dall'indice del libro), nella cella toc_resource_grid come le
 * risorse di TocResourceFragment: poster (o icona del tipo), titolo e pagina. Le mappe i cui
 * pacchetti non sono ancora scaricati sono sbiadite; il tocco lo gestisce MapsBookFragment, che
 * legge la mappa dal ViewHolderRecycle della cella.
 */
public class MapsResourceAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private MenuFragmentInterface mCallback;
	private String mUnitId;
	private String mUnitBtbid;
	private ArrayList<map> mMaps;
	private UnitResourceManager mResourceManager;

	public MapsResourceAdapter(Context context, MenuFragmentInterface callback, String unitId, String unitBtbid, ArrayList<map> maps) {
		mInflater = LayoutInflater.from(context);
		mCallback = callback;
		mUnitId = unitId;
		mUnitBtbid = unitBtbid;
		mMaps = maps;
		// One UnitResourceManager serves the whole adapter and is queried for every cell on every
		// draw through isDownloaded.
		mResourceManager = new UnitResourceManager(context);
	}

	@Override
	public int getCount() {
		return mMaps.size();
	}

	@Override
	public Object getItem(int position) {
		return mMaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The holder is built once per inflated view and found again through the view tag when the
		// view is recycled.
		if (view == null) {
			view = mInflater.inflate(R.layout.toc_resource_grid, parent, false);
			ViewHolderRecycle holder = new ViewHolderRecycle();
			holder.resource_poster = (ImageView) view.findViewById(R.id.resource_poster);
			holder.resource_title = (TextView) view.findViewById(R.id.resource_title);
			holder.resource_page = (TextView) view.findViewById(R.id.resource_page);
			view.setTag(holder);
		}
		ViewHolderRecycle holder = (ViewHolderRecycle) view.getTag();
		map map = mMaps.get(position);
		// Refreshed on every bind so that getMap on a recycled cell returns the map it now shows.
		holder.map = map;

		// Il poster sta dove lo salva TocResourceFragment; se manca, l'icona delle mappe.
		String poster = map.getPoster();
		File posterFile = null;
		if (poster != null && !"".equals(poster)) {
			posterFile = new File(mCallback.getVolume().getBasePath() + File.separator + ".spine" + File.separator
					+ mUnitId + File.separator + poster.replace(".png", "@2x.png"));
		}
		if (posterFile != null && posterFile.exists()) {
			holder.resource_poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.resource_poster.setImageBitmap(ImageUtil.getBitmapFromFile(posterFile.getAbsolutePath()));
		} else {
			// The scale type is set in both branches because a recycled view keeps whichever one
			// the previous map left.
			holder.resource_poster.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.resource_poster.setImageResource(map.getResource(false));
		}

		String title = map.getTitle();
		// Html.fromHtml is used only for a non-empty title; null or empty goes to setText
		// unchanged.
		holder.resource_title.setText(title != null && !"".equals(title) ? Html.fromHtml(title) : title);
		holder.resource_page.setText(map.getPageLabel());
		// Alpha is set on every bind, so a recycled dimmed cell comes back to full opacity once
		// its map is complete.
		view.setAlpha(isDownloaded(map) ? 1f : 0.5f);
		return view;
	}

	/**
	 * Returns true when getZipResources is null or empty, or when every non-empty id has a state
	 * of at least 100; null or empty ids are skipped. For example, states 100 and 40 give false at
	 * the second id.
	 */
	private boolean isDownloaded(map map) {
		if (map.getZipResources() != null) {
			for (String resId : map.getZipResources()) {
				if (resId != null && !"".equals(resId)
						&& mResourceManager.getResourceStateNew(mCallback.getVolumeId(), mUnitId, mUnitBtbid, resId) < 100)
					return false;
			}
		}
		return true;
	}

	/**
	 * The fields are private but readable by the adapter because the class is nested; outside code
	 * gets only the map.
	 */
	public static class ViewHolderRecycle {
		private ImageView resource_poster;
		private TextView resource_title;
		private TextView resource_page;
		private map map;

		public map getMap() {
			return map;
		}
	}
}
