/*
 * Runs a three-step sign-in screen: a chooser step, an email/password login step and a
 * registration step, swapped inside one root view with a fade and restored after recreation.
 * Network calls run on worker threads and report back through LoginHandler, which calls the
 * success handlers or shows error dialogs on the main thread. Login happens in two stages:
 * executeLogin tests the credentials and fills mLoginTest, then completeLogin performs the real
 * login, so mLoginTest must be set before that stage runs. When someone other than the last valid
 * user signs in or registers, clearAll wipes local data before the new login is stored. Both
 * success paths then register the push token and open the main activity.
 */
package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.transition.Fade;
import androidx.transition.Scene;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.gcm.GCMRegistrar;

import it.dordalix.booktab.BooktabBaseActivity;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.events.base.LoginEvent;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.element.LoginTest;
import it.dordalix.booktab.interfaces.OnLoginListener;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.CropManager;
import it.dordalix.booktab.manager.ErrorManager;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.impl.EmptyResponse;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginNgActivity extends BooktabBaseActivity {
    /**
     * Bundle key for the current step. The K_SCENE values map 1 to the chooser, 2 to the login
     * scene and 3 to the registration scene.
     */
    private static final String K_CURRENT_SCENE = "K_CURRENT_SCENE";
    private static final int K_SCENE_1 = 1;
    private static final int K_SCENE_2 = 2;
    private static final int K_SCENE_3 = 3;
    /**
     * Only the scenes' enter actions change this, so it matches the scene on screen. onBackPressed
     * and both state-saving overloads read it.
     */
    private int mCurrentScene = K_SCENE_1;

    /**
     * Root view that holds whichever of the three scenes is current.
     */
    private ViewGroup mSceneRoot;
    private Scene mSceneLogin1;
    private Scene mSceneLogin2;
    private Scene mSceneLogin3;
    private Transition mFadeTransition;

    private AccountManager mAccountManager;

    /**
     * Written by executeLogin's success callback on a worker thread and read later by
     * onSuccessfulLogin and completeLogin. It stays null until a credential test succeeds.
     */
    private LoginTest mLoginTest = null;

    /**
     * Built during construction on the main thread, so its no-argument Handler constructor binds
     * it to the main looper. Worker threads can therefore reach views only through its messages.
     */
    LoginHandler mHandler = new LoginHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_ng);

        mAccountManager = new AccountManager(this);

        mSceneRoot = (ViewGroup) findViewById(R.id.scene_root);

        // Entering a scene inflates its layout into the root again, so each enter action must look
        // up the views and bind the listeners anew. findViewById there finds the views of the
        // newly entered layout.
        mSceneLogin1 = Scene.getSceneForLayout(mSceneRoot, R.layout.login_step_1, this);
        mSceneLogin1.setEnterAction(new Runnable() {
            @Override
            public void run() {
                Log.d("mSceneLogin1 EnterAction");
                mCurrentScene = K_SCENE_1;
                onCreateLogin1();
            }
        });
        mSceneLogin2 = Scene.getSceneForLayout(mSceneRoot, R.layout.login_step_2, this);
        mSceneLogin2.setEnterAction(new Runnable() {
            @Override
            public void run() {
                Log.d("mSceneLogin2 EnterAction");
                mCurrentScene = K_SCENE_2;
                onCreateLogin2();
            }
        });
        mSceneLogin3 = Scene.getSceneForLayout(mSceneRoot, R.layout.login_step_3, this);
        mSceneLogin3.setEnterAction(new Runnable() {
            @Override
            public void run() {
                Log.d("mSceneLogin3 EnterAction");
                mCurrentScene = K_SCENE_3;
                onCreateRegisterView();
            }
        });

        // One Fade is shared by every move between scenes.
        mFadeTransition = new Fade();

        // Restores the saved step after recreation. For example, a saved 3 reopens the
        // registration scene, and any value other than 2 or 3 falls to the chooser.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(K_CURRENT_SCENE)) {
            mCurrentScene = savedInstanceState.getInt(K_CURRENT_SCENE);
        }

        // Entering a scene runs its enter action, which sets mCurrentScene again and binds that
        // scene's controls.
        switch (mCurrentScene) {
            case K_SCENE_2:
                TransitionManager.go(mSceneLogin2, mFadeTransition);
                break;
            case K_SCENE_3:
                TransitionManager.go(mSceneLogin3, mFadeTransition);
                break;
            case K_SCENE_1:
            default:
                TransitionManager.go(mSceneLogin1, mFadeTransition);
                break;
        }

    }

    /**
     * Both save overloads store the step, so it survives whichever path the system uses.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("Saving instance state. Current Scene: " + mCurrentScene);
        outState.putInt(K_CURRENT_SCENE, mCurrentScene);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Log.d("Saving instance state. Current Scene: " + mCurrentScene);
        outState.putInt(K_CURRENT_SCENE, mCurrentScene);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Binds the chooser scene. Its two buttons lead to the login or the registration step, and
     * with ZD disabled the heading text is swapped for one without it.
     */
    private void onCreateLogin1() {
        if(!mApplication.isZDEnabled()){
            TextView view = (TextView)findViewById(R.id.tv_login_with);
            view.setText(R.string.login_text_without_zd);
        }

        Button bt;
        bt = (Button) findViewById(R.id.btn_login_2);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransitionManager.go(mSceneLogin2, mFadeTransition);
            }
        });

        bt = (Button) findViewById(R.id.btn_login_3);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransitionManager.go(mSceneLogin3, mFadeTransition);
            }
        });
    }

    /**
     * From the login or registration step, Back returns to the chooser, whose enter action resets
     * mCurrentScene to 1. From the chooser it opens the main activity before finishing, rather
     * than only closing this screen.
     */
    @Override
    public void onBackPressed() {
        if ((mCurrentScene == K_SCENE_2) || (mCurrentScene == K_SCENE_3)) {
            TransitionManager.go(mSceneLogin1, mFadeTransition);
        } else {
            MainActivity.launchMainActivity(this);
            finish();
        }
    }


    private void onCreateLogin2() {
        TextView forgotPasswordBtn = (TextView) findViewById(R.id.tv_lost_password);
        // Adds the underline flag with OR, so the paint flags already set on the view are kept.
        forgotPasswordBtn.setPaintFlags(forgotPasswordBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView whatsZdBtn = (TextView) findViewById(R.id.tv_whats_zd);
        whatsZdBtn.setPaintFlags(whatsZdBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        Button bt;
        // The login button validates the form and starts the credential test through doLogin.
        bt = (Button) findViewById(R.id.btn_login);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        // With ZD disabled the whole ZD row is hidden.
        if(!mApplication.isZDEnabled()){
            View firstLine = findViewById(R.id.ll_zd);
            firstLine.setVisibility(View.GONE);
        } else {
            // Login with ZD first shows a confirmation warning that the current account will be
            // removed. Only OK continues to onZainoDigitaleLogin, and the negative callback does
            // nothing.
            bt = (Button) findViewById(R.id.btn_login_with_zd);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.dialogBuilder(mContext,
                            "ATTENZIONE",
                            "Accedendo con un account Zaino Digitale, l'account utilizzato per accedere a Booktab verrà rimosso dal dispositivo.",
                            new DialogUtil.dialogCallback() {
                                @Override
                                public void onNegativePressed() {

                                }

                                @Override
                                public void onOkPressed() {
                                    onZainoDigitaleLogin();
                                }
                            }, false, true);

                }
            });

        }
    }

    /**
     * Carries results from worker threads to the main thread. The four what codes route to the two
     * success handlers or to the two error dialogs.
     */
    static class LoginHandler extends Handler {
        static final int MSG_LOGIN_COMPLETED = 0x0;
        static final int MSG_LOGIN_FAILED = 0x1;
        static final int MSG_REGISTER_COMPLETED = 0x2;
        static final int MSG_REGISTER_FAILED = 0x3;
        /**
         * Held weakly so that pending messages don't keep a destroyed activity alive.
         */
        private final WeakReference<LoginNgActivity> mTarget;

        LoginHandler(LoginNgActivity target) {
            mTarget = new WeakReference<LoginNgActivity>(target);
        }

        @Override
        public void handleMessage(Message m) {
            LoginNgActivity t = mTarget.get();
            // If the activity has already been collected, the message is dropped.
            if (t == null) {
                return;
            }
            switch (m.what) {
                case MSG_LOGIN_COMPLETED:
                    t.onSuccessfulLogin();
                    break;

                case MSG_LOGIN_FAILED:
                    // For both failure codes, obj holds the text shown in the error dialog.
                    t.doShowErrorLogin((String) m.obj);
                    break;

                case MSG_REGISTER_COMPLETED:
                    t.onSuccessfulRegister();
                    break;

                case MSG_REGISTER_FAILED:
                    t.doShowRegisterError((String) m.obj);
                    break;

            }
        }

        public void loginDone() {
            Message msg = new Message();
            msg.what = LoginHandler.MSG_LOGIN_COMPLETED;
            // obj is set to an empty string here, but handleMessage never reads it for this code.
            msg.obj = "";
            this.sendMessage(msg);
        }

        public void loginFailed(String status) {
            Message msg = new Message();
            msg.what = LoginHandler.MSG_LOGIN_FAILED;
            msg.obj = status;
            this.sendMessage(msg);
        }

        public void registerDone() {
            // Sent with no payload because onSuccessfulRegister reads the credentials back from
            // the form.
            this.sendEmptyMessage(LoginHandler.MSG_REGISTER_COMPLETED);
        }

        public void registerFailed(String status) {
            Message msg = new Message();
            msg.what = LoginHandler.MSG_REGISTER_FAILED;
            msg.obj = status;
            this.sendMessage(msg);
        }
    }

    private void onZainoDigitaleLogin() {
        // Offline, the alert is shown and the user stays here. Online, the ZD screen starts and
        // this activity finishes, so Back does not return to it.
        if (isOnline()) {
            Intent intent = new Intent(this, ZainoDigitaleActivity.class);
            startActivity(intent);
            finish();
        } else {
            alertNoConnection();
        }
    }

    private void alertNoConnection() {
        // Shared no-connection alert. The positive button has a null listener, so it only
        // dismisses the dialog.
        new AlertDialog.Builder(this).setMessage("Impossibile connettersi a internet.\nVerificare la connessione.").setCancelable(true).setTitle("Attenzione").setPositiveButton("Chiudi", null).create().show();
    }

    ///////////////////////////////////////////////
    // Registrazione
    ///////////////////////////////////////////////
    private void onCreateRegisterView() {
        // Binds the register button each time the registration scene is entered.
        View bt = findViewById(R.id.btn_register);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegister();
            }
        });
    }

    private void onRegister() {
        // Connectivity is checked before locking the form, so an offline tap leaves the form
        // editable.
        if (!isOnline()) {
            alertNoConnection();
            return;
        }

        // The form stays locked for the whole attempt. Every early return and doShowRegisterError
        // unlock it, while success leaves it locked because the activity finishes.
        lockRegisterForm(true);

        EditText etEmail;
        EditText etEmail2;
        EditText etPassword;
        EditText etPassword2;
        etEmail = (EditText) findViewById(R.id.et_email);
        etEmail2 = (EditText) findViewById(R.id.et_email2);
        etPassword = (EditText) findViewById(R.id.et_password);
        etPassword2 = (EditText) findViewById(R.id.et_password2);

        final String email = etEmail.getText().toString().toLowerCase(Locale.ITALIAN);
        final String email2 = etEmail2.getText().toString().toLowerCase(Locale.ITALIAN);
        final String password = etPassword.getText().toString();
        final String password2 = etPassword2.getText().toString();

        // check email passowrd
        if (email.equals("") || password.equals("")) {
            new AlertDialog.Builder(this).setMessage("La email e la password devono essere compilati.").setCancelable(true).setTitle("Attenzione").setPositiveButton("Chiudi", null).create().show();
            lockRegisterForm(false);
            return;
        } else if (!email.equals(email2)) {
            new AlertDialog.Builder(this).setMessage("Gli indirizzi e-mail non coincidono.").setCancelable(true).setTitle("Attenzione").setPositiveButton("Chiudi", null).create().show();
            lockRegisterForm(false);
            return;
        } else if (!password.equals(password2)) {
            new AlertDialog.Builder(this).setMessage("Le password non coincidono.").setCancelable(true).setTitle("Attenzione").setPositiveButton("Chiudi", null).create().show();
            lockRegisterForm(false);
            return;
        }

        // An empty last username means there is no earlier account, so no prompt appears.
        // Otherwise a different user, compared case-insensitively, must confirm before
        // registering. The dialog cannot be cancelled, so one of its buttons must be pressed, and
        // cancelling through the button unlocks the form.
        String lastValidUsername = mAccountManager.getLastValidUsername();
        if (!lastValidUsername.equals("") && !lastValidUsername.toLowerCase(Locale.ITALIAN).equals(email)) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.error_login_utente_diverso, lastValidUsername)).setCancelable(false).setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    executeRegister(email, password);
                }
            }).setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    lockRegisterForm(false);
                    dialog.cancel();
                }
            }).create().show();
            return;

        }

        executeRegister(email, password);

    }


    /**
     * Tests the credentials on a new thread. On success it stores the username returned in the
     * response rather than the typed one, plus the login type and the role, then posts loginDone.
     * An error posts the reason as a failure, and onLogin is ignored.
     */
    public void executeLogin(final String username, final String password) {
        Runnable r = new Runnable() {

            @Override
            public void run() {

                mAccountManager.testLogin(username, password, new OnLoginListener() {

                    @Override
                    public void onLoginSuccess(JSONObject response) {
                        if (response == null) return;
                        Log.d("POST checkaccount: " + response.toString());
                        mLoginTest = new LoginTest();
                        if (response != null) {
                            mLoginTest.username = response.optString("username");
                            // optInt yields 0 when "logged_with" is absent, and optString below
                            // falls back to "student" when "role" is absent.
                            mLoginTest.login_type = response.optInt("logged_with");
                        } else {
                            mLoginTest.username = username;
                            mLoginTest.login_type = 0;
                        }
                        mLoginTest.role = response.optString("role", "student");

                        Log.d("Login OK: " + username + " vs " + mLoginTest.username);
                        mHandler.loginDone();
                    }

                    @Override
                    public void onLoginError(int _status, String reason) {
                        mHandler.loginFailed(reason);
                    }

                    @Override
                    public void onLogin(boolean loggedIn) {
                    }
                });

            }
        };
        (new Thread(r)).start();
    }


    /**
     * Registers on a new thread. done(true) posts registerDone, while done(false) posts a fixed
     * generic failure text.
     */
    public void executeRegister(final String username, final String password) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mAccountManager.registerAccount(username, password, new EmptyResponse() {
                    @Override
                    public void done(Boolean success) {
                        if (success) {
                            mHandler.registerDone();
                        } else {
                            mHandler.registerFailed("Unkown");
                        }
                    }
                }, new AAHC.ErrorListener() {
                    @Override
                    public void onError(Exception e) {
                        // For HTTP errors the message is chosen in this order: the text
                        // ErrorManager maps to the numeric "error" code, then the body's
                        // "message", then the exception message. For example, a body of
                        // {"error":"12","message":"x"} with no mapping for 12 yields "x".
                        if (e instanceof HttpException) {
                            HttpException ex = (HttpException) e;
                            String body = ex.getBody();
                            Log.d("errore registrazione: " + body);
                            // A body that is not JSON, lacks these fields or has a non-numeric
                            // code ends in the catch below and then in the generic message below.
                            if (body != null) {
                                try {
                                    JSONObject jsonBody = new JSONObject(body);
                                    String tmp = jsonBody.getString("error");
                                    tmp = ErrorManager.getInstance().get(Integer.parseInt(tmp));
                                    if (tmp != null) {
                                        mHandler.registerFailed(tmp);
                                        return;
                                    }

                                    tmp = jsonBody.getString("message");
                                    if (tmp != null) {
                                        mHandler.registerFailed(tmp);
                                        return;
                                    }
                                } catch (JSONException | NumberFormatException ee) {
                                }

                            }
                            mHandler.registerFailed(ex.getMessage());
                        } else {
                            // Errors that are not HTTP errors show the exception's own message.
                            mHandler.registerFailed(e.getMessage());
                        }
                    }
                });
            }
        };
        (new Thread(r)).start();
    }


    /**
     * Runs on the main thread after the credential test succeeds. It compares the last valid
     * username with the username returned by the server, ignoring case. A different user must
     * confirm before completeLogin runs, and declining re-enables the login form.
     */
    private void onSuccessfulLogin() {
        String lastValidUsername = mAccountManager.getLastValidUsername();
        if ((!lastValidUsername.equals("") && !lastValidUsername.toLowerCase(Locale.ITALIAN).equals(mLoginTest.username.toLowerCase(Locale.ITALIAN)))) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.error_login_utente_diverso, lastValidUsername)).setCancelable(false).setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    completeLogin();
                }
            }).setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    lockLoginForm(false);
                    dialog.cancel();
                }
            }).create().show();
        } else {
            completeLogin();
        }
    }

    private void onSuccessfulRegister() {
        // The credentials are read back from the registration form, which is still locked, so they
        // match what was registered.
        final String username = ((EditText) findViewById(R.id.et_email)).getText().toString().toLowerCase(Locale.ITALIAN);
        final String password = ((EditText) findViewById(R.id.et_password)).getText().toString();

        String lastValidUsername = mAccountManager.getLastValidUsername();
        // Switching to a different user wipes all local data before the new login is stored.
        if ((!lastValidUsername.equals("") && !lastValidUsername.toLowerCase(Locale.ITALIAN).equals(username))) {
            Log.d("Switch utente " + username + " > " + lastValidUsername + " pulizia totale!");
            clearAll();
        }


        // A registered account is stored with the email also as the display username, login type 0
        // and an empty role.
        mAccountManager.setLogin(username, password, username, 0, "");
        registerToken();
        doOpenMainActivity();
    }

    /**
     * Performs the real login with the typed credentials. lastUsername is captured before setLogin
     * runs, so the comparisons below see the previous user.
     */
    private void completeLogin() {
        final String username = ((EditText) findViewById(R.id.et_email)).getText().toString().toLowerCase(Locale.ITALIAN);
        final String password = ((EditText) findViewById(R.id.et_password)).getText().toString();
        final String lastUsername = mAccountManager.getLastValidUsername();

        final Account account = new Account();
        account.setUsername(username);
        account.setPassword(password);
        mApiProvider.doLogin(account, new OnLoginListener() {
            @Override
            public void onLogin(boolean loggedIn) {
                Log.d("doLogin.onLogin: " + loggedIn);
            }

            @Override
            public void onLoginSuccess(JSONObject response) {

                // Repeats the user-switch check with the server-returned username, because this
                // callback can run without the confirmation dialog having been shown.
                if (!lastUsername.equals("") && !lastUsername.toLowerCase(Locale.ITALIAN).equals(mLoginTest.username.toLowerCase(Locale.ITALIAN))) {
                    Log.d("Switch utente " + username + " > " + lastUsername + " pulizia totale!");
                    clearAll();
                }

                mAccountManager.setLogin(username, password, mLoginTest.username, mLoginTest.login_type, mLoginTest.role);
                // This comparison is case-sensitive, unlike the one above. For the same returning
                // user, the local volumes are deleted, their copies are restored and then removed,
                // and the timestamp resumes from the last value; any other user starts from
                // timestamp "0".
                if (lastUsername.equals(mLoginTest.username)) {
                    VolumeManager volumeManager = new VolumeManager(mContext);
                    volumeManager.deleteAll();
                    volumeManager.restoreCopies();
                    volumeManager.deleteAllCopies();
                    mAccountManager.setTimestamp(mAccountManager.getLastTimestamp());
                } else {
                    mAccountManager.setTimestamp("0");
                }

                try {
                    // Each account whose "editor" is greater than 0 is saved through setEditore. A
                    // missing array or a malformed entry stops the loop and is only logged, so
                    // login still completes and entries before the failure stay saved.
                    JSONArray accounts = response.getJSONArray("accounts");
                    for (int i = 0; i < accounts.length(); i++) {
                        JSONObject a = accounts.getJSONObject(i);
                        int editor = a.getInt("editor");
                        if (editor > 0) {
                            mAccountManager.setEditore(a.getString("username"), "", "", editor);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("Something went wrong while retrieving \"accounts\": ", e);
                }
                // The LoginEvent constructor does all the work, and the instance is not kept.
                new LoginEvent(mContext, mApplication.getSessionId(), mLoginTest.username, mLoginTest.role);
                registerToken();

                doOpenMainActivity();
            }

            @Override
            public void onLoginError(int code, String message) {
                // Failures go through the handler, which unlocks the login form and shows the
                // message.
                Log.e("Ops...", message);
                mHandler.loginFailed(message);
            }
        });
    }

    /**
     * Passing true disables the login button and both fields; passing false re-enables them.
     */
    private void lockLoginForm(boolean locked) {
        findViewById(R.id.btn_login).setEnabled(!locked);
        findViewById(R.id.et_email).setEnabled(!locked);
        findViewById(R.id.et_password).setEnabled(!locked);
    }

    /**
     * Same as lockLoginForm, but for the five controls of the registration scene.
     */
    private void lockRegisterForm(boolean locked) {
        findViewById(R.id.btn_register).setEnabled(!locked);
        findViewById(R.id.et_email).setEnabled(!locked);
        findViewById(R.id.et_email2).setEnabled(!locked);
        findViewById(R.id.et_password).setEnabled(!locked);
        findViewById(R.id.et_password2).setEnabled(!locked);
    }


    private void doShowRegisterError(String errorMessage) {
        // Re-enables the form before showing the error, so the user can correct the input and
        // retry.
        lockRegisterForm(false);

        new AlertDialog.Builder(mContext).
                setMessage(errorMessage).
                setCancelable(true).
                setTitle("Errore").
                setPositiveButton("Chiudi", null).
                create().
                show();
    }

    private void doShowErrorLogin(String errorMessage) {
        // Re-enables the login form before showing the error, so the user can correct the input
        // and retry.
        lockLoginForm(false);

        new AlertDialog.Builder(mContext).
                setMessage(errorMessage).
                setCancelable(true).
                setTitle("Errore").
                setPositiveButton("Chiudi", null).
                create().
                show();
    }

    /**
     * Finishing after the launch keeps this screen out of the back stack.
     */
    private void doOpenMainActivity() {
        MainActivity.launchMainActivity(this);
        finish();
    }

    /**
     * Wipes the previous user's local data: the local directory, volume copies and then volumes,
     * units, unit resources, crops, and the app data and states.
     */
    private void clearAll() {
        FileUtil.deleteDirectory(mApplication.getLocalPath());
        VolumeManager volumeManager = new VolumeManager(mContext);
        volumeManager.deleteAllCopies();
        volumeManager.deleteAll();
        (new UnitManager(mContext)).deleteAll();
        (new UnitResourceManager(mContext)).deleteAll();

        (new CropManager(mContext)).deleteAll();
        AppManager app = new AppManager(mApplication);
        app.clearApp();
        app.clearStates();
    }


    /**
     * Connectivity is checked before locking, so an offline tap leaves the form usable. Empty
     * fields unlock the form and stop here; otherwise the credential test starts.
     */
    private void doLogin() {
        if (!isOnline()) {
            alertNoConnection();
            return;
        }

        lockLoginForm(true);


        EditText etEmail;
        EditText etPassword;
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);

        final String email = etEmail.getText().toString().toLowerCase(Locale.ITALIAN);
        final String password = etPassword.getText().toString();

        // check email passowrd
        if (email.equals("") || password.equals("")) {
            new AlertDialog.Builder(this).
                    setMessage("Lo username e la password devono essere compilati").
                    setCancelable(true).
                    setTitle("Attenzione").
                    setPositiveButton("Chiudi", null).
                    create().
                    show();
            lockLoginForm(false);
            return;
        }
        executeLogin(email, password);
    }

    private void registerToken() {
        // The registration id is read on the calling thread. On the worker thread, an empty id
        // triggers registration with GCM; otherwise the id is sent to the server with the current
        // account. Any exception is only logged.
        final String registrationId = GCMRegistrar.getRegistrationId(this);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if (registrationId.equals("")) {
                        GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID");
                    } else {
                        mApiProvider.doRegisterDevice(mAccountManager.getAccount(), registrationId);
                    }
                } catch (Exception e) {
                    Log.e("errore registrando token: " + e.getMessage());
                }
            }
        };
        (new Thread(r)).start();
    }

    /**
     * The View parameter matches the signature Android needs for handlers named in a layout's
     * onClick attribute. The page opens in whatever app handles ACTION_VIEW for the link.
     */
    public void openForgotPassword(View v) {
        Uri uri = Uri.parse("https://publisher.example/hai-dimenticato-la-password/");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    /**
     * Works like openForgotPassword, opening a different page through ACTION_VIEW.
     */
    public void openWhatsZD(View v) {
        Uri uri = Uri.parse("https://publisher.example/zaino-digitale/");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }
}
