/*
 * Wraps a backend's REST endpoints and a few older web-service endpoints in asynchronous calls
 * built with the AAHC fluent HTTP client. Each request method builds its URL from mBaseURL, which
 * loadBaseURL picks once at construction, plus a path prefix, and sets the app user agent. Results
 * go to a caller-supplied Response and, where one is given, an ErrorListener, not to return
 * values. Authenticated calls read the session token from the shared AccountManager when the
 * request is built and send it as a bearer header; doLogin is what stores that token, so it must
 * finish before those calls can authenticate. getMessages and getMetaInf instead return a Request
 * with no bearer token or response attached, for the caller to complete.
 */
package it.dordalix.booktab.provider;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.interfaces.OnLoginListener;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.AAHC.ErrorListener;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.Request;
import it.fluidware.aahc.Response;
import it.fluidware.aahc.impl.EmptyResponse;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BooktabApiAAHCProvider {

    /**
     * Together with API_VERSION this forms the REST prefix: buildAPIURL("/books") yields mBaseURL
     * + "/api/v5/books".
     */
    protected static final String API_BASE_PATH = "/api";
    protected static final String API_VERSION = "/v5";
    private static final String API_BOOKS_PATH = "/books";
    private static final String API_MESSAGES_PATH = "/messages";
    private static final String API_USERS_PATH = "/users";
    private static final String API_USERSME_PATH = "/users/me";
    /**
     * A positional String.format template; serviceAccount fills it with an int, which %1$s renders
     * in decimal, so service 12 gives "/users/publishers/12".
     */
    private static final String API_USER_PUBLISHER_PATH = "/users/publishers/%1$s";
    /**
     * Filled by getResource with the book id and the resource name; the unit variant below adds
     * the unit id between them.
     */
    private static final String API_RESOURCES_PATH = "/books/%1$s/resource/%2$s";
    private static final String API_RESOURCES_UNIT_PATH = "/books/%1$s/resource/%2$s/%3$s";
    private static final String API_CONFIG = "/config";
    private static final String API_META_DATA = "/metadata";
    private static final String API_SESSION_PATH = "/sessions";
    /**
     * These two form a separate prefix used by buildWsApiURL, giving mBaseURL + "/wsv/1" + path,
     * outside the "/api" tree.
     */
    private static final String WS_API_PATH = "/wsv";
    private static final String WS_API_VERSION = "/1";

    /**
     * Appended straight to mBaseURL by doSendMail, with neither the "/api" nor the "/wsv/1"
     * prefix.
     */
    private static final String WS_SENDPDF = "/html2pdf/sendpdf.php";
    private static final String WS_SEND_TOKEN = "/ws_send_token.php";
    /**
     * The activation code is put into the path exactly as given, with no URL encoding.
     */
    private static final String API_BOOK_ACTIVATION = "/code/%1$s";
    private static final String API_TOKENIZED_URL = "/tokenizedUrl";
    protected Context mContext;
    protected String mBaseURL;
    protected AccountManager mAccountManager;
    protected Account mAccount;
    /**
     * serviceAccount compares its action argument against these two values with equals; any other
     * string only gets logged.
     */
    public static final String K_ACCOUNT_SERVICE_LOGIN = "add";
    public static final String K_ACCOUNT_SERVICE_LOGOUT = "remove";
    private String mDeviceName;
    /**
     * Read once from ANDROID_ID in the constructor. It is sent as "device_id" in session bodies,
     * as "di" through setBasicParams and as "di_tablet" in doSendMail.
     */
    protected String mDeviceId;
    //ActivationCode Error Codes
    public static final int K_BOOK_ACTIVATION_CODE_INVALID = -2801;
    public static final int K_BOOK_ACTIVATION_CODE_USED_BY_OTHER_USER = -2802;
    public static final int K_BOOK_ACTIVATION_CODE_USED_BY_SAME_USER = -2817;
    private static final String API_USER_FEEDBACK = "/reports/%1$s";
    /**
     * In the code shown, only removeAccount writes this field, and it sets it to null;
     * getAuthCookie returns it.
     */
    protected String mAuthCookie;

    public BooktabApiAAHCProvider(Context context) {
        this(context, null);
    }

    /**
     * When no AccountManager is passed, a private one is built from the context. The account and
     * the base URL are both read only here, so a later change to the stored account or to the
     * test-URL preference reaches only new instances or explicit setAccount/doLogin calls.
     */
    public BooktabApiAAHCProvider(Context aContext, AccountManager accountManager) {
        this.mContext = aContext;
        if (accountManager == null) {
            this.mAccountManager = new AccountManager(mContext);
        }
        else {
            this.mAccountManager = accountManager;
        }
        this.mAccount = mAccountManager.getAccount();
        this.loadBaseURL();
        this.mDeviceName = Build.MODEL;
        mDeviceId = Settings.Secure.getString(aContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }



    /**
     * Always includes the version segment.
     */
    protected String buildAPIURL(String anAPIString) {
        return buildAPIURL(anAPIString, true);
    }

    /**
     * anAPIString is concatenated with no separator, so it must begin with "/". For example,
     * "/config" with false gives mBaseURL + "/api/config".
     */
    protected String buildAPIURL(String anAPIString, boolean withVersionNumebr) {
        String apiVersion = withVersionNumebr ? API_VERSION : "";
        return mBaseURL + API_BASE_PATH + apiVersion + anAPIString;
    }

    private String buildWsApiURL(String anAPIString) {
        return mBaseURL + WS_API_PATH + WS_API_VERSION + anAPIString;
    }

    /**
     * A null account keeps the current mAccount. A non-null one replaces it for every later call
     * on this instance, not only for this login.
     */
    public void doLogin(Account account, final OnLoginListener onLoginListener) {
        if (account != null) this.mAccount = account;
        this.doLogin(onLoginListener);
    }

    /**
     * Null is ignored, so this can never clear the account; removeAccount does that.
     */
    public void setAccount(Account pAccount) {
        if (pAccount != null) {
            this.mAccount = pAccount;
        }
    }

    /**
     * Clears only the in-memory fields. The session id kept by AccountManager is left alone, so a
     * later doLogin still short-circuits if one is stored.
     */
    public void removeAccount() {
        this.mAccount =null;
        mAuthCookie = null;
    }


    /**
     * With a stored session id and a listener, it reports onLogin(true) and makes no request, and
     * onLoginSuccess is not called. Otherwise it posts the credentials of mAccount and reports
     * onLogin(false) after a fresh token is stored. A null listener skips the short-circuit and
     * always logs in.
     */
    protected void doLogin(final OnLoginListener onLoginListener) {
        if (mAccountManager.getSessionId()!=null && onLoginListener!=null){
            onLoginListener.onLogin(true);
            return;
        }
        Log.d("BOOKTAB", "doLogin");
        String url = buildAPIURL(API_SESSION_PATH);
        try {
            String username = mAccount.getUsername();
            String password = mAccount.getPassword();
            // The body matches checkLogin's except that dry_run is false here. Only this path
            // stores the returned token.
            JSONObject params = new JSONObject()
                    .put("username",username)
                    .put("password",password)
                    .put("device_id",mDeviceId)
                    .put("device_name",mDeviceName)
                    .put("dry_run",false);
            // getBytes() with no argument encodes with the platform default charset.
            ByteArrayInputStream is = new ByteArrayInputStream(params.toString().getBytes());
            AAHC.use(mContext)
                    .as(BooktabApplication.BT_USERAGENT)
                    .toPost(url, "application/json", is)
                    .whenError(new ErrorListener() {
                        @Override
                        public void onError(Exception e) {
                            if (onLoginListener != null) {
                                // Error codes reported to the listener: an HttpException gives its
                                // own code, any other exception gives -2000, and a JSON problem
                                // gives -1000.
                                if (e instanceof HttpException) {
                                    HttpException ee = (HttpException) e;
                                    onLoginListener.onLoginError(ee.getCode(),ee.getMessage());
                                }
                                else {
                                    onLoginListener.onLoginError(-2000, e.getMessage());
                                }

                            }
                        }
                    }).into(new JSONObjectResponse()
            {
                @Override
                public void done(JSONObject jsonObject) {
                    try {

                        // The token is stored before the listener is notified, so requests started
                        // from onLoginSuccess or onLogin, such as the one in getMe, already carry
                        // it.
                        mAccountManager.setSessionId(jsonObject.getString("token"));
                        // If "account" is missing, the token has already been saved above, but the
                        // listener receives onLoginError(-1000) rather than success.
                        JSONObject accountInfos = jsonObject.getJSONObject("account");
                        if (onLoginListener != null) {
                            onLoginListener.onLoginSuccess(accountInfos);
                            onLoginListener.onLogin(false);
                        }

                    }
                    catch (JSONException e) {
                        onLoginListener.onLoginError(-1000, e.getMessage());
                    }
                }
            });
        }catch (JSONException e) {
            if (onLoginListener != null) onLoginListener.onLoginError(-1000, e.getMessage());
        }


    }



    /**
     * Validates the given account's credentials with dry_run set to true. Unlike doLogin, it
     * ignores any stored session, never stores a token and does not touch mAccount.
     */
    public void checkLogin(final Account account,final OnLoginListener onLoginListener) {
        String url = buildAPIURL(API_SESSION_PATH);
        Log.d("BOOKTAB", "checkLogin");
        try {
            String username = account.getUsername();
            String password = account.getPassword();
            JSONObject params = new JSONObject()
                    .put("username",username)
                    .put("password",password)
                    .put("device_id",mDeviceId)
                    .put("device_name",mDeviceName)
                    .put("dry_run",true);
            ByteArrayInputStream is = new ByteArrayInputStream(params.toString().getBytes());
            AAHC
                    .use(mContext)
                    .as(BooktabApplication.BT_USERAGENT)
                    .toPost(url, "application/json", is)
                    .whenError(new ErrorListener() {
                        @Override
                        public void onError(Exception e) {
                            if (onLoginListener != null) {
                                if (e instanceof HttpException) {
                                    HttpException ee = (HttpException) e;
                                    // The error body is read as {"error": "<number>", "message":
                                    // "<text>"}. For example, {"error":"401","message":"bad"}
                                    // reaches the listener as onLoginError(401, "bad").
                                    if (ee.getBody()!=null) {
                                        String error_body = ((HttpException) e).getBody();
                                        Log.d("error body\n" + error_body);
                                        try {
                                            JSONObject error_jsonObj = new JSONObject(error_body);
                                            // A non-numeric "error" value throws
                                            // NumberFormatException, which the catch below handles
                                            // by falling back to the HTTP status.
                                            onLoginListener.onLoginError(Integer.parseInt(error_jsonObj.getString("error")), error_jsonObj.getString("message"));
                                            return;
                                        } catch (JSONException | NumberFormatException je) {
                                            // body is not a JSON error: fall back to the HTTP status
                                        }
                                    }
                                    Log.e("Login failed: "+e.getMessage());
                                    onLoginListener.onLoginError(ee.getCode(),ee.getMessage());
                                }
                                else {
                                    onLoginListener.onLoginError(-2000, e.getMessage());
                                }
                            }else{
                                // Without a listener the failure is only logged and nobody is
                                // told.
                                Log.e("Got login error but no onLoginListener! ",e);
                            }
                        }
                    })
                    .into(new JSONObjectResponse() {
                        @Override
                        public void done(JSONObject jsonObject) {
                            // The whole success body is logged before the account object is read.
                            Log.d(jsonObject.toString());
                            try {
                                JSONObject accountInfos = jsonObject.getJSONObject("account");
                                if (onLoginListener != null) {
                                    onLoginListener.onLoginSuccess(accountInfos);
                                    onLoginListener.onLogin(false);
                                }

                            }
                            catch (JSONException e) {
                                onLoginListener.onLoginError(-1000, e.getMessage());
                            }
                        }
                    });
        }catch (JSONException e) {
            if (onLoginListener != null) onLoginListener.onLoginError(-1000, e.getMessage());
        }




    }


    /**
     * Runs as fire-and-forget: no error listener is attached, and the outcome only reaches the
     * log. The JSON holding the basic params, credentials and token is sent as the single map
     * entry "qs". The boolean passed to toPost is false here and true in doSendMail, whose map
     * carries a File.
     */
    public void doRegisterDevice(Account account, String token) {
        String url = buildWsApiURL(WS_SEND_TOKEN);
        try {
            String username = account.getUsername();
            String password = account.getPassword();
            JSONObject params = new JSONObject();
            // The basic device fields are added first, then the credentials and token are added to
            // the same object.
            setBasicParams(params);
            params.put("username",username).put("password",password).put("token",token);
            Map<String, Object> mapParams = new HashMap<>();
            mapParams.put("qs",params.toString());
            AAHC.use(mContext)
                    .as(BooktabApplication.BT_USERAGENT)
                    .toPost(url,false,mapParams)
                    .into(new EmptyResponse() {
                @Override
                public void done(Boolean hasEverHappened) {
                    if (hasEverHappened) {
                        Log.d("doRegisterDevice == TRUE ");
                    }
                    else {
                        Log.e("doRegisterDevice == FALSE ");
                    }
                }
            });
        }catch (JSONException je){
            Log.e("Exception in doRegisterDevice",je);
        }
    }

    /**
     * Sends no bearer token, since it is sent before any session exists. If building the JSON
     * fails, the error is only logged and neither the response nor the error listener is called.
     */
    public void doRegister(String username, String password, Response response, AAHC.ErrorListener errorListener) {
        String url = buildAPIURL(API_USERS_PATH);
        try {
            JSONObject params = new JSONObject();
            setBasicParams(params);
            params.put("username",username).put("password",password);

            AAHC.use(mContext)
                    .as(BooktabApplication.BT_USERAGENT)
                    .toPost(url, "application/json", params.toString())
                    .whenError(errorListener)
                    .into(response);
        }catch (JSONException je){
            Log.e("Exception in doRegister",je);
        }
    }


    /**
     * The action picks the verb: K_ACCOUNT_SERVICE_LOGIN posts the credentials to the publisher
     * path for serviceId, and K_ACCOUNT_SERVICE_LOGOUT sends a DELETE to the same URL. Both send
     * the current session token.
     */
    public void serviceAccount(String action, int serviceId, String username, String password, Response response, AAHC.ErrorListener errorListener) {
        String url = String.format(buildAPIURL(API_USER_PUBLISHER_PATH),serviceId);
        if (action.equals(K_ACCOUNT_SERVICE_LOGIN)){
            try {
                JSONObject params = new JSONObject();
                params.put("username",username).put("password",password);
                AAHC.use(mContext)
                        .as(BooktabApplication.BT_USERAGENT)
                        .toPost(url, "application/json", params.toString())
                        .whenError(errorListener)
                        .withAuthorizationBearer(mAccountManager.getSessionId()).into(response);
            }catch (JSONException je){
                Log.e("Exception in serviceAccount",je);
            }
        }else if (action.equals(K_ACCOUNT_SERVICE_LOGOUT)){
            AAHC.use(mContext)
                    .as(BooktabApplication.BT_USERAGENT)
                    .toDelete(url)
                    .whenError(errorListener)
                    .withAuthorizationBearer(mAccountManager.getSessionId()).into(response);
        }
        else Log.e("serviceAccount action non gestita: "+action);


    }

    /**
     * Passes a null error listener to the full overload.
     */
    public void getResource(Response response, AAHC.ProgressListener listener,String bid, String unitId, String resName, long lastModified) {
        getResource(response, listener, null, bid, unitId, resName, lastModified);
    }

    /**
     * The URL depends on which ids are null. With no unitId and a bid, it uses
     * /books/{bid}/resource/{res}. With neither id, it uses buildRootUrl(res). With a unitId, it
     * uses the unit path. For example, bid "b1", unitId "u2" and res "a.html" give mBaseURL +
     * "/api/v5/books/b1/resource/u2/a.html".
     */
    public void getResource(Response response, AAHC.ProgressListener listener, AAHC.ErrorListener errorListener, String bid, String unitId, String resName, long lastModified) {
        String url = "";
        if (unitId == null) {
            if (bid != null) {
                url = String.format(buildAPIURL(API_RESOURCES_PATH), bid, resName);
            }
            else {
                // The root form has no "/api" prefix: mBaseURL + "/" + resName.
                url = buildRootUrl(resName);
            }
        }
        else {
            url = String.format(buildAPIURL(API_RESOURCES_UNIT_PATH), bid, unitId, resName);
        }
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toGet(url)
                .whenError(errorListener)
                .whileProgress(listener)
                .ifModified(lastModified)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);

    }

    /**
     * Same as the full overload with no error listener.
     */
    public void getMe(final Account account, final Response callback){
        getMe(account,callback, null);
    }


    /**
     * Logs in first, which may reuse the stored session, then fetches /users/me from onLogin. The
     * account JSON from the login itself is dropped in onLoginSuccess, because the caller gets the
     * /users/me reply instead.
     */
    public void getMe(final Account account, final Response callback, final ErrorListener errorListener){
        doLogin(account, new OnLoginListener() {
            @Override
            public void onLoginSuccess(JSONObject account) {

            }

            @Override
            public void onLoginError(int errorCode, String description) {
                // The numeric error code is lost, and only the description reaches errorListener,
                // wrapped in a plain Exception.
                if (errorListener != null) errorListener.onError(new Exception(description));
            }

            // The request for the current user waits for the login callback, so a fresh session
            // token is in place before it is read. A failed login never issues this request: it
            // reaches errorListener instead.
            @Override
            public void onLogin(boolean status) {
                final String url = buildAPIURL(API_USERSME_PATH);
                AAHC.use(mContext)
                        .as(BooktabApplication.BT_USERAGENT)
                        .toGet(url)
                        .whenError(errorListener)
                        .withAuthorizationBearer(mAccountManager.getSessionId())
                        .into(callback);
            }
        });
    }

    public void getConfig(final Response response, final ErrorListener errorListener){
        // Passing true is the same as the one-argument buildAPIURL.
        String url = buildAPIURL(API_CONFIG, true);
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toGet(url)
                .whenError(errorListener)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }

    /**
     * Fetches the books changed since the last sync timestamp.
     */
    public void getBooks(final Response response, final ErrorListener errorListener) {

        String url = buildAPIURL(API_BOOKS_PATH);
        // The stored value is either epoch seconds or an ISO-8601 date string; it must not be
        // null, since indexOf is called on it.
        String lastTimeSynced = mAccountManager.getTimestamp();


        // an ISO-8601 date is converted to epoch seconds
        if(lastTimeSynced.indexOf("-") > 0){
            try {
                // getTime() is in milliseconds, so it is divided by 1000. For example,
                // 1700000000000 ms becomes "1700000000".
                lastTimeSynced = String.valueOf((DateUtils.SDF_ISO8601_BT.parse(lastTimeSynced).getTime() / 1000));
            } catch (ParseException e) {
                e.printStackTrace();
                // On an unparseable date the query asks for everything since 0.
                lastTimeSynced = "0";
            }
        }

        // Either way the value goes on the query as "since"; a plain number such as "1700000000"
        // skips the conversion above.
        url += "?since=" + lastTimeSynced;
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toGet(url)
                .whenError(errorListener)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);

    }

    /**
     * Returns the Request without an error listener, a bearer token or a response, so the caller
     * adds whatever the endpoint needs before sending it.
     */
    public Request getMessages(final long lastUpdate) {
        String url = buildAPIURL(API_MESSAGES_PATH, true) + "?since=" + lastUpdate;
        return AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toGet(url);
    }

    public Request getMetaInf() {

        String url = buildAPIURL(API_META_DATA, true);
        String endPointTimestamp = mAccountManager.getEndPointTimestamp();
        // "0" is the marker for no previous sync, and then the query is left out entirely. The
        // stored value must not be null.
        if (!endPointTimestamp.equals("0")) url += "?since=" + endPointTimestamp;
        return AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toGet(url);

    }

    public Request getMetaInf(final String bid) {
        String url = buildAPIURL(API_META_DATA, true);
        // The bid goes onto the query unencoded; any commas or spaces in it pass through as
        // written.
        url+="?books=" + bid ;


        return AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toGet(url);

    }

    /**
     * Any RUNNING_MODE other than the three listed falls to the default HTTPS base. Mode 50 reads
     * the "pref_test_url" preference, falling back to the literal when it is unset.
     */
    protected void loadBaseURL() {
        // the running mode selects the backend host
        switch (BooktabApplication.RUNNING_MODE) {
            case 0: {
                this.mBaseURL = "http://staging.service.example";
                break;
            }
            case 50: {
                this.mBaseURL = PreferenceManager.getDefaultSharedPreferences(mContext).getString("pref_test_url", "http://test.service.example");
                break;
            }
            case 150: {
                this.mBaseURL = "http://internal.example";
                break;
            }
            default: {
                this.mBaseURL = "https://service.example";
            }

        }
    }

    /**
     * Builds a URL directly under the host, skipping "/api"; getResource uses it when no book id
     * is given.
     */
    public  String buildRootUrl(String resourceName){
        return mBaseURL + "/" +resourceName;
    }


    /**
     * Puts the device id, the model name and the fixed client type "A" into the body; doRegister
     * and doRegisterDevice both call it before adding credentials.
     */
    private void setBasicParams(JSONObject params) throws JSONException {
        params.put("di", mDeviceId).put("deviceName", mDeviceName).put("clientType", "A");
    }

    /**
     * These protected helpers all set the user agent and bearer token. Only putJson, get and one
     * deleteJson overload also take an error listener, so the others attach none.
     */
    protected void postJson(final Response response, String url,String ctype, String jsonString) {
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toPost(url,ctype,jsonString)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }

    protected void postJson(final Response response, String url, JSONObject params) {
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toPost(url,"application/json",params.toString())
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }

    protected void patchJson(final Response response, String url,String ctype, String jsonString) {
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toPatch(url,ctype,jsonString)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }

    protected void patchJson(final Response response, String url, JSONObject params) {

        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toPatch(url,"application/json",params.toString())
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }

    /**
     * The String and InputStream overloads differ only in how the body is supplied to toPut.
     */
    protected void put(final Response response, String url, String ctype,String body) {
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toPut(url,ctype,body)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }

    protected void put(final Response response, String url, String ctype,InputStream body) {
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toPut(url,ctype,body)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }
    /**
     * Delegates with a null error listener.
     */
    protected void putJson(final Response response, String url, JSONObject params){
        putJson(response,null,url,params);
    }

    protected void putJson(final Response response, final ErrorListener errorListener,String url, JSONObject params) {
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toPut(url,"application/json",params.toString())
                .whenError(errorListener)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }

    protected void deleteJson(final Response response, String url) {
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toDelete(url)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);

    }
    /**
     * The only deleteJson overload that attaches an error listener.
     */
    protected void deleteJson(final Response response, final ErrorListener errorListener, String url) {
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toDelete(url)
                .whenError(errorListener)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);

    }

    /**
     * Sends a DELETE that carries a body with the given content type.
     */
    protected void deleteJson(final Response response, String url, final String ctype, final String jsonString) {
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toDelete(url,ctype,jsonString)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }

    protected void deleteJson(final Response response, String url, JSONObject params) {
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toDelete(url, "application/json", params.toString())
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }

    /**
     * Delegates with a null error listener.
     */
    protected void get(final Response response, String url) {
        get(response, null, url);
    }

    protected void get(final Response response, final ErrorListener errorListener, String url) {
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toGet(url)
                .whenError(errorListener)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);

    }

    /**
     * Sends a HEAD request with the bearer token; the response gets no body.
     */
    protected void head(final Response response, String url) {
        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toHead(url)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }

    /**
     * Posts a map to the mail endpoint with the sender, receiver, device id, message and
     * credentials. The HTML body goes as a temporary file under "filename", and toPost is given
     * true for this map. No bearer token is sent, because the credentials travel in the map
     * instead.
     */
    public void doSendMail(Response response, Account account, String emailTo, String message, String body, ErrorListener errorListener) {

        final String url = mBaseURL + WS_SENDPDF;
        HashMap<String,Object> params = new HashMap<>();
        params.put("email_sender",account.getUsername());
        params.put("email_receiver",emailTo);
        params.put("di_tablet",mDeviceId);
        params.put("message",message);
        params.put("username", account.getUsername());
        params.put("password", account.getPassword());
        try {
            // The file is created in the app cache directory, with the app name as its prefix, and
            // is fully written and closed before the request reads it.
            File f = File.createTempFile(mContext.getString(R.string.app_name), "html", mContext.getCacheDir());
            FileWriter fw = new FileWriter(f);
            fw.write(body);
            fw.close();
            params.put("filename",f);

            AAHC.use(mContext)
                    .as(BooktabApplication.BT_USERAGENT)
                    .toPost(url, true,params)
                    .whenError(errorListener)
                    .into(response);

        } catch (IOException e) {
            // An IOException while writing the file is only printed, and neither the response nor
            // errorListener is called.
            e.printStackTrace();
        }

    }

    public String getAuthCookie() {
        return mAuthCookie;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * The code travels in the path, and the body is an empty JSON object.
     */
    public void sendBookActivationCode(String activationCode, JSONObjectResponse response, ErrorListener errorListener) {
        String url = String.format(buildAPIURL(API_BOOK_ACTIVATION,true),activationCode);
        AAHC
                .use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toPost(url,"application/json", "{}")
                .whenError(errorListener)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }

    /**
     * Asks the server for a tokenized form of the given URL. The action is passed through
     * URLEncoder, which turns "a b/c" into "a+b%2Fc", and is sent as the "url" query value.
     */
    public void getAutologgingUrl(String action, Response response, ErrorListener errorListener) {
        String url = buildAPIURL(API_TOKENIZED_URL);
        String encodedAction = action;
        try {
            encodedAction = URLEncoder.encode(action, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the raw action string is used in the query as it is.
            e.printStackTrace();
        }
        url+="?url="+encodedAction;

        AAHC
                .use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toGet(url)
                .whenError(errorListener)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);
    }

    /**
     * Posts the JSON to /reports/{deviceId}, using the deviceId argument rather than mDeviceId.
     */
    public void sendUserFeedback(String deviceId, JSONObject jsonForBody, EmptyResponse response, final AAHC.ErrorListener errorListener) {
        String url = String.format(buildAPIURL(API_USER_FEEDBACK,true),deviceId);
        Log.d("Sending user feedback to: " + url);
        InputStream in = new ByteArrayInputStream(jsonForBody.toString().getBytes());

        AAHC
                .use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toPost(url,"application/json", in)
                .whenError(errorListener)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);

    }

    public void sendUserFeedbackScreenshot(String deviceId, byte[] byteArray, EmptyResponse response, final AAHC.ErrorListener errorListener) {
        // The attachment path repeats the device id: for "abc" it is
        // .../reports/abc/attachments/Feedback_Screenshot_abc.jpg.
        String url = String.format(buildAPIURL(API_USER_FEEDBACK,true),deviceId) + String.format("/attachments/Feedback_Screenshot_%s.jpg", deviceId);
        Log.d("Sending user feedback screenshot to: " + url);
        // The bytes are streamed as they are and labelled image/jpeg; nothing here checks that
        // they are a JPEG.
        InputStream in = new ByteArrayInputStream(byteArray);

        AAHC
                .use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toPost(url,"image/jpeg", in)
                .whenError(errorListener)
                .withAuthorizationBearer(mAccountManager.getSessionId())
                .into(response);

    }
}
