/*
 * Shows a search box and a result list for finding text inside a volume, and opens the page of a
 * chosen result. The arguments set by newInstance are read in onCreate, which picks the search
 * implementation from the book format. onResume initialises that implementation with the context,
 * volume id and unit id, and onPause closes it, so searches run while the fragment is resumed. A
 * search fills the shared adapter and queues an analytics event. Tapping a result asks the host to
 * turn the page id into an index, then shows that page or opens its unit and closes the flipbar.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.SearchTextAdapter;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.SearchPageEvent;
import it.dordalix.booktab.interfaces.ErrorDialogInterface;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadableFragment;
import it.dordalix.booktab.interfaces.TextSearchInterface;
import it.dordalix.booktab.lib.search.KitabooTextSearch;
import it.dordalix.booktab.lib.search.TextSearchItem;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

public class MenuTextSearchFragment extends BooktabBaseFragment implements
        ReloadableFragment {

	public static final String FRAGMENT_TAG_NAME = "f_menu_text_search";

	/**
	 * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
	 * constant or the value comes back null.
	 */
	private static final String ARG_VOLUME_ISBN = "volume_isbn";
	private static final String ARG_UNIT_ID = "unit_id";

	private static final String ARG_BOOK_FORMAT = "book_format";

	// Parameters
	private String mVolumeIsbn;

	/**
	 * Host activity stored in onAttach; onCreateView builds the adapter with it and the result
	 * click handler shows toasts with it.
	 */
	private Context mContext;
	private String mUnitId;

	private String mBookFormat;

	private View mTextSearchRootLayout;

	/**
	 * Host activity cast in onAttach; it resolves page indexes and performs the navigation for a
	 * tapped result.
	 */
	private UnitCommonViewListener mCallback;

	private ErrorDialogInterface mErrorDialogInterfaceCallback;

	private MenuFragmentInterface mMenuCallback;
	/**
	 * Stays null unless onCreate matches the book format, and onResume and onPause skip it in that
	 * case.
	 */
	private TextSearchInterface mTextSearch;

	/**
	 * The values go into the arguments bundle rather than fields, so the framework hands them back
	 * when it recreates the fragment through the empty constructor.
	 */
	public static MenuTextSearchFragment newInstance(String volume_isbn, String unitId, String bookFormat) {
		MenuTextSearchFragment fragment = new MenuTextSearchFragment();
		Bundle args = new Bundle();
		args.putString(ARG_VOLUME_ISBN, volume_isbn);
		args.putString(ARG_UNIT_ID, unitId);
		args.putString(ARG_BOOK_FORMAT, bookFormat);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment; the
	 * parameters come from the arguments instead.
	 */
	public MenuTextSearchFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mVolumeIsbn = getArguments().getString(ARG_VOLUME_ISBN);
			mUnitId = getArguments().getString(ARG_UNIT_ID);
			mBookFormat = getArguments().getString(ARG_BOOK_FORMAT);
			
			//Instanzio l'implementatore di TextSearchInterface a seconda del formato
			//del libro
			if (mBookFormat.equals("kitaboo")){
				// Only one format value gets an implementation here; any other value leaves
				// mTextSearch null.
				mTextSearch = new KitabooTextSearch();
			}
			
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		mTextSearchRootLayout = inflater.inflate(R.layout.fragment_menu_text_search, container,
		        false);

		final Button executeSearchButton = (Button) mTextSearchRootLayout
		        .findViewById(R.id.execute_search_button);
		final EditText inputField = (EditText) mTextSearchRootLayout
		        .findViewById(R.id.text_search_input_field);
		final ListView searchResultsList = (ListView) mTextSearchRootLayout
		        .findViewById(R.id.search_results_list);
		final TextView noResultsMessage = (TextView) mTextSearchRootLayout
		        .findViewById(R.id.no_results_message);

		// Only one adapter is made for each view; the search button handler reads it back through
		// getAdapter instead of holding its own reference.
		final SearchTextAdapter adapter = new SearchTextAdapter(mContext, inflater);
		searchResultsList.setAdapter(adapter);
		searchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				TextSearchItem item = adapter.getItem(position);
				int page = mCallback.getPageChapterIndexFromPageNumber(item.getPageId(),
				        item.getUnitId());
				// -1 means the host could not map the page to an index; the user gets a toast, and
				// the flipbar stays open because the method returns before closing it.
				if (page == -1) {
					Log.e("Impossibile recuperare l'indice della pagina da aprire.");
					Toast.makeText(mContext, "Impossibile aprire la pagina desiderata.",
					        Toast.LENGTH_SHORT).show();
					return;
				}
				// Compared with the unit from the arguments: if the item's unit is "u2" and
				// mUnitId is "u1", the host receives openAnotherUnit("u2", page); a matching unit
				// only changes the page.
				if (mUnitId.equals(item.getUnitId())) {
					Log.d("Opening page from the current chapter.");
					mCallback.displayPage(page);
				} else {
					Log.d("Opening page from another chapter.");
					mCallback.openAnotherUnit(item.getUnitId(), page);
				}
				// Reached only after a navigation call, so a failed lookup leaves the menu
				// visible.
				mMenuCallback.doCloseFlipbar(0);
			}

		});

		executeSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String query = inputField.getText().toString();
				// An empty query clears the list without searching or queuing an event, and the
				// no-results message keeps whatever visibility it had.
				if (query.isEmpty()){
					SearchTextAdapter mAdapter = (SearchTextAdapter) searchResultsList.getAdapter();
					mAdapter.resetItems();
					return;
				}
				// The search runs synchronously inside the click handler, on the main thread.
				ArrayList<TextSearchItem> results = mTextSearch.searchText(query);
				// An empty result list is still passed to the adapter below, so old rows are
				// cleared while the message is shown.
				if (results.isEmpty()) {
					noResultsMessage.setVisibility(View.VISIBLE);
				} else {
					noResultsMessage.setVisibility(View.GONE);
				}
				SearchTextAdapter mAdapter = (SearchTextAdapter) searchResultsList.getAdapter();
				mAdapter.setItems(results);
				// Queued only for non-empty queries, after the results are displayed.
				queueEvent(query);
			}
		});

		return mTextSearchRootLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mTextSearch != null){
			// Initialised on every resume and closed on every pause, so the search implementation
			// is open only while the fragment is in the foreground.
			mTextSearch.init(mContext, mVolumeIsbn, mUnitId);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mTextSearch != null){
			mTextSearch.close();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Both casts rethrow with a message naming the interface the host activity lacks.
		try {
			mMenuCallback = (MenuFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
			        + " must implement MenuFragmentInterface");
		}

		try {
			mCallback = (UnitCommonViewListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
			        + " must implement UnitCommonViewListener");
		}

		mContext = activity;
	}

	@Override
	public void reload() {
		// Uses the root view from onCreateView, so reload must be called only after the view
		// exists; it hides the content, shows the loading indicator and empties the editors list.
		mTextSearchRootLayout.findViewById(R.id.sv_container).setVisibility(View.GONE);
		mTextSearchRootLayout.findViewById(R.id.rl_loading).setVisibility(View.VISIBLE);

		final LinearLayout editorsList = (LinearLayout) mTextSearchRootLayout
		        .findViewById(R.id.editors_list);

		editorsList.removeAllViews();
	}

	private void queueEvent(String query) {
		// getActivity is non-null here because the method is called only from a click handler,
		// while the fragment is attached.
		BooktabApplication application = (BooktabApplication) getActivity().getApplication();

		boolean internetAvailable = application.getInternetHelper().checkConnectivity();

		SearchPageEvent event = new SearchPageEvent(application.getSessionId(),
		        internetAvailable, mVolumeIsbn, query);

		// The event carries the session id, current connectivity, volume id and raw query, and is
		// handed to the application-wide EventListener queue.
		EventListener.getInstance(application.getApplicationContext()).queue(event);
	}

}
