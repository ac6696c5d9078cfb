/*
 * Builds a vertical list of tappable rows, one per entry of a code-to-title map, in the map's
 * insertion order. Tapping a row passes that row's code to the hosting activity's ordering method,
 * but only when the host is a BookGridNewActivity. The rows are built once, while the view is
 * being created, so setFilterTitles must be called before onCreateView.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BookGridNewActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public class BooksOrderMenuFragment extends BooktabBaseFragment {
    public static String fragmentTag = "BooksOrderMenuFragment";
    private LinearLayout books_order_filters_list;

    /**
     * Key: filter code
     * Value: Filter title
     */
    private LinkedHashMap<Integer, String> mFilterTitles = new LinkedHashMap<>();

    private LayoutInflater mInflater;

    /**
     * Keys must be Integers, because initFragmentLayouts unboxes each key to an int. Calling this
     * after the view exists does not rebuild the rows, and an empty map gives an empty list.
     */
    public void setFilterTitles(LinkedHashMap filterTitles) {
        this.mFilterTitles = filterTitles;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(final LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept so initFragmentLayouts can inflate each row with it.
        this.mInflater = mInflater;
        View view = mInflater.inflate(R.layout.fragment_books_order_menu, container, false);

        books_order_filters_list = (LinearLayout) view.findViewById(R.id.books_order_filters_list);

        initFragmentLayouts();

        return view;
    }

    private void initFragmentLayouts() {
        for (Map.Entry<Integer, String> entry : mFilterTitles.entrySet()){
            // Each row's listener captures its own copy of the code, so for {1:"Title",
            // 2:"Author"} the first row sends 1 and the second sends 2.
            final int filterCode = entry.getKey();
            String filterName = entry.getValue();

            // The row is inflated without being attached, so it is added below with full-width
            // layout params.
            LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.fragment_books_order_filter_row, books_order_filters_list, false);
            ((TextView) view.findViewById(R.id.filter_name)).setText(filterName);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host is looked up when the row is clicked, and instanceof is false for
                    // null, so a detached fragment does nothing.
                    Activity activity = getActivity();
                    if (activity instanceof BookGridNewActivity) {
                        ((BookGridNewActivity)activity).doOrderBooks(view, filterCode);
                    }
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            books_order_filters_list.addView(view, params);
        }
    }
}
