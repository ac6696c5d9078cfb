/*
 * Talks to the remote save-state and resource endpoints through the HTTP helpers inherited from
 * the base provider (get, put, putJson, patchJson, deleteJson, head). Each public state operation
 * first calls doLogin and issues its request from the login listener, usually through a matching
 * do* method. URLs are composed as mBaseURL + "/api" + an optional version + path, so a subclass
 * that overrides buildAPIURL redirects every request made here. The list of saved states is also
 * written to a JSON file in the app cache directory, which can be read back and checked for
 * freshness.
 */
package it.dordalix.booktab.provider;

import android.content.Context;

import it.dordalix.booktab.interfaces.OnLoginListener;
import it.dordalix.booktab.interfaces.json.OnJSONArrayListener;
import it.dordalix.booktab.interfaces.json.OnJSONObjectListener;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.Response;
import it.fluidware.aahc.impl.EmptyResponse;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudProvider extends BooktabApiAAHCProvider {

    private static final String API_STATES_PATH = "/saves";
    private static final String API_RESOURCES_PATH = "/resources";
    private static final String API_VERSION = "/v4";
    /**
     * Cache lifetime in milliseconds: 60 * 1000 = 60000, i.e. one minute.
     */
    protected static final long CACHE_STATES_LIFE = 60 * 1000;
    private static final String CACHESTATES = "cachestates.json";

    public CloudProvider(final Context context) {
        super(context);
    }

    /**
     * Always includes the version segment, e.g. path "/saves" gives mBaseURL + "/api/v4/saves".
     */
    @Override
    protected String buildAPIURL(final String path) {
        return buildAPIURL(path, true);
    }

    /**
     * With apiVersionString false the version is omitted, e.g. "/resources" becomes mBaseURL +
     * "/api/resources".
     */
    @Override
    protected String buildAPIURL(final String path, final boolean apiVersionString) {
        String version = "";
        if (apiVersionString) version = API_VERSION;
        return mBaseURL + "/api" + version + path;
    }


    /**
     * The save runs only from onLogin; onLoginSuccess and onLoginError do nothing, so a login
     * failure never reaches callback or errorListener.
     */
    public void saveState(final Response callback, final AAHC.ErrorListener errorListener, final JSONObject state) {
        doLogin(new OnLoginListener() {
            @Override
            public void onLogin(boolean isAuthenticated) {
                doSaveState(callback, errorListener, state);
            }

            @Override
            public void onLoginSuccess(JSONObject json) {

            }

            @Override
            public void onLoginError(int statusCode, String message) {

            }
        });
    }

    /**
     * The URL ends with the state's "state_id" value; optString yields an empty string when it is
     * absent.
     */
    private void doSaveState(final Response callback, final AAHC.ErrorListener errorListener, final JSONObject state) {
        final String url = buildAPIURL(API_STATES_PATH) + "/" + state.optString("state_id");
        final JSONObject request = new JSONObject();
        try {

            request.put("save", state);
            // For every crop, a {id, size} entry is added to intent_resources, and "size" is then
            // removed from the crop itself.
            if (state.has("crops")) {
                JSONArray resources = new JSONArray();
                JSONArray crops = state.optJSONArray("crops");
                for (int i = 0; i < crops.length(); i++) {
                    JSONObject crop = crops.getJSONObject(i);
                    JSONObject resource = new JSONObject();
                    resource.put("id", crop.optString("id")).put("size", crop.optLong("size"));
                    // The crop objects belong to the state already placed under "save", so the
                    // caller's state object is altered and the request carries each size only in
                    // intent_resources.
                    crop.remove("size");
                    resources.put(resource);
                }
                request.put("intent_resources", resources);
            }

            putJson(callback, url, request);
        } catch (final JSONException e) {
            Log.e("BOOKTAB", e.getMessage());
        }
    }

    /**
     * Like saveState, only onLogin triggers the request and login errors are not reported.
     */
    public void patchState(final Response callback, final String state_id, final JSONArray patches) {
        doLogin(new OnLoginListener() {
            @Override
            public void onLogin(boolean isAuthenticated) {
                doPatchState(callback, state_id, patches);
            }

            @Override
            public void onLoginSuccess(JSONObject json) {

            }

            @Override
            public void onLoginError(int statusCode, String message) {

            }
        });
    }

    private void doPatchState(final Response callback, final String state_id, final JSONArray patches) {
        final String url = buildAPIURL(API_STATES_PATH) + "/" + state_id;
        final JSONObject request = new JSONObject();
        try {
            // The patch array is sent under the "save" key of the request body.
            request.put("save", patches);
            patchJson(callback, url, request);
        } catch (final JSONException e) {
            Log.e("BOOKTAB", e.getMessage());
        }
    }

    public void deleteState(final Response callback, final String state_id, final AAHC.ErrorListener errorListener) {
        doLogin(new OnLoginListener() {
            // Guards against running the delete twice when both onLogin and onLoginSuccess fire
            // for the same login.
            private boolean logged = false;

            private void postLogin() {
                if (logged)
                    return;

                logged = true;
                doDeleteState(callback, state_id, errorListener);
            }

            @Override
            public void onLogin(boolean isAuthenticated) {
                postLogin();
            }

            @Override
            public void onLoginSuccess(JSONObject json) {
                postLogin();
            }

            @Override
            public void onLoginError(int statusCode, String message) {
                // A login failure is passed to errorListener as an Exception carrying the server
                // message.
                errorListener.onError(new Exception(message));
            }
        });
    }

    public void doDeleteState(final Response callback, final String state_id, final AAHC.ErrorListener errorListener) {
        deleteJson(callback, errorListener, buildAPIURL(API_STATES_PATH) + "/" + state_id);
    }

    /**
     * Uses the same run-once guard as deleteState, so the list is fetched at most once per call.
     */
    public void getStates(final OnJSONArrayListener callback, final AAHC.ErrorListener errorListener) {
        doLogin(new OnLoginListener() {
            private boolean logged = false;

            private void postLogin() {
                if (logged)
                    return;

                logged = true;
                doGetStates(callback, errorListener);
            }

            @Override
            public void onLogin(boolean isAuthenticated) {
                postLogin();
            }

            @Override
            public void onLoginSuccess(JSONObject json) {
                postLogin();
            }

            @Override
            public void onLoginError(int statusCode, String message) {
                errorListener.onError(new Exception(message));
            }
        });
    }

    public void doGetStates(final OnJSONArrayListener callback, final AAHC.ErrorListener errorListener) {
        final String url = buildAPIURL(API_STATES_PATH);
        get(new JSONObjectResponse() {
            @Override
            public void done(JSONObject myObject) {
                // A null response ends here, so callback is never invoked in that case.
                if (myObject == null)
                    return;
                // The whole response object is cached before its "saves" array is handed to
                // callback; getStatesCache reads the same key.
                saveCache(CACHESTATES, myObject);
                JSONArray states = myObject.optJSONArray("saves");
                callback.onArrayLoaded(states);
            }
        }, errorListener, url);
    }

    /**
     * True only if the cache file exists and was modified no more than CACHE_STATES_LIFE ago.
     */
    public boolean isValidStatesCache() {
        File cacheFile = new File(mContext.getCacheDir(), CACHESTATES);
        return isValidCache(cacheFile, CACHE_STATES_LIFE);
    }

    /**
     * Returns null when the file is missing, unreadable or not valid JSON, since loadCache returns
     * null in all of these cases.
     */
    public JSONArray getStatesCache() {
        JSONObject object = loadCache(CACHESTATES);
        return (object != null) ? object.optJSONArray("saves") : null;
    }

    /**
     * Only onLogin triggers the fetch; login errors are not reported.
     */
    public void getState(final OnJSONObjectListener callback, final String state_id) {
        doLogin(new OnLoginListener() {
            @Override
            public void onLogin(boolean isAuthenticated) {
                doGetState(callback, state_id);
            }

            @Override
            public void onLoginSuccess(JSONObject json) {

            }

            @Override
            public void onLoginError(int statusCode, String message) {

            }
        });
    }

    private void doGetState(final OnJSONObjectListener callback, final String state_id) {
        final String url = buildAPIURL(API_STATES_PATH) + "/" + state_id;
        get(new JSONObjectResponse() {
            @Override
            public void done(JSONObject myObject) {
                if (myObject == null)
                    return;
                // Unwraps the "save" member, unlike the since variant, which passes the whole
                // response object on.
                callback.onObjectLoaded(myObject.optJSONObject("save"));
            }
        }, url);
    }

    public void getState(final OnJSONObjectListener callback, final String state_id, final long since) {
        doLogin(new OnLoginListener() {
            @Override
            public void onLogin(boolean isAuthenticated) {
                doGetState(callback, state_id, since);
            }

            @Override
            public void onLoginSuccess(JSONObject json) {

            }

            @Override
            public void onLoginError(int statusCode, String message) {

            }
        });
    }

    /**
     * since is appended unchanged as a query parameter, e.g. state "abc" with since 0 gives
     * ".../saves/abc?since=0".
     */
    public void doGetState(final OnJSONObjectListener callback, final String state_id, final long since) {
        final String url = buildAPIURL(API_STATES_PATH) + "/" + state_id + "?since=" + since;
        get(new JSONObjectResponse() {
            @Override
            public void done(JSONObject myObject) {
                if (myObject == null)
                    return;
                callback.onObjectLoaded(myObject);
            }
        }, url);
    }

    public void saveResource(final Response callback, final String uuid, final String mime, final byte[] data) {
        doLogin(new OnLoginListener() {
            @Override
            public void onLogin(boolean isAuthenticated) {
                doSaveResource(callback, uuid, mime, data);
            }

            @Override
            public void onLoginSuccess(JSONObject json) {

            }

            @Override
            public void onLoginError(int statusCode, String message) {

            }
        });
    }

    /**
     * Sends a HEAD request first and uploads the bytes with PUT only when that check reports
     * isValid as false.
     */
    public void doSaveResource(final Response callback, final String uuid, final String mime, final byte[] data) {
        checkResourse(new EmptyResponse() {
            @Override
            public void done(Boolean isValid) {
                if (isValid)
                    return;

                final String url = buildAPIURL(API_RESOURCES_PATH) + "/" + uuid;
                put(callback, url, mime, new ByteArrayInputStream(data));
            }
        }, uuid);
    }

    /**
     * Issues a HEAD on the resource URL; its result arrives through callback.
     */
    public void checkResourse(final Response callback, final String uuid) {
        final String url = buildAPIURL(API_RESOURCES_PATH) + "/" + uuid;
        head(callback, url);
    }

    public void getResource(final Response callback, final String uuid) {
        getResource(callback, uuid, true);
    }

    /**
     * With redirect true the URL gets "?redirect=true", e.g. ".../resources/abc?redirect=true".
     */
    public void getResource(final Response callback, final String uuid, final boolean redirect) {
        String url = buildAPIURL(API_RESOURCES_PATH) + "/" + uuid;
        if (redirect) {
            url += "?redirect=true";
        }
        get(callback, url);
    }

    protected boolean isValidCache(File cacheFile, long cacheAge) {
        if (cacheFile.exists()) {
            // The age check is inclusive: a file modified 60000 ms ago is still valid for a 60000
            // ms lifetime, while one modified 60001 ms ago is not.
            if ((System.currentTimeMillis() - cacheFile.lastModified()) <= cacheAge)
                return true;
        } else
            Log.d("BOOKTAB", "Cache for " + cacheFile.getAbsolutePath() + " not available");

        return false;
    }

    /**
     * Returns null for a missing file, a read error or a parse error; the last two are logged.
     */
    private JSONObject loadCache(final String cacheName) {
        final File cacheFile = new File(mContext.getCacheDir(), cacheName);
        if (!cacheFile.exists())
            return null;

        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            fis = new FileInputStream(cacheFile);
            reader = new BufferedReader(new InputStreamReader(fis));
            final StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without their line breaks before parsing.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return new JSONObject(sb.toString());
        } catch (final FileNotFoundException e) {
            return null;
        } catch (final IOException e) {
            Log.e("BOOKTAB", "Failed to read cache for " + cacheName + ": " + e.getMessage());
        } catch (final JSONException e) {
            Log.e("BOOKTAB", "Failed to parse cache for " + cacheName + ": " + e.getMessage());
        } finally {
            // Both the reader and the stream are closed on every path, and any error while closing
            // is ignored.
            try {
                if (reader != null)
                    reader.close();
                if (fis != null)
                    fis.close();
            } catch (final IOException e) {
                // Ignore
            }
        }
        return null;
    }

    /**
     * Replaces any existing file; a write failure is only logged, so the previous cache may be
     * gone with nothing written in its place.
     */
    private void saveCache(final String cacheName, final JSONObject json) {
        Log.d("BOOKTAB", "Saving cache for " + cacheName);
        final File cacheFile = new File(mContext.getCacheDir(), cacheName);
        if (cacheFile.exists())
            cacheFile.delete();

        try {
            final FileOutputStream fos = new FileOutputStream(cacheFile);
            // The JSON text is encoded with the platform default charset.
            fos.write(json.toString().getBytes());
            fos.close();
            Log.d("BOOKTAB", "Cache for " + cacheName + " saved in " + cacheFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e("BOOKTAB", "Failed to write cache for " + cacheName + ": " + e.getMessage());
        }
    }

    /**
     * Always returns false and does nothing else.
     */
    public boolean doLogout() {
        return false;
    }
}
