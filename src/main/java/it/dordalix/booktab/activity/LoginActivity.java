/*
 * Runs a screen with two forms, one to sign in and one to sign up. Each form checks connectivity
 * and input on the main thread, locks its fields, then starts a new thread for the account call.
 * The outcome comes back as a message through LoginHandler, which calls the matching method on the
 * activity on the main thread. On success, if a different user was last signed in, local data is
 * wiped first; then credentials are stored, push registration starts on yet another thread, and
 * the main activity opens while this one finishes. mLoginTest is written by the login worker
 * thread before the success message is sent, and read only after that message arrives.
 */
package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.events.base.LoginEvent;
import it.dordalix.booktab.element.LoginTest;
import it.dordalix.booktab.interfaces.OnLoginListener;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.CropManager;
import it.dordalix.booktab.manager.ErrorManager;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.impl.EmptyResponse;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private static final String TAG = "Booktab.LA";
	
	/**
	 * Holds the activity itself, so anonymous listeners and worker threads can reach a Context
	 * without qualifying this.
	 */
	private Context mContext;
	private AccountManager mAccountManager;
	private BooktabApiAAHCProvider mBooktabApiProvider;
	
	/**
	 * Stays null until a login succeeds. onSuccessfulLogin and completeLogin dereference it, so
	 * they must only run after the login callback has filled it.
	 */
	private LoginTest mLoginTest = null;
	
	private EditText mUsername;
	private EditText mPassword;
	private Button mLoginButton;
	
	private EditText mRegisterUsername;
	private EditText mRegisterUsernameCheck;
	private EditText mRegisterPassword;
	private EditText mRegisterPasswordCheck;
	private Button mRegisterButton;
	
	// Handler per riportare i risultati sul thread principale
	LoginHandler mHandler = new LoginHandler(this);
	/**
	 * Keeps the activity only through a WeakReference, so queued messages do not hold a finished
	 * activity in memory. The field is built while the activity is constructed on the main thread,
	 * so the handler is bound to the main looper. Worker threads can therefore post to it, and the
	 * UI is still touched only on the main thread.
	 */
	static class LoginHandler extends Handler {
		private final WeakReference<LoginActivity> mTarget;
		
		final static int MSG_LOGIN_COMPLETED = 0;
		final static int MSG_LOGIN_FAILED = 1;
		final static int MSG_REGISTER_COMPLETED = 2;
		final static int MSG_REGISTER_FAILED = 3;
		
		LoginHandler(LoginActivity t) {
			this.mTarget = new WeakReference<LoginActivity>(t);
		}
		
		@Override
		public void handleMessage(Message msg) {
			LoginActivity target = mTarget.get();
			// Once the activity has been collected, any late result is dropped.
			if (target == null) {
				return;
			}
			// Values other than the four constants fall through the switch and are ignored.
			switch (msg.what) {
			case MSG_LOGIN_COMPLETED:
				target.onSuccessfulLogin();
				break;
			case MSG_LOGIN_FAILED:
				// For failure messages, obj must be the String description. loginDone puts an
				// empty string in obj and registerDone leaves it unset, and neither success branch
				// reads it.
				String description1 = (String) msg.obj;
				target.doShowErrorLogin(description1);
				break;
			case MSG_REGISTER_FAILED:
				String description2 = (String) msg.obj;
				target.doShowRegisterError(description2);
				break;
			case MSG_REGISTER_COMPLETED:
				target.onSuccessfulRegister();
				break;
			}
		}
		
		/**
		 * Called from the login worker thread. sendMessage only queues the message, so
		 * onSuccessfulLogin runs later on the main thread.
		 */
		public void loginDone() {
			Message msg = new Message();
			msg.what = MSG_LOGIN_COMPLETED;
			msg.obj = "";
			sendMessage(msg);
		}
		
		public void loginFailed(String description) {
			Message msg = new Message();
			msg.what = MSG_LOGIN_FAILED;
			msg.obj = description;
			sendMessage(msg);
		}
		
		public void registerDone() {
			Message msg = new Message();
			msg.what = MSG_REGISTER_COMPLETED;
			sendMessage(msg);
		}
		
		public void registerFailed(String description) {
			Message msg = new Message();
			msg.what = MSG_REGISTER_FAILED;
			msg.obj = description;
			sendMessage(msg);
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, or the framework rejects it with
		// an exception.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminate(true);
		
		setContentView(R.layout.login);

		// The spinner stays hidden until one of the forms is locked.
		setProgressBarIndeterminateVisibility(false);
		
		mContext = this;
		mAccountManager = new AccountManager(this);
		mBooktabApiProvider = new BooktabApiAAHCProvider(this);


		mUsername = (EditText) findViewById(R.id.login_email);
		mPassword = (EditText) findViewById(R.id.login_password);

		mLoginButton = (Button) findViewById(R.id.btn_login);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doLogin();
			}
		});
		
		
		mRegisterUsername = (EditText) findViewById(R.id.register_email);
		mRegisterUsernameCheck = (EditText) findViewById(R.id.register_confirm_email);
		mRegisterPassword = (EditText) findViewById(R.id.register_password);
		mRegisterPasswordCheck = (EditText) findViewById(R.id.register_password_check);
		
		mRegisterButton = (Button) findViewById(R.id.btn_register);
		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doRegister();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login_menu, menu);
		return true;
	}

	/**
	 * The close item leaves the screen without signing in and goes straight to the main activity.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mn_chiudi:
			doOpenMainActivity();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Blocca la maschera
	 */
	private void lockLoginForm(boolean lock) {
		// Both forms share the one window spinner, so locking or unlocking either form switches
		// the same indicator.
		setProgressBarIndeterminateVisibility(lock);
		mUsername.setEnabled(!lock);
		mPassword.setEnabled(!lock);
		mLoginButton.setEnabled(!lock);
	}

	/**
	 * Blocca la maschera di registrazione
	 */
	private void lockRegisterForm(boolean lock) {
		setProgressBarIndeterminateVisibility(lock);
		mRegisterUsername.setEnabled(!lock);
		mRegisterUsernameCheck.setEnabled(!lock);
		mRegisterPassword.setEnabled(!lock);
		mRegisterPasswordCheck.setEnabled(!lock);
		mRegisterButton.setEnabled(!lock);
	}

	
	/**
	 * Procedura di registrazione di uno utente
	 */
	private void doRegister() {
		// Connectivity is checked before anything is locked, so this branch has nothing to unlock.
		if (!((BooktabApplication) getApplication()).getInternetHelper().checkConnectivity()) {
			new AlertDialog.Builder(this).setMessage("Impossibile connettersi a internet.\nVerificare la connessione.").setCancelable(true)
					.setTitle("Attenzione").setPositiveButton("Chiudi", null).create().show();
			return;
		}
		// The form is locked before validation starts. Each failed check below must unlock it
		// again before returning, or it would stay disabled.
		lockRegisterForm(true);
		
		final String username = mRegisterUsername.getText().toString().toLowerCase(Locale.ITALIAN);
		String check_username = mRegisterUsernameCheck.getText().toString().toLowerCase(Locale.ITALIAN);
		final String password = mRegisterPassword.getText().toString();
		String check_password = mRegisterPasswordCheck.getText().toString();
		
		// The empty check runs after lowercasing, and a value made only of spaces is not treated
		// as empty.
		if (username.equals("") || password.equals("")) {
			new AlertDialog.Builder(this).setMessage("Lo username e la password devono essere compilati.").setCancelable(true).setTitle("Attenzione")
					.setPositiveButton("Chiudi", null).create().show();
			lockRegisterForm(false);
			return;
		}
		
		if (!username.equals(check_username)) {
			new AlertDialog.Builder(this).setMessage("Gli indirizzi e-mail non coincidono.").setCancelable(true).setTitle("Attenzione")
					.setPositiveButton("Chiudi", null).create().show();
			lockRegisterForm(false);
			return;
		}
		
		if (!password.equals(check_password)) {
			new AlertDialog.Builder(this).setMessage("Le password non coincidono.").setCancelable(true).setTitle("Attenzione")
					.setPositiveButton("Chiudi", null).create().show();
			lockRegisterForm(false);
			return;
		}
		
		
		String lastUser = mAccountManager.getLastValidUsername();
		if (lastUser.equals("") || lastUser.toLowerCase(Locale.ITALIAN).equals(username)) {
			executeRegister(username, password);
			return;
		}
		
		// The dialog cannot be dismissed by tapping away, so the user must choose. Annulla unlocks
		// the form. Procedi starts the registration, and the wipe itself happens later in
		// onSuccessfulRegister.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(getString(R.string.error_login_utente_diverso, lastUser))
		.setCancelable(false)
		.setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				executeRegister(username, password);
			}
		})
		.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				lockRegisterForm(false);
				dialog.cancel();
			}
		})
		.create();
		dialog.show();
	}
	
	
	/**
	 * Procedura di login
	 */
	private void doLogin() {
		if (!((BooktabApplication) getApplication()).getInternetHelper().checkConnectivity()) {
			new AlertDialog.Builder(this).setMessage("Impossibile connettersi a internet.\nVerificare la connessione.").setCancelable(true)
					.setTitle("Attenzione").setPositiveButton("Chiudi", null).create().show();
			return;
		}
		lockLoginForm(true);
		// Only the username is lowercased; the password is sent exactly as typed.
		String username = mUsername.getText().toString().toLowerCase(Locale.ITALIAN);
		String password = mPassword.getText().toString();

		if (username.equals("") || password.equals("")) {
			new AlertDialog.Builder(this).setMessage("Lo username e la password devono essere compilati").setCancelable(true).setTitle("Attenzione")
					.setPositiveButton("Chiudi", null).create().show();
			lockLoginForm(false);
			return;
		}
		executeLogin(username, password);
	}

	/**
	 * Esegue il login in un thread separato
	 */
	public void executeLogin(final String username, final String password) {
		// Each click starts a new thread for the network call. The form lock set in doLogin is
		// what keeps a second click from starting another one.
		Runnable runnable = new Runnable() {
			public void run() {
				mAccountManager.testLogin(username, password, new OnLoginListener() {
					
					public void onLoginSuccess(JSONObject data) {
						if (data == null) return;
						
						// Popolo l'oggetto mLoginTest e lo mando al completamento del login
						mLoginTest = new LoginTest();
						// When the server sends a user object, its username and login type are
						// used. Otherwise the typed username and login type 0 are used.
						if (data.has("user")) {
							JSONObject user_data = data.optJSONObject("user");
							mLoginTest.username = user_data.optString("username");
							mLoginTest.login_type = user_data.optInt("logged_with");
						}
						else {
							mLoginTest.username = username;
							mLoginTest.login_type = 0;
						}
						
						// Ruolo dell'utente, predefinito "student"
						mLoginTest.role = data.optString("role", "student");
						Log.d(TAG, "Login OK: " + username + " vs " + mLoginTest.username);
						
						// mLoginTest is fully filled before this call, so the main thread sees
						// complete data when it handles the message.
						mHandler.loginDone();
					}
					
					// This callback is deliberately empty; only onLoginSuccess and onLoginError
					// drive the flow.
					public void onLogin(boolean flag) {}

					public void onLoginError(int code, String description) {
						// The server's description is passed through unchanged and shown in the
						// error dialog.
						mHandler.loginFailed(description);
					}
					
				});

			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * Registra l'utente passato
	 * @param username
	 * @param password
	 */
	public void executeRegister(final String username, final String password) {
		Runnable runnable = new Runnable() {
			public void run() {
				mAccountManager.registerAccount(username, password, new EmptyResponse() {
					@Override
					public void done(Boolean result) {
						// A false result carries no server text, so a fixed description is posted
						// instead.
						if (result) {
							mHandler.registerDone();
						} else {
							mHandler.registerFailed("Unkown");
						}
					}
				}, new AAHC.ErrorListener() {
					@Override
					public void onError(Exception e) {
						// Only an HttpException carries a response body; any other exception
						// reports just its own message.
						if (e instanceof HttpException) {
							HttpException exception = (HttpException) e;
							String body = exception.getBody();
							Log.d("errore registrazione: " + body);
							// Preference order is: the ErrorManager text for the numeric "error"
							// code, then the body's "description", then the exception message. For
							// example, {"error":"12","description":"x"} shows the text
							// ErrorManager holds for 12, or "x" if it holds none.
							if (body != null) {
								try {
									JSONObject json = new JSONObject(body);
									String error = json.getString("error");
									// The body's "error" field is parsed as an integer code for
									// ErrorManager. A non-numeric value throws
									// NumberFormatException, which the catch below handles.
									String message = ErrorManager.getInstance().get(Integer.parseInt(error));
									if (message != null) {
										mHandler.registerFailed(message);
										return;
									}
									String description = json.getString("description");
									if (description != null) {
										mHandler.registerFailed(description);
										return;
									}
								} catch (JSONException | NumberFormatException e1) {
									// non è il json che mi aspettavo, uso il messaggio dell'eccezione
								}
							}
							// Also reached when the body is missing or cannot be parsed, since the
							// catch above falls through to this line.
							mHandler.registerFailed(e.getMessage());
						} else {
							mHandler.registerFailed(e.getMessage());
						}
					}
				});
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * Procedura di registrazione utenza per il servizio push
	 */
	private void registerToken() {
		// The registration id is read on the main thread before the worker starts. If it is empty,
		// the worker asks GCM to register; otherwise it sends the stored id to the backend
		// together with the current account.
		final String registrationId = GCMRegistrar.getRegistrationId(this);
		
		Runnable registerToken = new Runnable() {
			public void run() {
				try {
					if (registrationId.equals("")) {
						Log.v(TAG, "Registering on GCM ");
						GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID");
					}
					else {
						Log.v(TAG, "Registering on booktab ");
						mBooktabApiProvider.doRegisterDevice(mAccountManager.getAccount(), registrationId);
					}
				}
				catch (Exception e) {
					Log.e(TAG, "errore registrando token: " + e.getMessage());
				}
			}
		};
		Thread thread = new Thread(registerToken);
		thread.start();
	}
	
	/**
	 * Segue il flusso per la registrazione di un nuovo utente
	 */
	private void onSuccessfulRegister() {
		// The register fields still hold the submitted values, because they stayed locked while
		// the request ran.
		String username = mRegisterUsername.getText().toString().toLowerCase(Locale.ITALIAN);
		String password = mRegisterPassword.getText().toString();
		
		String lastUser = mAccountManager.getLastValidUsername();
		// The user already confirmed the switch in doRegister, so the wipe runs here with no
		// further prompt.
		if (!lastUser.equals("") && !lastUser.toLowerCase(Locale.ITALIAN).equals(username)) {

			Log.d(TAG, "Switch utente " + username + " > " + lastUser + " pulizia totale!");
			clearAll();
			
		}

		// Registro già le credenziali dell'account sull'account manager
		mAccountManager.setLogin(username, password, username, 0, "");

		registerToken();
		
		doOpenMainActivity();
	}
	
	private void doShowRegisterError(String description) {
		lockRegisterForm(false);
		new AlertDialog.Builder(mContext).setMessage(description).setCancelable(true).setTitle("Errore").setPositiveButton("Chiudi", null).create()
				.show();
	}
	
	/**
	 * Elimina tutti i dati nell'app
	 */
	private void clearAll() {
		// Removes the local files folder first, then volume copies and volumes, units, unit
		// resources, crops, and finally app data and saved states.
		FileUtil.deleteDirectory(((BooktabApplication) getApplication()).getLocalPath());
		
		VolumeManager mVolumeManager = new VolumeManager(mContext);
		mVolumeManager.deleteAllCopies();
		mVolumeManager.deleteAll();
		
		new UnitManager(mContext).deleteAll();
		new UnitResourceManager(mContext).deleteAll();
		new CropManager(mContext).deleteAll();
		
		AppManager appManager = new AppManager((BooktabApplication) getApplication());
		appManager.clearApp();
		appManager.clearStates();
	}
	
	/**
	 * Segue il flusso di operazioni per un nuovo accesso
	 */
	private void onSuccessfulLogin() {
		
		// The comparison uses the username returned by the server, not the typed one, and ignores
		// case on both sides.
		String lastUser = mAccountManager.getLastValidUsername();
		if (lastUser.equals("") || lastUser.toLowerCase(Locale.ITALIAN).equals(mLoginTest.username.toLowerCase(Locale.ITALIAN))) {
			completeLogin();
			return;
		}
		
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.error_login_utente_diverso, lastUser))
				.setCancelable(false)
				.setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						completeLogin();
					}
				})
				.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						lockLoginForm(false);
						dialog.cancel();
					}
				})
				.create();
		dialog.show();
	}
	
	/**
	 * Completa la procedura di login
	 */
	private void completeLogin() {
		// The typed username, lowercased, and the password are stored as credentials. The server's
		// username is stored separately as the account name.
		String username = mUsername.getText().toString().toLowerCase(Locale.ITALIAN);
		String password = mPassword.getText().toString();
		
		String lastUser = mAccountManager.getLastValidUsername();
		// Only the confirmed path through the dialog can get here with a different user. On the
		// direct path from onSuccessfulLogin this check is always false.
		if (!lastUser.equals("") && !lastUser.toLowerCase(Locale.ITALIAN).equals(mLoginTest.username.toLowerCase(Locale.ITALIAN))) {

			Log.d(TAG, "Switch utente " + username + " > " + lastUser + " pulizia totale!");
			clearAll();
			
		}
		
		// Registro già le credenziali dell'account sull'account manager
		mAccountManager.setLogin(username, password, mLoginTest.username, mLoginTest.login_type, mLoginTest.role);
		
		// Stesso utente: ripristina le copie dei volumi
		if (lastUser.equals(mLoginTest.username)) {
			VolumeManager mVolumeManager = new VolumeManager(mContext);
			// Current volume records are cleared before the saved copies are restored, and the
			// copies are deleted once restored.
			mVolumeManager.deleteAll();
			mVolumeManager.restoreCopies();
			mVolumeManager.deleteAllCopies();
			
			// Ripristina l'ultimo timestamp
			mAccountManager.setTimestamp(mAccountManager.getLastTimestamp());
		}
		else {
			mAccountManager.setTimestamp("0");
		}
		

		BooktabApplication mApp = ((BooktabApplication) getApplication());
		
		// The event takes the session id from the application, and the username and role from the
		// server response.
		LoginEvent mEvent = new LoginEvent(
				mContext,
				mApp.getSessionId(),
				mLoginTest.username,
				mLoginTest.role
				);
		
		// Push registration runs on its own thread, so the main activity opens without waiting for
		// it.
		registerToken();
		
		doOpenMainActivity();
	}
	
	private void doShowErrorLogin(String description) {
		// The form is unlocked before the dialog opens, so the user can edit and retry as soon as
		// it closes.
		lockLoginForm(false);
		new AlertDialog.Builder(mContext).setMessage(description).setCancelable(true).setTitle("Errore").setPositiveButton("Chiudi", null).create()
				.show();
	}
	
	private void doOpenMainActivity() {
		MainActivity.launchMainActivity(this);
		// finish removes this activity from the back stack, so Back from the main screen does not
		// return to the login form.
		finish();
	}
	
}
