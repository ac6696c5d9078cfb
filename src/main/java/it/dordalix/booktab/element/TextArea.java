package it.dordalix.booktab.element;

import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text box the user puts on a page or sheet: frame, content, minimised state and the btbid of
 * what it lies on. toJSON gives the "text" annotation that StateManager syncs and reads back.
 */
public class TextArea {

	private String volumeId;
	private String unitId;
	private String id;
	private String refbtbid;
	private int x;
	private int y;
	private int w;
	private int h;
	private String content;
	/**
	 * False by default, so the box is not minimised until setMiniminzed(true) is called.
	 */
	private boolean minimized;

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

	public int getW() {
		return w;
	}

	public void setW(int w) {
		this.w = w;
	}

	public int getH() {
		return h;
	}

	public void setH(int h) {
		this.h = h;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isMinimized() {
		return minimized;
	}

	public void setMiniminzed(boolean minimized) {
		this.minimized = minimized;
	}

	/**
	 * Same keys StateManager.getTextAreaFromAnnotation reads: frame is "x,y,w,h".
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			// put drops a key whose value is null, so a null id, refbtbid or content leaves the
			// key out rather than storing null.
			json.put("id", id)
				.put("ref", refbtbid)
				.put("annotation_type", "text")
				.put("frame", x + "," + y + "," + w + "," + h)
				.put("content", content)
				.put("minimized", minimized);
		} catch (JSONException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
		// Even after an exception, the partly filled object is returned, never null.
		return json;
	}
}
