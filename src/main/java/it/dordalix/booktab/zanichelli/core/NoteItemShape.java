/*
 * Keeps a shape note as a JSON object and draws it as a ShapeView. The view reads "type" and
 * "color", and takes "degree" as its rotation when that key is present. setOriginalValue parses
 * the stored string and keeps the previous value if parsing fails. Unlike the other items, shapes
 * can rotate and scale freely.
 */
package it.dordalix.booktab.zanichelli.core;

import android.content.Context;

import it.dordalix.booktab.view.ShapeView;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteItemShape extends NoteItem<JSONObject> {

	public static final String ITEM_TYPE = "shape";

	public NoteItemShape(Context context) {
		super(context);
		this.type = ITEM_TYPE;
	}

	@Override
	public String getValue() {
		return this.value.toString();
	}

	@Override
	public void setValue(JSONObject value) {
		this.value = value;
	}

	@Override
	public void setOriginalValue(String value) {
		try {
			this.value = new JSONObject(value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ShapeView getView() {
		ShapeView sv = new ShapeView(this.mContext);

		try {
			// A missing "type" or "color" throws before the later setters run. The view is still
			// tagged and returned, with those later settings left at their defaults.
			sv.setShape(this.value.getInt("type"));
			sv.setColor(this.value.getInt("color"));
			if(this.value.has("degree")) {
				sv.setRotation(this.value.getInt("degree"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sv.setTag(this);
		return sv;
	}

	public int getScaleType() {
		return SCALE_FREE;
	}

	@Override
	public boolean canRotate() {
		return true;
	}	
}
