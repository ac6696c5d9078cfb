/*
 * Holds the current list of TextSearchItem results, which setItems replaces whole and resetItems
 * empties, each followed by a redraw. Every row shows the unit title, the page label placed into
 * the search_text_page string, and the matching text parsed as HTML so the bold markers render.
 */
package it.dordalix.booktab.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.lib.search.TextSearchItem;

import java.util.ArrayList;

/**
 * Risultati della ricerca nel testo kitaboo: capitolo, pagina e frammento di testo (con i termini
 * trovati in grassetto, come li marca snippet() di SQLite).
 */
public class SearchTextAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Starts as an empty list, so getCount is 0 and the list is blank before the first search.
	 */
	private ArrayList<TextSearchItem> mItems = new ArrayList<>();

	public SearchTextAdapter(Context context, LayoutInflater inflater) {
		mContext = context;
		mInflater = inflater;
	}

	public void setItems(ArrayList<TextSearchItem> items) {
		// The caller's list is kept by reference, not copied.
		mItems = items;
		notifyDataSetChanged();
	}

	public void resetItems() {
		mItems = new ArrayList<>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public TextSearchItem getItem(int position) {
		// Returns TextSearchItem instead of Object, so callers read the hit without a cast.
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.search_text_row, parent, false);
		// A null text is shown as an empty string instead of being passed to Html.fromHtml.
		TextSearchItem item = mItems.get(position);
		((TextView) convertView.findViewById(R.id.tv_search_unit)).setText(item.getUnitTitle());
		((TextView) convertView.findViewById(R.id.tv_search_page))
				.setText(mContext.getString(R.string.search_text_page, item.getPageLabel()));
		((TextView) convertView.findViewById(R.id.tv_search_text))
				.setText(item.getText() != null ? Html.fromHtml(item.getText()) : "");
		return convertView;
	}
}
