package it.dordalix.booktab.element;

import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Link the user pins on a page: position, the btbid it lies on and what it opens, either a web
 * href or a resource id with its mime type. toJSON gives the "link" annotation that StateManager
 * syncs and reads back.
 */
public class Linker {

	private String volumeId;
	private String unitId;
	private String id;
	private String refbtbid;
	private int x;
	private int y;
	private String href;
	private String resourceId;
	/**
	 * JSONObject.put with a null value drops the key, so a null href, resourceId or mimeType is
	 * left out of src.
	 */
	private String mimeType;

	public String getVolumeId() {
		return volumeId;
	}

	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRefbtbid() {
		return refbtbid;
	}

	public void setRefbtbid(String refbtbid) {
		this.refbtbid = refbtbid;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Same keys StateManager.getLinkerFromAnnotation reads: position is "x,y", src holds href, id
	 * and mime_type.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			JSONObject src = new JSONObject();
			src.put("href", href)
				.put("id", resourceId)
				.put("mime_type", mimeType);
			json.put("id", id)
				.put("ref", refbtbid)
				.put("annotation_type", "link")
				.put("position", x + "," + y)
				.put("src", src);
		} catch (JSONException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
		// Even when an exception is thrown, the partly filled object is returned, so callers never
		// get null.
		return json;
	}
}
