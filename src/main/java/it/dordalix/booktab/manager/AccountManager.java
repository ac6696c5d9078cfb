/*
 * Keeps the user's login state in the private "AccountPrefs" SharedPreferences and talks to the
 * remote service through BooktabApiAAHCProvider. Publisher ("editore") accounts are stored as a
 * serialized list of numeric ids under K_EDITORI, plus three keys per id for username, password
 * and token. Login, registration and publisher association run asynchronously and report back
 * through callbacks, and only a successful publisher response writes to the preferences.
 * resetLogin moves the current identity into last_* keys, and resetAll later clears those.
 */
package it.dordalix.booktab.manager;

import android.content.Context;
import android.content.SharedPreferences;

import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.exception.BooktabException;
import it.dordalix.booktab.interfaces.OnLoginListener;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.Response;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {


    private static final String PREFS_NAME = "AccountPrefs";
    private static final String TAG = "BOOKTAB.AM";
    private static final String K_LOGGED = "logged";
    private static final String K_LOGGED_WITH = "loggedWith";

    private static final String K_TIMESTAMP = "timestamp";
    public static final String K_DEFAULT_TIMESTAMP = "0";

    private static final String K_TIMESTAMP_ENDPOINT = "timestamp_endpoint";


    private static final String K_USERNAME = "username";
    private static final String K_PASSWORD = "password";

    private static final String K_BOOKTAB_USERNAME = "btb_username";


    private static final String K_EDITORI = "editori";

    /**
     * Per-publisher keys are built as prefix + id + suffix, so id 7 gives "#editore#7#username",
     * "#editore#7#password" and "#editore#7#token".
     */
    private static final String K_EDITORE_PREFIX = "#editore#";
    private static final String K_EDITORE_USERNAME = "#username";
    private static final String K_EDITORE_PASSWORD = "#password";
    private static final String K_EDITORE_TOKEN = "#token";


    /**
     * Written by resetLogin from the current values and cleared by resetAll.
     */
    private static final String K_LAST_USERNAME = "lastusername";
    private static final String K_LAST_BOOKTAB_USERNAME = "lastbtb_username";
    private static final String K_LAST_TIMESTAMP = "last_timestamp";
    private static final String K_LAST_LOGGED_WITH = "lastLoggedWith";


    private static final String K_ROLE = "role";
    public static final String K_DEFAULT_ROLE = "student";

    public static final String K_DEFAULT_USERNAME = "reader@books.example";
    private static final String K_DEFAULT_PASSWORD = "PLACEHOLDER_DEFAULT_PASSWORD";


    private boolean doingLogut = false;


    private BooktabApiAAHCProvider mBooktabApiProvider;

    private Context mContext;
    private SharedPreferences mSettings;

    public AccountManager(Context context) {
        mContext = context;
        // Mode 0 is Context.MODE_PRIVATE.
        mSettings = mContext.getSharedPreferences(PREFS_NAME, 0);
        // The provider receives this manager so it can reach the stored account state.
        mBooktabApiProvider = new BooktabApiAAHCProvider(context, this);
    }

    public boolean isLogged() {
        return mSettings.getBoolean(K_LOGGED, false);
    }








    /**
     * Builds a new Account on every call from the stored values, falling back to the defaults when
     * a key is absent; the account is marked dummy whenever the logged flag is false.
     */
    public Account getAccount() {

        Account a = new Account();

        a.setUsername(mSettings.getString(K_USERNAME, K_DEFAULT_USERNAME));
        a.setPassword(mSettings.getString(K_PASSWORD, K_DEFAULT_PASSWORD));

        a.setBtUsername(mSettings.getString(K_BOOKTAB_USERNAME, K_DEFAULT_USERNAME));


        a.setTimestamp(mSettings.getString(K_TIMESTAMP, K_DEFAULT_TIMESTAMP));

        a.setRole(mSettings.getString(K_ROLE, ""));
        a.setLoggedWith(mSettings.getInt(K_LOGGED_WITH, 0));
        a.setDummy(!isLogged());

        // Publishers are loaded only when the stored username differs from the default one, so an
        // account with no stored username never carries publishers.
        if (!(a.getUsername().equals(K_DEFAULT_USERNAME))) {
            String editori = mSettings.getString(K_EDITORI, "");
            if (!editori.equals("")) {
                ArrayList<String> e = StringUtil.stringToList(editori);
                for (String id : e) {
                    // Each stored id must be numeric; a non-numeric entry makes Integer.parseInt
                    // throw.
                    a.addEditore(mSettings.getString(K_EDITORE_PREFIX + id + K_EDITORE_USERNAME, ""), mSettings.getString(K_EDITORE_PREFIX + id + K_EDITORE_PASSWORD, ""), mSettings.getString(K_EDITORE_PREFIX + id + K_EDITORE_TOKEN, ""), Integer.parseInt(id));
                }
            }
        }


        return a;
    }

    public boolean setLoggedWith(String mUser, int mLoggedWith) {

        // commit writes synchronously, and the method returns true whatever commit reports.
        mSettings.edit().putString(K_BOOKTAB_USERNAME, mUser).putInt(K_LOGGED_WITH, mLoggedWith).commit();
        return true;
    }



    /**
     * The return value is always true; the actual outcome arrives through callback or
     * errorCallback.
     */
    public boolean registerAccount(String username, String password, final Response callback, final AAHC.ErrorListener errorCallback) {
        mBooktabApiProvider.doRegister(username, password, callback, errorCallback);
        return true;
    }

    /**
     * Builds a temporary account with the default timestamp just for the check; nothing is written
     * to the preferences here.
     */
    public void testLogin(String username, String password, OnLoginListener callback) {


        Account a = new Account();

        a.setUsername(username);
        a.setPassword(password);
        a.setTimestamp(K_DEFAULT_TIMESTAMP);

        mBooktabApiProvider.checkLogin(a, callback);

    }

    public void editorAccountLogin(final OnLoginListener callback, final String username, final String password, final int editore) {

        getAccount();


        // Sends the "add" action; the publisher credentials are stored only if the response
        // carries a token.
        mBooktabApiProvider.serviceAccount("add", editore, username, password, new JSONObjectResponse(){
            @Override
            public void done(JSONObject result) {

                String token = result.optString("token");

                // optString returns an empty string for a missing key, so a response without a
                // token takes the -100 error branch.
                if (token != null && !token.isEmpty()) {
                    setEditore(username, password, token, editore);
                    if (callback != null) {
                        callback.onLogin(false);
                    }
                } else {
                    if (callback != null) callback.onLoginError(-100, "");
                }

            }
        }, new AAHC.ErrorListener () {

            @Override
            public void onError(Exception error) {

                if (callback != null) {

                    // Error reporting goes in order: the numeric "error" code from the body is
                    // mapped through ErrorManager; failing that, the body's "description" is used;
                    // failing that, the HTTP code and message. Non-HTTP errors are reported as
                    // -200. For example, a body with error "12" and no known message is reported
                    // with its description.
                    if (error instanceof HttpException) {
                        HttpException ex = ((HttpException) error);
                        String body = ex.getBody();
                        if (body != null)
                            try {
                                Log.d("publisher error: " + body);
                                JSONObject jsonObject = new JSONObject(body);
                                String mErrorCode = jsonObject.getString("error");

                                String errmsg = ErrorManager.getInstance().get(Integer.parseInt(mErrorCode));

                                if (errmsg != null) {

                                    callback.onLoginError(Integer.parseInt(mErrorCode), errmsg);
                                    return;

                                } else {
                                    // getString throws if "description" is missing, and the catch
                                    // below then falls through to the HTTP code and message.
                                    String desc = jsonObject.getString("description");

                                    if (desc != null) {
                                        callback.onLoginError(Integer.parseInt(mErrorCode), desc);
                                        return;
                                    }

                                }

                            } catch (JSONException | NumberFormatException e) {
                            }

                        callback.onLoginError(ex.getCode(), ex.getMessage());
                    } else {
                        callback.onLoginError(-200, error.getMessage());
                    }
                }
            }
        });
    }

    public void editorAccountLogout(final int editore) throws BooktabException {
        Account a = getAccount();
        Account.Editore ed = a.getEditore(editore);

        // Sends the "remove" action with the stored credentials; the local publisher keys are
        // cleared only when a non-null result comes back, and an error leaves them unchanged.
        mBooktabApiProvider.serviceAccount("remove", editore, ed.getUsername(), ed.getPassword(), new JSONObjectResponse() {
            @Override
            public void done(JSONObject result) {
                if (result != null) {
                    Log.d("serviceAccount", result.toString());
                    Log.d("doRegisterDevice == TRUE ");
                    resetEditore(editore);

                } else {
                    Log.e("doRegisterDevice == FALSE ");
                }


            }
        }, new AAHC.ErrorListener() {

            @Override
            public void onError(Exception error) {

                if (error instanceof HttpException) {
                    Log.e(((HttpException) error).getBody());
                } else Log.e("fallita disassociazione: ", error);

            }

        });

    }

    public void logout() {
        doingLogut = true;
    }

    public void setLogin(String username, String password, String username_btb, int loggedWith, String role) {

        // Drops the publisher id list as well, while the per-id keys stay behind until they are
        // overwritten or reset.
        mSettings.edit().putString(K_USERNAME, username).putString(K_PASSWORD, password).putString(K_BOOKTAB_USERNAME, username_btb).putInt(K_LOGGED_WITH, loggedWith).putBoolean(K_LOGGED, true).remove(K_EDITORI).putString(K_ROLE, role).commit();
    }

    public void setTimestamp(String timestamp) {
        mSettings.edit().putString(K_TIMESTAMP, timestamp).commit();
    }

    public String getTimestamp() {
        // The literal "0" equals K_DEFAULT_TIMESTAMP.
        return mSettings.getString(K_TIMESTAMP, "0");
    }

    public String getEndPointTimestamp() {
        return mSettings.getString(K_TIMESTAMP_ENDPOINT, K_DEFAULT_TIMESTAMP);
    }

    public void setEndPointTimestamp(String ts) {
        mSettings.edit().putString(K_TIMESTAMP_ENDPOINT, ts).commit();
    }

    public void setRole(String role) {
        mSettings.edit().putString(K_ROLE, role).commit();
    }

    /**
     * Removes the three keys for the id and then rewrites the id list without it; when the list is
     * empty, an empty string is written back.
     */
    public void resetEditore(int id) {

        mSettings.edit().remove(K_EDITORE_PREFIX + id + K_EDITORE_USERNAME).remove(K_EDITORE_PREFIX + id + K_EDITORE_PASSWORD).remove(K_EDITORE_PREFIX + id + K_EDITORE_TOKEN).commit();

        String editori = mSettings.getString(K_EDITORI, "");

        if (editori.equals("")) {
            Log.d(TAG, "Called resetEditore with an empy id");
        }else {

            ArrayList<String> e = StringUtil.stringToList(editori);
            if (e.contains(id+"")) {
                // id + "" is a String, so the remove(Object) overload runs and deletes by value,
                // not by index.
                e.remove(id + "");
            }
            editori = StringUtil.listToString(e);

        }

        mSettings.edit().putString(K_EDITORI, editori).commit();
    }

    public String getEditoreUsername(int id){
        return mSettings.getString(K_EDITORE_PREFIX + id + K_EDITORE_USERNAME, null);
    }

    /**
     * Stores the credentials for the id and adds the id to the list once: a list "3" becomes "3"
     * and "5" for id 5, while adding 3 again leaves it unchanged.
     */
    public void setEditore(String username, String password, String token, int id) {

        // called after a successful login with the editor

        mSettings.edit().putString(K_EDITORE_PREFIX + id + K_EDITORE_USERNAME, username).putString(K_EDITORE_PREFIX + id + K_EDITORE_PASSWORD, password).
                putString(K_EDITORE_PREFIX + id + K_EDITORE_TOKEN, token).commit();
        String editori = mSettings.getString(K_EDITORI, "");

        ArrayList<String> e;

        if (editori.equals("")) {
            e = new ArrayList<String>();
            e.add(id + "");
        } else {
            e = StringUtil.stringToList(editori);
            if (!e.contains(id+"")) {
                e.add(id + "");
            }
        }

        editori = StringUtil.listToString(e);

        mSettings.edit().putString(K_EDITORI, editori).commit();
    }

    public void resetLogin() {
        String last_username = mSettings.getString(K_USERNAME, "");
        // Falls back to the plain username when no booktab username is stored.
        String last_btb_username = mSettings.getString(K_BOOKTAB_USERNAME, last_username);
        String last_timestamp = mSettings.getString(K_TIMESTAMP, K_DEFAULT_TIMESTAMP);
        int last_loggedWith = mSettings.getInt(K_LOGGED_WITH, 0);



        // Clears the current credentials, timestamp, role and session data, and saves the previous
        // identity under the last_* keys. The booktab username, logged-with value and publisher
        // keys are kept.
        mSettings.edit().remove(K_USERNAME).remove(K_PASSWORD).remove(K_TIMESTAMP).remove("AUTH_COOKIE").remove("AUTH_SESSION").remove(K_ROLE).putString(K_LAST_USERNAME, last_username).putString(K_LAST_BOOKTAB_USERNAME, last_btb_username).putInt(K_LAST_LOGGED_WITH, last_loggedWith).putString(K_LAST_TIMESTAMP, last_timestamp).putBoolean(K_LOGGED, false).commit();



    }

    public String getLastValidUsername() {

        return mSettings.getString(K_LAST_BOOKTAB_USERNAME, "");

    }

    public String getLastTimestamp() {

        return mSettings.getString(K_LAST_TIMESTAMP, K_DEFAULT_TIMESTAMP);

    }

    public void resetAll() {

        // Clears the last_* keys, the timestamp and the session data, but leaves the username,
        // password and logged flag unchanged.
        mSettings.edit().remove(K_TIMESTAMP).remove(K_LAST_USERNAME).remove(K_LAST_TIMESTAMP).remove(K_LAST_BOOKTAB_USERNAME).remove("AUTH_COOKIE").remove("AUTH_SESSION").remove(K_LAST_LOGGED_WITH).commit();

    }

    /**
     * The cookie is stored as a JSON string; a missing or unparsable value yields null.
     */
    public JSONObject getAuthCookie() {
        String value = mSettings.getString("AUTH_COOKIE", null);
        if (value != null)
            try {
                return new JSONObject(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return null;
    }

    public String getSessionId() {
        return mSettings.getString("AUTH_SESSION", null);
    }

    public void resetSessionId() {
        mSettings.edit().remove("AUTH_SESSION").commit();

    }

    public void setSessionId(String sessionId) {
        mSettings.edit().putString("AUTH_SESSION", sessionId).commit();
    }
}
