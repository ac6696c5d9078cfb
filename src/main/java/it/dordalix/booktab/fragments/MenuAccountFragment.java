/*
 * Drives the account menu: the username, a hidden developer toggle, the device id in low running
 * modes, a logout button gated on connectivity, the local book count and a list of publisher rows.
 * Without connectivity the publisher list is drawn at once with disabled buttons. Otherwise a
 * worker thread calls getMe, rewrites the linked publishers in the account manager and posts to
 * EditoriHandler, which redraws the list on the handler's thread. The host activity must implement
 * MenuFragmentInterface and ErrorDialogInterface, checked in onAttach, because mCallback is used
 * throughout.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.editori.Editore;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.interfaces.ErrorDialogInterface;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadableFragment;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.EditoriManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuAccountFragment extends BooktabBaseFragment implements ReloadableFragment {

	public final static String FRAGMENT_TAG_NAME = "f_menu_account";
	
	/**
	 * Message code that EditoriHandler answers by drawing the publisher list with live buttons.
	 */
	static final int MSG_SHOW_EDITOR = 9;
	
	/**
	 * Read in onCreateView; the getMe callback adds linked publishers to it, and its getLoggedWith
	 * picks the row layout in showEditorList.
	 */
	private Account mCurrentAccount;
	private EditoriManager mEditoriManager;
	/**
	 * Root view set in onCreateView; reloadBookCount, reload and showEditorList find their
	 * children through it, so they must not run before the view exists.
	 */
	private View rl_container;
	
	private MenuFragmentInterface mCallback;
	private ErrorDialogInterface mErrorDialogInterfaceCallback;
	
	/**
	 * Taps on the username; goes back to 0 one second after the last tap, or when the threshold is
	 * reached.
	 */
	private int mDevCounter = 0;
	private int mOpenEditoreAuth = 0; // Non faccia nulla se <= 0, altrimenti apra l'Editore
	
	/**
	 * Number of quick taps that flips the developer flag.
	 */
	private static final int K_DEVELOPER_CLICKS = 8;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment; it only
	 * delays mResetRunnable.
	 */
	Handler mResetCounterHandler = new Handler();
	
	private final Runnable mResetRunnable = new Runnable() {
		
		@Override
		public void run() {
			mDevCounter = 0;
			Log.d("Reset Dev counter");
		}
	};
	

	/**
	 * Built with the fragment, so it delivers on the same thread as mResetCounterHandler.
	 */
	EditoriHandler mHandler = new EditoriHandler(this);
	
	/**
	 * Holds the fragment through a WeakReference, so a message still pending from the worker
	 * thread does not keep a discarded fragment in memory.
	 */
	static class EditoriHandler extends Handler {
		private final WeakReference<MenuAccountFragment> mTarget; 
		
		EditoriHandler(MenuAccountFragment target) {
			mTarget = new WeakReference<MenuAccountFragment>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			
			MenuAccountFragment target = mTarget.get();
			// The fragment has been collected, so the message is dropped.
			if (target == null) return;
			switch (msg.what) {
			case MSG_SHOW_EDITOR:
				// false means the rows get their real status and enabled buttons.
				target.showEditorList(false);
			}
		}
		
		/**
		 * Called from the getMe callbacks so the list is redrawn on the handler's thread, not the
		 * network thread.
		 */
		public void doShowEditorList() {
			this.sendEmptyMessage(MSG_SHOW_EDITOR);
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Supplies the publisher list and the lookup by id used for rows and for mOpenEditoreAuth.
		mEditoriManager = new EditoriManager();
		
	}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rl_container  = inflater.inflate(R.layout.fragment_menu_account, container, false);
        
        // A new AccountManager is built and the account is read again each time the view is
        // created.
        mCurrentAccount = new AccountManager(getActivity()).getAccount();
        
        // nome account (che username ha)
        String account_label = ""+mCurrentAccount.getUsername();
        TextView tv_account = (TextView)rl_container.findViewById(R.id.tv_account);
        tv_account.setText(account_label);
        
        // label account developer
        rl_container.findViewById(R.id.tv_account_dev).setVisibility(booktabApp.isDeveloper() ? View.VISIBLE : View.GONE);
        // add developer easter egg
        tv_account.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDevCounter++;
				Log.d("Dev counter: " + mDevCounter);
				
				// Each tap below the threshold restarts the one-second reset. Only eight taps,
				// each within a second of the one before, reach the else branch. Seven taps
				// followed by a 1.2 s pause bring the counter back to 0.
				if (mDevCounter < K_DEVELOPER_CLICKS) {
					delayedReset(1000);
				} else {
					// The counter is zeroed here, so it never climbs past 8. Every further run of
					// eight quick taps flips the flag again.
					if (mDevCounter == K_DEVELOPER_CLICKS) {
						mResetCounterHandler.removeCallbacks(mResetRunnable);
						mDevCounter = 0;
						// Flips the stored flag; the label below is shown or hidden to match it.
						boolean is_dev = !booktabApp.isDeveloper();
						if (is_dev) 
							Log.d("Welcome Developer!");
						else
							Log.d("Goodbye Developer!");
						booktabApp.setDeveloper(is_dev);
						rl_container.findViewById(R.id.tv_account_dev).setVisibility(is_dev ? View.VISIBLE : View.GONE);
					}
					
				}
			}
		});
        
        // Device Id
        if (BooktabApplication.RUNNING_MODE < 100) {
			// The null check lets a layout without this view skip the device id line.
			TextView tv_di = (TextView) rl_container.findViewById(R.id.tv_di);
			if (tv_di != null) {
				String str_do = Build.MODEL;
				// Shows the secure ANDROID_ID and the device model, joined by " - ".
				tv_di.setText(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID) + " - " + str_do);
				tv_di.setVisibility(View.VISIBLE);
			}
        }
        
        // log out
        Button logout = (Button) rl_container.findViewById(R.id.btn_account);
        // Logout is passed to the host only when connectivity is present. Otherwise a warning
        // dialog appears whose buttons do nothing.
        logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (booktabApp.getInternetHelper().checkConnectivity()) {
					mCallback.onLogout();
				} else {
					DialogUtil.dialogBuilder(getActivity(), "ATTENZIONE", "L'operazione richiesta non può essere completata per mancanza di connettività", new it.dordalix.booktab.util.DialogUtil.dialogCallback() {
						
						@Override
						public void onOkPressed() {
						}
						
						@Override
						public void onNegativePressed() {
						}
					}, true, true);
				}
			}
		});
        // end log out

        // carichiamo il numero di libri dal Manager locale
 		reloadBookCount();
 		
        // caricare la lista Editori
        doShowEditoriList();
        
        // When setOpenEditoreAut stored an id above 0, that publisher's screen is opened right
        // after the list load starts. The field is not cleared, so each later view creation opens
        // it again.
        if (mOpenEditoreAuth > 0) {
        	openEditoriFragment(mEditoriManager.getEditore(mOpenEditoreAuth));
        }
       
        return rl_container;
    }

	/**
	 * Any pending reset is removed first, so at most one reset is queued and the delay counts from
	 * the latest tap.
	 */
	private void delayedReset(int delaymMillis) {
		mResetCounterHandler.removeCallbacks(mResetRunnable);
		mResetCounterHandler.postDelayed(mResetRunnable, delaymMillis);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    // This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
	    try {
	    	mCallback = (MenuFragmentInterface) activity;
	        mErrorDialogInterfaceCallback = (ErrorDialogInterface) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnHeadlineSelectedListener");
	    }		
	}
	
	/**
	 * Writes the volume count into HTML with the number in red bold. The host activity, cast to
	 * Context, builds the VolumeManager. The label is hidden when the fragment has no host yet or
	 * the count throws.
	 */
	public void reloadBookCount() {
        TextView tv_number_of_books =(TextView)rl_container.findViewById(R.id.tv_volumes_count);
        
        if (mCallback != null) {
            VolumeManager vm = new VolumeManager((Context) mCallback);
            
            try {
                tv_number_of_books.setText(Html.fromHtml("Ci sono <strong><font color='red'>"+vm.getVolumesCount()+"</font></strong> libri nella tua libreria"),TextView.BufferType.SPANNABLE);
            } catch (Exception e) {
                tv_number_of_books.setVisibility(View.INVISIBLE);
                Log.d("BOOKTAB", "Attenzione vm.getVolumesCount() " + e.getMessage());
            }
        } else {
        	Log.d("BOOKTAB", "Attenzione mCallback è nullo ");
            tv_number_of_books.setVisibility(View.INVISIBLE);
        }
	}
	
	/**
	 * The getMe callbacks can arrive off the main thread, so both callbacks redraw through
	 * mHandler instead of calling showEditorList directly.
	 */
	private void doShowEditoriList() {
		// senza connettività mostriamo la lista non attiva,
		// altrimenti la getMe viene fatta in background e la lista aggiornata
		if (!mCallback.getBooktabApplication().getInternetHelper().checkConnectivity()) {
			Toast.makeText(getActivity(), "Impossibile contattare il server", Toast.LENGTH_LONG).show();
			showEditorList(true);
		}
		else {
			Runnable t = new Runnable() {
				
				@Override
				public void run() {
					
					// Read on the worker thread; this is the account whose data getMe fetches.
					final Account currentAccount = mCallback.getAccountManager().getAccount();
					mCallback.getBooktabApiProvider().getMe(currentAccount, new JSONObjectResponse() {
						
						@Override
						public void done(JSONObject result) {
							try {
								String username = result.getString("username");
								int logged_with = result.getInt("logged_with");
								// Stores the server's logged_with value against the returned
								// username.
								mCallback.getAccountManager().setLoggedWith(username, logged_with);

								JSONArray accounts = result.getJSONArray("accounts");
								
								// azzeriamo tutti
								for (Editore editore : mEditoriManager.getEditori()) 
									mCallback.getAccountManager().resetEditore(editore.getId());
																
								// ricariichiamo i linked
								for (int i = 0; i < accounts.length(); i++) {
									JSONObject account = accounts.getJSONObject(i);
									int editor = account.getInt("editor");
									if (editor >0) {
										mCallback.getAccountManager().setEditore(account.getString("username"),"","",editor);
										mCurrentAccount.addEditore(account.getString("username"),"","",editor);
									}
								}
							
							} catch (JSONException e) {
							}
							
							mHandler.doShowEditorList();

						}
					}, new AAHC.ErrorListener() {

						@Override
						public void onError(Exception e) {
							// Only an HTTP 500 closes the menu; other errors draw the list with
							// what was stored before.
							if (e instanceof HttpException) {
								HttpException httpException = ((HttpException) e);
								if (httpException.getCode() == 500) {

									// Shows the server message, then asks the host to close the
									// fragment and the flipbar before this fragment removes
									// itself.
									mErrorDialogInterfaceCallback.showErrorDialogMessage(((HttpException) e).getMessage(), null, false);
									mCallback.onCloseFragment(false);
									mCallback.doCloseFlipbar(-1);
									// omg!! clean autoclose backstack
									selfRemoveFragment();
									// Skips the redraw because the fragment is being removed.
									return;

								}
							}
							mHandler.doShowEditorList();
						}
					});
					
				}
			};
			Thread mThread = new Thread(t);
			mThread.start();	
		}
	}
	
	/**
	 * Removes this fragment through the activity's FragmentManager; commit only schedules the
	 * transaction.
	 */
	private void selfRemoveFragment() {
		getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }
	
	/**
	 * Shows the loading view and hides the list. The rows are cleared first because showEditorList
	 * only appends, so a redraw would otherwise duplicate every row.
	 */
	@Override
	public void reload() {
		
		rl_container.findViewById(R.id.sv_container).setVisibility(View.GONE);
		rl_container.findViewById(R.id.rl_loading).setVisibility(View.VISIBLE);
	
		// clean
		LinearLayout ll = (LinearLayout) rl_container.findViewById(R.id.editors_list);
		ll.removeAllViews();
		
		doShowEditoriList();
		reloadBookCount();
	}
	
	/**
	 * loading=true draws every row with a " - " disabled button; false shows the real link status.
	 * Rows are added only for linkable publishers or the one the account is logged in with.
	 * Without an activity it returns early and leaves the loading view showing.
	 */
	private void showEditorList(boolean loading) {
		// Carichimao la LISTA degli editori (linkati o nuovi)
        Log.d("BOOKTAB", "showEditorList ");
        ArrayList<Editore> editori = mEditoriManager.getEditori();
        // Link checks use this freshly read account, while the logged-with tests below use
        // mCurrentAccount from onCreateView.
        final Account a = mCallback.getAccountManager().getAccount();
        final LinearLayout ll =(LinearLayout) rl_container.findViewById(R.id.editors_list);
        for (final Editore editore : editori) {
        	Log.d("Editore " + editore.getName() + " (" + editore.getId() + ") logged with " + a.getLoggedWith());
        	// aggiungo solo i linkabili o quello con cui si è loggati
        	if (editore.isLinkable() || a.getLoggedWith() == editore.getId()) {
	        	Activity activity = getActivity();
	        	if (activity == null) {
	        		Log.e("BOOKTAB", "Activity null");
	        		return;
	        	}
	    		LayoutInflater inflater = LayoutInflater.from(activity);
	        	View v = inflater.inflate(R.layout.editori_row,ll,false);
		        
	            TextView tv_editore = ((TextView)v.findViewById(R.id.tv_editore_description));
	            tv_editore.setText(editore.getDescription());
	            
	            final TextView tv_name = (TextView)v.findViewById(R.id.tv_editore_name);
	            tv_name.setText(editore.getName());
	            
	            final Button button_editore_status = (Button) v.findViewById(R.id.button_editore_status);
	            
	            button_editore_status.setEnabled(!loading);
	            
	            if (loading) {
	            	button_editore_status.setText(" - ");
	            } else {
	            	
	            	// When the account's logged-with value is 3, rows with id 1 or 3 show the
	            	// publisher icon instead of a button. Every other row gets a status button.
	            	if (mCurrentAccount.getLoggedWith() == 3) {
	            	
						if (editore.getId() == 1 || editore.getId() == 3) {
			                button_editore_status.setVisibility(View.GONE);
							
							// getIcon_id is a view id inside the row; a row without that view just
							// skips the icon.
							int resourceId = editore.getIcon_id();
			                View icon_editore =  v.findViewById(resourceId);
		
			                if (icon_editore != null) {
			                	icon_editore.setVisibility(View.VISIBLE);
			                }
						} else {
							// A linked publisher shows LOGOUT unless its error flag is set, then
							// SIGN IN in green. An unlinked one shows SIGN IN in green. Every
							// label opens the same publisher screen.
							if (a.isLinkedEditor(editore.getId())) {
								// controllare se c'è l'errore
								if (getErrorPublisherCodePreference(editore.getId())) {
									Log.d("Editore " + editore.getName() + " in errore");
									button_editore_status.setText("SIGN IN");
					                button_editore_status.setTextColor(getResources().getColor(R.color.green_light));
								} else
					                button_editore_status.setText("LOGOUT");
							} else {
				                button_editore_status.setText("SIGN IN");
				                button_editore_status.setTextColor(getResources().getColor(R.color.green_light));
							}
			                button_editore_status.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openEditoriFragment(editore);
								}
							});
						}
	            	} else {
		            // In this branch, a linked publisher also shows its stored username when one
		            // exists. With logged-with 2, a linked row 2 shows its icon and a hidden
		            // button, while a linked row 5 without error shows LOGOUT.
		            if (a.isLinkedEditor(editore.getId())) {
		            	String u = mCallback.getAccountManager().getEditoreUsername(editore.getId());
		            	if (u != null)  {
			            	TextView v_tv = ((TextView)v.findViewById(R.id.tv_editore_account));
			            	v_tv.setText(u);
			            	v_tv.setVisibility(View.VISIBLE);
		            	}
		                
		            	// siamo su quell'account
		            	if (mCurrentAccount.getLoggedWith()== editore.getId()) {
		                
			                button_editore_status.setVisibility(View.GONE);
							int resourceId = editore.getIcon_id();
			                View icon_editore =  v.findViewById(resourceId);
			                
			                if (icon_editore != null) {
			                	icon_editore.setVisibility(View.VISIBLE);
			                }
		            	} else {
							// controllare se c'è l'errore
							if (getErrorPublisherCodePreference(editore.getId())) {
								Log.d("Editore " + editore.getName() + " in errore");
				                button_editore_status.setText("SIGN IN");
				                button_editore_status.setTextColor(getResources().getColor(R.color.green_light));
							} else 
								button_editore_status.setText("LOGOUT");
		            	}
		            } else {
		                button_editore_status.setText("SIGN IN");
		                button_editore_status.setTextColor(getResources().getColor(R.color.green_light));
		            }

		            button_editore_status.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openEditoriFragment(editore);
						}
					});
	            	}
	            }
	            // The row is appended only after all its fields are set.
	            ll.addView(v);
        	}
        }
        // Swaps the loading view for the filled list.
        rl_container.findViewById(R.id.rl_loading).setVisibility(View.GONE);
        rl_container.findViewById(R.id.sv_container).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads a private preferences file by key "cod_editore_" plus the id, so id 4 reads
	 * "cod_editore_4"; it is false when unset.
	 */
	private boolean getErrorPublisherCodePreference(int id_editore) {
		SharedPreferences mSharedPrefs = getActivity().getSharedPreferences("error_books_preference",Context.MODE_PRIVATE);
		return mSharedPrefs.getBoolean("cod_editore_"+id_editore, false);
	}
	
	/**
	 * Creates a fresh EditoriFragment for the publisher and hands it to the host under the
	 * "f_editori" tag.
	 */
	public void openEditoriFragment(Editore editore) {
		EditoriFragment editoriFragment = new EditoriFragment();
		editoriFragment.setEditore(editore);
		mCallback.onOpenFragment(editoriFragment,"f_editori");
	}
	
	/**
	 * Must be called before onCreateView, which reads the id; 0 or less opens nothing.
	 */
	public void setOpenEditoreAut(int id_editore_auth) {
		this.mOpenEditoreAuth = id_editore_auth;
	}
	
}
