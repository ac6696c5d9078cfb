/*
 * Binds each MapModel of the list to a maps_cell row that shows a thumbnail read from the map's
 * own folder, the title, and the creation time formatted with the device's date-time format. The
 * delete button only asks for confirmation and then passes the map and its position to
 * doDeleteMappa. Rows disappear only when the fragment calls removeItem, or when setMaps hands
 * over a new list.
 */
package it.dordalix.booktab.adapter;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.interfaces.ManageMapsInterface;
import it.dordalix.booktab.maps.MapModel;
import it.dordalix.booktab.maps.MapProvider;
import it.dordalix.booktab.util.ImageUtil;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Griglia delle mappe salvate di un volume: anteprima, titolo, data e cestino. La cancellazione,
 * dopo la conferma, la fa il fragment (ManageMapsInterface), che poi chiama removeItem. La lista
 * e' la stessa del fragment, che la usa per aprire la mappa toccata.
 */
public class MapsAdapter extends BaseAdapter {

	private Context mContext;
	private ManageMapsInterface mManageMaps;
	private ArrayList<MapModel> mMaps;
	private LayoutInflater mInflater;

	public MapsAdapter(Context context, Fragment fragment, ArrayList<MapModel> maps) {
		mContext = context;
		// The fragment must implement ManageMapsInterface, or this cast throws ClassCastException
		// when the adapter is built.
		mManageMaps = (ManageMapsInterface) fragment;
		// Only the reference is kept, so changes the fragment makes to the same list show up at
		// the next notifyDataSetChanged.
		mMaps = maps;
		mInflater = LayoutInflater.from(context);
	}

	public void setMaps(ArrayList<MapModel> maps) {
		mMaps = maps;
		notifyDataSetChanged();
	}

	/**
	 * position is an index into mMaps; an index outside the list makes ArrayList.remove throw
	 * IndexOutOfBoundsException.
	 */
	public void removeItem(int position) {
		mMaps.remove(position);
		notifyDataSetChanged();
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
		// The id is just the position, so it shifts after every removeItem.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.maps_cell, parent, false);
		final MapModel map = mMaps.get(position);
		// The thumbnail is the MAP_THUMB file inside the map's folder; when it is not a regular
		// file, the image is set to null so a recycled row does not keep the previous map's
		// picture.
		File thumb = new File(map.getPath(mContext), MapProvider.MAP_THUMB);
		((ImageView) convertView.findViewById(R.id.iv_map_thumb))
				.setImageBitmap(thumb.isFile() ? ImageUtil.getBitmapFromFile(thumb.getAbsolutePath()) : null);
		((TextView) convertView.findViewById(R.id.tv_map_title)).setText(map.getMap_title());
		((TextView) convertView.findViewById(R.id.tv_map_date))
				.setText(DateFormat.getDateTimeInstance().format(new Date(map.getCreated_at())));
		// A new listener is set on every bind so that the button of a recycled row acts on the map
		// and position now shown, not the ones captured earlier.
		convertView.findViewById(R.id.btn_delete_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(mContext)
						.setMessage(R.string.maps_delete_confirm)
						.setPositiveButton("S\u00ec", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Both values are passed so the fragment can delete the stored map
								// and then drop the same row with removeItem(position).
								mManageMaps.doDeleteMappa(map, position);
							}
						})
						.setNegativeButton("No", null)
						.show();
			}
		});
		return convertView;
	}
}
