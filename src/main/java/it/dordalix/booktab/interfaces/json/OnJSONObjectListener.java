/*
 * Callback that receives a JSON object once it has been loaded.
 */
package it.dordalix.booktab.interfaces.json;

import org.json.JSONObject;

public interface OnJSONObjectListener {

    void onObjectLoaded (JSONObject object);

}
