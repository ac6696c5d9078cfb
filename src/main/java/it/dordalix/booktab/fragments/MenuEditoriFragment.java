/*
 * Shows the publishers known to EditoriManager, each with an icon for whether the account is
 * linked to it, after refreshing link state from the server. onCreateView calls doShowEditoriList.
 * When offline, it shows a toast and builds the rows from stored state at once. Otherwise a
 * background thread calls getMe, rewrites the account manager's publisher links from the response
 * and posts MSG_SHOW_EDITOR to mHandler, which builds the rows. setOpenEditoreAut, called before
 * the view is created, makes onCreateView also open that publisher, and reload clears the rows and
 * repeats the refresh.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.R;
import it.dordalix.booktab.editori.Editore;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.manager.EditoriManager;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuEditoriFragment extends Fragment {

	public static final String FRAGMENT_TAG_NAME = "f_menu_editori";
	private View mRootView;
	private MenuFragmentInterface mCallback;
	private LayoutInflater mInflater;
	private EditoriManager mEditoriManager;
	/**
	 * Publisher id to open on view creation; the default 0, or any negative value, opens nothing.
	 */
	private int mOpenEditoreAuth = 0;
	private Context mContext;

	/**
	 * Created with the fragment, so it uses the looper of the thread that constructs it; messages
	 * sent from the network thread are handled there.
	 */
	EditoriHandler mHandler = new EditoriHandler(this);

	static final int MSG_SHOW_EDITOR = 9;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditoriManager = new EditoriManager();
		mContext = this.getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		mRootView = inflater.inflate(R.layout.fragment_menu_editori, container,
				false);
		
 		
		doShowEditoriList();
 		
 		// Runs right after the refresh is started, without waiting for the rows; getEditore
 		// receives the id stored by setOpenEditoreAut.
 		if (mOpenEditoreAuth > 0) {
 			Editore editore = mEditoriManager.getEditore(mOpenEditoreAuth);
 			openEditoriFragment(editore);
		}

		return mRootView;
	}
	
	public void setOpenEditoreAut(int editore_auth) {
		mOpenEditoreAuth = editore_auth;
	}

	/**
	 * Static and holding only a weak reference, so a queued message does not keep a discarded
	 * fragment alive; once the fragment is collected, messages are ignored.
	 */
	static class EditoriHandler extends Handler {
		private final WeakReference<MenuEditoriFragment> mTarget;

		EditoriHandler(MenuEditoriFragment f) {
			super();
			mTarget = new WeakReference<MenuEditoriFragment>(f);
		}

		@Override
		public void handleMessage(Message msg) {
			MenuEditoriFragment f = mTarget.get();

			if (f == null) return;

			switch(msg.what) {

			case MSG_SHOW_EDITOR:
				f.showEditorList();
				break;
			}
		}

		public void doShowEditorList() {
			sendEmptyMessage(MSG_SHOW_EDITOR);
		}
	};

	
	private void doShowEditoriList() {
		// Offline: rows are built from the link state already stored, without contacting the
		// server.
		if (!mCallback.getBooktabApplication().getInternetHelper().checkConnectivity()) {
			Toast.makeText(this.getActivity(),
					"Impossibile contattare il server", Toast.LENGTH_LONG).show();
			showEditorList();
			return;
		}

		// getMe runs off the calling thread; its callback does no view work and leaves that to
		// mHandler.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Account account = mCallback.getAccountManager().getAccount();

				mCallback.getBooktabApiProvider().getMe(account,
						new JSONObjectResponse() {

							@Override
							public void done(JSONObject response) {
								try {
									JSONObject user = response.getJSONObject("user");
									String username = user.getString("username");
									int loggedWith = user.getInt("logged_with");
									mCallback.getAccountManager().setLoggedWith(username, loggedWith);
									
									JSONArray aAccounts = user.getJSONArray("accounts");
									
									// Every known publisher is reset before the server's accounts
									// are applied, so a link removed on the server does not
									// survive locally.
									for (Editore editore: mEditoriManager.getEditori()) {
										mCallback.getAccountManager().resetEditore(editore.getId());
									}

									for (int i = 0; i < aAccounts.length(); i++) {
										JSONObject obj = aAccounts.getJSONObject(i);
										int editor = obj.getInt("editor");
										// Account entries with an editor id of 0 or less are
										// skipped.
										if (editor > 0) {
											mCallback.getAccountManager().setEditore(obj.getString("username"), "", "", editor);
										}
									}
									// Reached only if every field parsed; rows are then built
									// through the handler rather than in this callback.
									mHandler.doShowEditorList();
								}
								catch (JSONException e) {
									// malformed response: the list is not refreshed
								}
						}
					});
			}
		};
		new Thread(r).start();
	}

	public void reload() {
		mRootView.findViewById(R.id.sv_container).setVisibility(View.GONE);
		mRootView.findViewById(R.id.rl_loading).setVisibility(View.VISIBLE);
		
		LinearLayout editoriList = (LinearLayout) mRootView.findViewById(R.id.editors_list);
		editoriList.removeAllViews();
		
		doShowEditoriList();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallback = (MenuFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MenuFragmentInterface");
		}
	}

	private void showEditorList() {
		Log.d("BOOKTAB", "showEditorList ");

		ArrayList<Editore> editori = mEditoriManager.getEditori();

		Account account = mCallback.getAccountManager().getAccount();

		LinearLayout editoriList = (LinearLayout) mRootView
				.findViewById(R.id.editors_list);
		// Rows are appended to what the list already holds; reload empties it before refreshing.
		for (final Editore editore: editori) {
			View memberLayout = mInflater
					.inflate(R.layout.editori_row, editoriList, false);

	        TextView description = (TextView) memberLayout.findViewById(R.id.tv_editore_description);
	        description.setText(editore.getDescription()); 

	        TextView name = (TextView) memberLayout.findViewById(R.id.tv_editore_name);
	        name.setText(editore.getName()); 

	        ImageView logo = (ImageView) memberLayout.findViewById(R.id.iv_editore_status);
            // Linked with the error flag set shows alert, linked without it shows account_secure,
            // not linked shows account_not_secure.
            if (account.isLinkedEditor(editore.getId())) {
            	// ed e' loggato 
            	if (getErrorPublisherCodePreference(editore.getId())) {
            		logo.setImageResource(R.drawable.alert);
            	}
            	else {
            		logo.setImageResource(R.drawable.account_secure);
            	}
            }
            else {
            	// non e' loggato
            	logo.setImageResource(R.drawable.account_not_secure);
            }
				
			memberLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openEditoriFragment(editore);
				}
			});
				
			editoriList.addView(memberLayout);
		}
 		
		// The loading panel is swapped for the scroll container only after all rows are added.
		mRootView.findViewById(R.id.rl_loading).setVisibility(View.GONE);
		mRootView.findViewById(R.id.sv_container).setVisibility(View.VISIBLE);
	}
	
	private void openEditoriFragment(Editore editore) {
		EditoriFragment editoriFragment = new EditoriFragment();
		editoriFragment.setEditore(editore);
 		mCallback.onOpenFragment(editoriFragment, "f_editori");
	}
	
	/**
	 * Reads key cod_editore_ plus the id, e.g. cod_editore_7 for id 7, from the private
	 * preferences file error_books_preference; false when the key is absent.
	 */
	public boolean getErrorPublisherCodePreference(int editoreId) {
		SharedPreferences editoriPreference = mContext.getSharedPreferences("error_books_preference", Activity.MODE_PRIVATE);
		return editoriPreference.getBoolean("cod_editore_" + editoreId, false);
		
	}	
}
