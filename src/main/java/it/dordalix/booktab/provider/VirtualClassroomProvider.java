/*
 * Adds class-management requests on top of CloudProvider, such as listing classes, optionally
 * filtered by ISBN, publishing, replacing, fetching and patching a class. Its single-argument
 * buildAPIURL uses "/v2", and because the inherited state and resource methods call that same
 * method, they also produce "/v2" URLs here. Its classroom page links use the same version and
 * class path.
 */
package it.dordalix.booktab.provider;

import android.content.Context;

import it.dordalix.booktab.util.HttpUtilException;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.Response;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualClassroomProvider extends CloudProvider {

    private static final String API_CLASS_PATH = "/classes";
    private static final String API_VERSION = "/v2";


    public VirtualClassroomProvider(final Context context) {
        super(context);
    }


    public void getClasses(final Response callback) {
        final String url = buildAPIURL(API_CLASS_PATH);
        get(callback, url);
    }


    /**
     * Reuses the one-minute state cache lifetime for any file the caller passes.
     */
    public boolean isValidClassroomCache(File cacheFile) {

        return isValidCache(cacheFile, CACHE_STATES_LIFE);
    }


    /**
     * The body is the plain text "now" when publishing and "0" when unpublishing.
     */
    public void publishClass(final Response callback, String class_id, boolean published) throws HttpUtilException {
        final String url = buildAPIURL(API_CLASS_PATH) + "/" + class_id + "/published_at";
        String published_string = "0";
        if (published)
            published_string = "now";
        put(callback, url, "text/plain", published_string);
    }


    /**
     * Overrides the inherited login-wrapped patch: no doLogin is done, and the array goes under
     * "save" by PUT to the class URL rather than by PATCH.
     */
    @Override
    public void patchState(final Response callback, final String class_id, final JSONArray patches) {
        final String url = buildAPIURL(API_CLASS_PATH) + "/" + class_id;
        final JSONObject request = new JSONObject();
        try {
            request.put("save", patches);
            putJson(callback, url, request);
        } catch (final JSONException e) {
            Log.e("BOOKTAB", e.getMessage());
        }
    }


    public void getClasses(final Response callback, final String isbn) {
        String url = buildAPIURL(API_CLASS_PATH);
        url = url + "?isbn=" + isbn;

        get(callback, url);
    }


    public void putClass(final Response callback, final String class_id, final JSONObject request) {
        final String url = buildAPIURL(API_CLASS_PATH) + "/" + class_id;
        putJson(callback, url, request);
    }


    public void getClass(final Response callback, final String class_id, final long since) {
        getClass(callback, class_id, since, false, false);
    }


    /**
     * Example: since 5, schoolbooks and intent_resources true give
     * ".../classes/ID?since=5&schoolbooks=true&exercises=true"; with since 0 the result is
     * ".../classes/ID?schoolbooks=true&exercises=true".
     */
    public void getClass(final Response callback, final String class_id, final long since, final boolean schoolbooks, final boolean intent_resources) {
        String url = buildAPIURL(API_CLASS_PATH) + "/" + class_id;
        // The first query parameter needs "?", the following ones "&"
        String separator = "?";

        // A since value of zero or less is left out of the URL.
        if (since > 0) {
            url += "?since=" + since;
            separator = "&";
        }

        if (schoolbooks) {
            url += separator + "schoolbooks=true";
            separator = "&";
        }

        if (intent_resources)
            url += separator + "exercises=true";

        get(callback, url);
    }

    /**
     * Leaves the two-argument version inherited, so buildAPIURL(path, true) still yields "/v4".
     */
    @Override
    protected String buildAPIURL(final String path) {
        return mBaseURL + "/api" + API_VERSION + path;
    }

    /**
     * Builds a page link rather than an API URL, e.g. mBaseURL + "/pages/v2/classes/" + classID.
     */
    public String getClassroomManagementPage(String classID) {
        return mBaseURL + "/pages" + API_VERSION + API_CLASS_PATH + "/" + classID;

    }
}
