/*
 * Shows a publisher's descriptions with either a login form, to link the user's account to that
 * publisher, or a logout block for one that is already linked. The choice depends on the account
 * and on a per-publisher error flag kept in SharedPreferences. Login and logout run the account
 * manager calls on a new thread, and their results come back through LoginHandler as messages. On
 * failure the fragment shows a dialog; on success it closes the panel and refreshes the host.
 * setEditore must be called before the view is first created, and onAttach requires a
 * MenuFragmentInterface host. After recreation the publisher is reloaded from the id saved in
 * onSaveInstanceState, and a successful login clears that publisher's error flag.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.R;
import it.dordalix.booktab.editori.Editore;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.exception.BooktabException;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.OnLoginListener;
import it.dordalix.booktab.manager.EditoriManager;
import it.dordalix.booktab.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 *@class EditoriFragment
 *@description EditoriFragment: fragment che contiene la gestione dell'editore del libro da parte dell'utente (Login e Logout)
 */
public class EditoriFragment extends Fragment {
	public final static String FRAGMENT_TAG_NAME = "f_editori";
	/**
	 * Bundle key for the publisher id, written in onSaveInstanceState and read back in
	 * onCreateView to rebuild mEditore.
	 */
	private static final String EXTRA_EDITOREID = "extraDescription";

	private Editore mEditore;
	/**
	 * Created with the fragment, so the Handler binds to the Looper of the thread constructing the
	 * fragment; worker threads post their login and logout results through it.
	 */
	private LoginHandler mHandler = new LoginHandler(this);
	/**
	 * Host activity cast in onAttach; it supplies the account manager and the internet helper,
	 * shows and hides the progress bar, refreshes the host and closes this panel.
	 */
	private MenuFragmentInterface mCallback;
	/**
	 * These three stay null when the logout block is shown; lockLoginForm and doLogin touch them,
	 * so they are reached only through the login button.
	 */
	private EditText mUsername;
	private EditText mPassword;
	private Button mLoginButton;
	private Context mContext;

	/**
	 * On a fresh instance this must run before onCreateView, which dereferences mEditore without a
	 * null check.
	 */
	public void setEditore(Editore editore) {
		mEditore=editore;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the SharedPreferences lookup done in onCreateView through
		// getErrorPublisherCodePreference.
		this.mContext=getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Used only for the getLoggedWith comparison below; the other account lookups fetch the
		// account again from the manager.
		Account mAccount = mCallback.getAccountManager().getAccount();

		// Sto creando il Fragment con un Bundle savedInstanceState
		if (savedInstanceState != null) {
			Log.d("FLIPBAR","EditoriFragment: onCreateView savedInstanceState");
			// Only the id survives recreation, so the publisher is rebuilt through EditoriManager
			// before the views below read it.
			int editoreId=savedInstanceState.getInt(EXTRA_EDITOREID);
			EditoriManager mEditoriManager=new EditoriManager();
			mEditore=mEditoriManager.getEditore(editoreId);
		}
		
		View root = inflater.inflate(R.layout.fragment_editori, container, false);

		
		final Button mCloseButton = (Button) root.findViewById(R.id.btn_close_editor);
		mCloseButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openCloseEditoriFragment();
			} 
		});


		final TextView mDescription = (TextView) root.findViewById(R.id.editore_description);
		mDescription.setText(mEditore.getDescription());

		final TextView mLongDescription = (TextView) root.findViewById(R.id.editore_long_description);
		mLongDescription.setText(mEditore.getLongDescription());

		// Three layouts are possible: flag set shows the login form (last branch), flag clear and
		// linked shows the logout block, and flag clear and not linked shows the login form.
		if(!getErrorPublisherCodePreference(mEditore.getId()))
		{
			if (mCallback.getAccountManager().getAccount().isLinkedEditor(mEditore.getId())){
				Log.d("Qui bisogna mostrare SCOLLEGA");
				root.findViewById(R.id.editore_login_block).setVisibility(View.GONE);

				final TextView mLoggedUsername = (TextView) root.findViewById(R.id.editor_logged_username);
				mLoggedUsername.setText("Sei connesso come " + mCallback.getAccountManager().getAccount().getEditore(mEditore.getId()).getUsername());

				Button btn_editor_logout = (Button) root.findViewById(R.id.btn_editor_logout);

				// Logout is wired only when the account was not logged in through this publisher;
				// if getLoggedWith equals the id, for example 3 and 3, the button is greyed and
				// gets no listener, so tapping it does nothing.
				if(mAccount.getLoggedWith() != mEditore.getId()){
					btn_editor_logout.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							doLogout();
						} 
					});
				}
				else{
					btn_editor_logout.setBackgroundColor(getResources().getColor(R.color.grey_lighter));
				}

			}
			else{
				Log.d("Qui bisogna mostrare COLLEGA");
				root.findViewById(R.id.editore_logout_block).setVisibility(View.GONE);

				final TextView tv_editor_username = (TextView) root.findViewById(R.id.tv_editor_username);
				tv_editor_username.setText(getString(R.string.editor_username, mEditore.getName()));

				final TextView tv_editor_password = (TextView) root.findViewById(R.id.tv_editor_password);
				tv_editor_password.setText(getString(R.string.editor_password, mEditore.getName()));

				mUsername = (EditText) root.findViewById(R.id.editor_username);
				mPassword = (EditText) root.findViewById(R.id.editor_password);

				mLoginButton = (Button) root.findViewById(R.id.btn_editor_login);
				mLoginButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						doLogin();
					} 
				});
			}
		}
		else
		{
			// The flag forces the login form even for a linked publisher, so the user can enter
			// credentials again.
			Log.d("Arrivo dalla propagazione di un errore 42\n");
			root.findViewById(R.id.editore_logout_block).setVisibility(View.GONE);

			final TextView tv_editor_username = (TextView) root.findViewById(R.id.tv_editor_username);
			// A null publisher name is formatted as an empty string instead.
			tv_editor_username.setText(getString(R.string.editor_username, mEditore.getName()!=null ? mEditore.getName() : ""));

			final TextView tv_editor_password = (TextView) root.findViewById(R.id.tv_editor_password);
			tv_editor_password.setText(getString(R.string.editor_password, mEditore.getName()!=null ? mEditore.getName() : ""));

			mUsername = (EditText) root.findViewById(R.id.editor_username);
			
			Account.Editore editoreUser= mCallback.getAccountManager().getAccount().getEditore(mEditore.getId());
			// When a username is already stored for this publisher, it replaces the label text,
			// fills the username field and hides it; INVISIBLE keeps its layout space, and only
			// the password is asked for.
			if( editoreUser != null)
			{
				tv_editor_username.setText("Il tuo username \""+mEditore.getName()+"\" : "+editoreUser.getUsername());
				mUsername.setText(editoreUser.getUsername());
				mUsername.setVisibility(View.INVISIBLE);
			}
			
			mPassword = (EditText) root.findViewById(R.id.editor_password);

			mLoginButton = (Button) root.findViewById(R.id.btn_editor_login);
			mLoginButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					doLogin();
				} 
			});
		}
		return root;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (MenuFragmentInterface) activity;
	    } catch (ClassCastException e) {
	        // A host that does not implement the interface fails at attach time with a message
	        // naming the activity.
	        throw new ClassCastException(activity.toString()
	                + " must implement MenuFragmentInterface");
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outInstanceState) {
		Log.d("FLIPBAR","MenuCloudFragment: onSaveInstanceState");
		// Only the id is saved; onCreateView rebuilds the publisher from it on recreation.
		outInstanceState.putInt(EXTRA_EDITOREID,mEditore.getId());
		super.onSaveInstanceState(outInstanceState);
	}

	private void openCloseEditoriFragment(){
		mCallback.onCloseFragment(false);
	} 

	private void doLogin() {
        Log.d();
        // The form is locked before validation and unlocked on each early exit; on the network
        // path it stays locked until doShowErrorLogin unlocks it or the panel closes.
        lockLoginForm(true);
        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();
        // An empty username or password shows an alert and never reaches the server.
        if(username.equals("") || password.equals("")){
            new AlertDialog.Builder(getActivity())
            .setMessage("Lo username e la password devono essere compilati")
            .setCancelable(true)
            .setTitle("Attenzione")
            .setPositiveButton("Chiudi",null)
            .create().show();
            lockLoginForm(false);
        }
        else{
            // Connectivity is checked before any thread is started.
            if (!mCallback.getBooktabApplication().getInternetHelper().checkConnectivity()) {
                Toast.makeText(getActivity(), "Impossibile contattare il server", Toast.LENGTH_LONG).show();
                lockLoginForm(false);
            }
            else{
                executeLogin(username, password);
            }
        }
    }

    private void doLogout(){
        if (!mCallback.getBooktabApplication().getInternetHelper().checkConnectivity()) {
            Toast.makeText(getActivity(), "Impossibile contattare il server", Toast.LENGTH_LONG).show();
        }
        else{
            // The confirmation cannot be dismissed by tapping outside it; only "Procedi" runs
            // executeLogout.
            new AlertDialog.Builder(getActivity())
            .setMessage("Scollegando il tuo account non avrai più accesso ai libri ad esso collegati e le tue note e operazioni sul libro verranno eliminate")
            .setCancelable(false)
            .setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    executeLogout();
                }
            })
            .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .create().show();
        }
    }

	public void executeLogin(final String username, final String password) {
        // The progress bar shown here is hidden by doShowErrorLogin or closeAndReloadParent, or by
        // the handler when the fragment has lost its activity.
        mCallback.doChangeProgessBarVisibility(true); 

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the listener callbacks only post to mHandler and
                // never touch views directly.
                mCallback.getAccountManager().editorAccountLogin(new OnLoginListener() {
                	@Override
                	public void onLoginSuccess(JSONObject data) {
                		/* Use only "onLogin" instead */
                	}

                    @Override
                    public void onLoginError(int errorId, String errorMessage) {
                        Log.e("BOOKTAB", "Fallito login");
                        // Error id -100 is shown as a fixed message; any other id shows the
                        // message it came with.
                        if(errorId == -100){
                            mHandler.loginFailed("Login non riuscito");
                        }else{
                        	mHandler.loginFailed(errorMessage);
                        }
                    }

					@Override
					public void onLogin(boolean thereIsNotes) {
						//Al termine del login, se presente, resetto l'errore dell'editor
						resetErrorChangedPasswordPublisherCodePreference(mEditore.getId());
						mHandler.loginDone(); 
						
					}
                }, username, password, mEditore.getId());
            }
        };
        new Thread(r).start();
    }
	private void executeLogout() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs synchronously on the worker; a BooktabException turns into a
                    // logoutFailed message carrying its text.
                    mCallback.getAccountManager().editorAccountLogout(mEditore.getId());
                    mHandler.logoutDone();
                } catch (BooktabException e) {
                    mHandler.logoutFailed(e.getMessage());
                }
            }
        };
        new Thread(r).start();
    }
	/**
	 * Static with a weak reference so queued messages do not keep the fragment alive.
	 * handleMessage drops a message when the fragment is gone; when only the panel was closed, the
	 * host's progress bar is hidden and, after a login or logout, the host is refreshed.
	 */
	static class LoginHandler extends Handler {
        /**
         * Values of Message.what, sent by the four helper methods below and dispatched in
         * handleMessage.
         */
        static final int MSG_LOGIN_COMPLETED = 0;
        static final int MSG_LOGIN_FAILED = 1;
        static final int MSG_LOGOUT_COMPLETED = 2;
        static final int MSG_LOGOUT_FAILED = 3;
        private final WeakReference<EditoriFragment> mTarget;
        LoginHandler(EditoriFragment target) {
            mTarget = new WeakReference<EditoriFragment>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected fragment means there is nothing left to update, so the message is
            // dropped.
            EditoriFragment target = mTarget.get();
            if (target == null) {
                return;
            }
            // The fragment object is alive but detached; for a login or logout completion the host
            // is still updated, while failure messages are discarded.
            if (target.getActivity() == null) {
                // mCallback was assigned from an Activity in onAttach, so the cast holds; a
                // destroyed host is left untouched.
                if (!((Activity) target.mCallback).isDestroyed()) {
                    target.mCallback.doChangeProgessBarVisibility(false);
                    if (msg.what == MSG_LOGIN_COMPLETED || msg.what == MSG_LOGOUT_COMPLETED)
                        target.mCallback.doRefresh();
                }
                return;
            }
            switch (msg.what) {
                case MSG_LOGIN_COMPLETED:
                    target.onSuccessfulLogin();
                    break;
                case MSG_LOGIN_FAILED:
                    target.doShowErrorLogin((String) msg.obj);
                    break;
                case MSG_LOGOUT_COMPLETED:
                    target.onSuccessfulLogout();
                    break;
                case MSG_LOGOUT_FAILED:
                    target.doShowErrorLogout((String) msg.obj);
                    break;
            }
        }

        public void loginDone() {
            sendEmptyMessage(MSG_LOGIN_COMPLETED);
        }
        public void logoutDone() {
            sendEmptyMessage(MSG_LOGOUT_COMPLETED);
        }
        public void loginFailed(String errorMessage) {
            Message completeMessage = new Message();
            completeMessage.what = MSG_LOGIN_FAILED;
            // The error text travels in obj and is cast back to String in handleMessage.
            completeMessage.obj = errorMessage;
            sendMessage(completeMessage);
        }
        public void logoutFailed(String errorMessage) {
            Message completeMessage = new Message();
            completeMessage.what = MSG_LOGOUT_FAILED;
            completeMessage.obj = errorMessage;
            sendMessage(completeMessage);
        }
    }
	
    private void lockLoginForm(boolean lock) {
        // Needs the login form views to be assigned, which holds only when the login layout was
        // built.
        mUsername.setEnabled(!lock);
        mPassword.setEnabled(!lock);
        mLoginButton.setEnabled(!lock);
    }

    private void onSuccessfulLogin() {
        Toast.makeText(getActivity(), "Connessione effettuata!", Toast.LENGTH_LONG).show();
        closeAndReloadParent();
    }

    private void onSuccessfulLogout() {
        Toast.makeText(getActivity(), "Disconnessione effettuata!", Toast.LENGTH_LONG).show();
        closeAndReloadParent();
    }

    private void closeAndReloadParent() {
        // Order: hide the progress bar, refresh the host, reload the account menu fragment if it
        // is present under "f_menu_account", then close this panel.
        mCallback.doChangeProgessBarVisibility(false); 
        mCallback.doRefresh();
        Fragment f = mCallback.getFragmentManager().findFragmentByTag("f_menu_account");
        if (f != null) {
            ((MenuAccountFragment) f).reload();
        }
        openCloseEditoriFragment();
    }

    private void doShowErrorLogin(String message) {
        // Unlocks the form so the user can retry after reading the error.
        lockLoginForm(false);
        mCallback.doChangeProgessBarVisibility(false); 
        new AlertDialog.Builder(getActivity())
        .setMessage(message)
        .setCancelable(true)
        .setTitle("Errore")
        .setPositiveButton("Chiudi",null)
        .create().show();
    }

    private void doShowErrorLogout(String message) {
        mCallback.doChangeProgessBarVisibility(false); 
        new AlertDialog.Builder(getActivity())
        .setMessage(message)
        .setCancelable(true)
        .setTitle("Errore")
        .setPositiveButton("Chiudi",null)
        .create().show();
    }
    
	
	/*
	 * Ritorna se per quell'editore deve essere mostrato il segnale di utente per inserire le credenziali
	 */
	public boolean getErrorPublisherCodePreference(int editorId){
		// The flag is stored per publisher under "cod_editore_" plus the id, for example
		// "cod_editore_7", and defaults to false when absent.
		SharedPreferences errorBooksPreference=mContext.getSharedPreferences("error_books_preference", Context.MODE_PRIVATE);
		boolean error40=errorBooksPreference.getBoolean("cod_editore_"+editorId, false);
		
		return error40;
	}
	
	
	/*
	 * Metodo per resettare l'errore dell'editore specificato
	 */
	private void resetErrorChangedPasswordPublisherCodePreference(int editorId){
		SharedPreferences errorBooksPreference=mContext.getSharedPreferences("error_books_preference", Context.MODE_PRIVATE);
		
		Editor editor=errorBooksPreference.edit();
		
		editor.putBoolean("cod_editore_"+editorId,false);
		// commit writes synchronously, so the flag is already cleared when onLogin posts
		// loginDone.
		editor.commit();
	}	
}
