/*
 * Holds one mind map's identifiers (volume, unit, page, parent, uuid), its title and creation
 * time, together with its JSON content, and works out where the map lives on disk. The JSON is set
 * by load or built by initEmptyMap, and it must be present before getName, setName or getAsString
 * are used; getName and setName read and write the mapName inside its mapProps object. getBasePath
 * and getPath build the storage folder from volume_id, parent_btbid and map_uuid, so those fields
 * must be filled before either is called.
 */
package it.dordalix.booktab.maps;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * *****************************************************************************
 * Model for the map
 * *****************************************************************************
 */
public class MapModel {

    public static final String MY_MAPS_KEY = "myMaps";

    public static final String ORIGINAL_MAPS_KEY = "originalMaps";

    public String map_title;

    /**
     * JSON content of the map: a mapProps object plus nodes and edges arrays, null until load or
     * initEmptyMap is called.
     */
    private JSONObject mMap;

    public String map_uuid;

    public String volume_id;

    public String volume_title;

    public String unit_title;

    public String unit_id;

    public String page_btbid;

    public String page_id;

    public String parent_btbid;

    private long created_at;

    /**
     * Appends map_uuid to the base path, giving the folder of this single map, e.g.
     * <maps>/v1/p2/<uuid>.
     */
    public File getPath(Context context) {
        File basePath = getBasePath(context);

        return new File(basePath, map_uuid);
    }

    public File getBasePath(Context context) {
        // getDir returns the app-private maps directory, creating it if needed; the volume and
        // parent subfolders below it are only named here, not created.
        File path = context.getDir("maps", Context.MODE_PRIVATE);

        StringBuilder builder = new StringBuilder();
        builder.append(path.getAbsolutePath()).append(File.separator).append
                (volume_id);

        // An empty or null parent_btbid adds no level: volume_id v1 with parent p2 gives
        // <maps>/v1/p2, and with no parent just <maps>/v1.
        if( parent_btbid != null && ! "".equals(parent_btbid) ) {
            builder.append(File.separator).append(parent_btbid);
        }

        return new File(builder.toString());
    }

    public String getParent_btbid() {
        return parent_btbid;
    }

    public void setParent_btbid(String parent_btbid) {
        this.parent_btbid = parent_btbid;
    }

    public MapModel() {

    }

    public String getMap_uuid() {
        return map_uuid;
    }

    public String getMap_title() {
        return map_title;
    }

    public void setMap_title(String map_title) {
        this.map_title = map_title;
    }

    public void setMap_uuid(String map_uuid) {
        this.map_uuid = map_uuid;
    }

    public String getVolume_id() {
        return volume_id;
    }

    public void setVolume_id(String volume_id) {
        this.volume_id = volume_id;
    }

    public String getVolume_title() {
        return volume_title;
    }

    public void setVolume_title(String volume_title) {
        this.volume_title = volume_title;
    }

    public String getUnit_title() {
        return unit_title;
    }

    public void setUnit_title(String unit_title) {
        this.unit_title = unit_title;
    }

    public String getUnit_id() {
        return unit_id;
    }

    public void setUnit_id(String unit_id) {
        this.unit_id = unit_id;
    }

    public String getPage_btbid() {
        return page_btbid;
    }

    public void setPage_btbid(String page_btbid) {
        this.page_btbid = page_btbid;
    }

    public String getPage_id() {
        return page_id;
    }

    public void setPage_id(String page_id) {
        this.page_id = page_id;
    }

    public void load(JSONObject map) {
        mMap = map;
    }

    public String getName() {
        // Returns null when no JSON is loaded, and an empty string, after logging, when mapProps
        // or its mapName is missing.
        if( mMap == null ) {
            return null;
        }

        String mapName = "";
        try {
            mapName = mMap.getJSONObject("mapProps").getString("mapName");
        }
        catch( JSONException e ) {
            Log.e("BOOKTAB", "MapModel.getName() : " + e.getMessage(), e);
        }

        return mapName;
    }

    /**
     * Writes into the existing mapProps object; if it is absent the error is only logged and the
     * name is not stored.
     */
    public void setName(String name) {
        try {
            mMap.getJSONObject("mapProps").put("mapName", name);
        }
        catch( JSONException e ) {
            Log.e("BOOKTAB", "setName() ex ", e);
        }
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public String getAsString() {
        return mMap.toString();
    }

    public JSONObject getMap() {
        return mMap;
    }

    /**
     * Replaces any loaded content with a fresh map whose props hold the name and blank fields,
     * plus empty nodes and edges arrays, the shape MapProvider's queue replay reads from.
     */
    public void initEmptyMap(String name) throws JSONException {
        this.mMap = new JSONObject();
        JSONObject mapProps = new JSONObject();
        mapProps.put("mapName", name);
        mapProps.put("author", "Booktab");
        mapProps.put("className", "");
        mapProps.put("date", "");
        mapProps.put("comments", "");
        mMap.put("mapProps", mapProps);
        mMap.put("nodes", new JSONArray());
        mMap.put("edges", new JSONArray());
    }

}
