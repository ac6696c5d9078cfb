/*
 * Callback that receives a JSON array once it has been loaded.
 */
package it.dordalix.booktab.interfaces.json;

import org.json.JSONArray;

public interface OnJSONArrayListener {

    void onArrayLoaded (JSONArray array);

}
