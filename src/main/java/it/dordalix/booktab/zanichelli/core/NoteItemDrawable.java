/*
 * Wraps a freehand stroke (Tratto) as a note item that converts to and from a JSON object with
 * color, alpha, type, linetype, stroke and a "points" string. getValue builds that JSON from the
 * current stroke. setOriginalValue parses it back into a new stroke and stamps the item's uuid and
 * page_uuid onto it. The item supplies no view of its own, asks for SCALE_NO and refuses rotation.
 */
package it.dordalix.booktab.zanichelli.core;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteItemDrawable extends NoteItem<Tratto> {

	public static final String ITEM_TYPE = "tratti";

	public NoteItemDrawable(Context context) {
		super(context);
		this.type = ITEM_TYPE;
	}

	@Override
	public String getValue() {
		// Restituisco sotto forma di JSON il tratto
		try {

			// Points are joined as "x,y" pairs separated by "|". The counter i only stops a
			// separator from going before the first pair: it goes from 0 to 1 once and then stays
			// there. For example, (3,4) and (5,6) become "3,4|5,6".
			StringBuilder points = new StringBuilder("");
			int i = 0;
			for (Point p: this.value.getPoints()) {
				if(i>0) {
					points.append("|");
				} else {
					i++;
				}
				points.append(p.x + "," + p.y);
			}

			JSONObject jSon = new JSONObject();
			jSon.put("color", this.value.getColor())
				.put("alpha", this.value.getAlpha())
				.put("type", this.value.getType())
				.put("linetype", this.value.getLinetype())
				.put("stroke", this.value.getStroke())
				.put("points", points.toString());
			return jSon.toString();
		} catch (JSONException e) {

		}

		// Reached only when building the JSON throws.
		return null;
	}

	@Override
	public void setValue(Tratto value) {
		this.value = value;
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public void setOriginalValue(String value) {
		try {
			// This.value is replaced before any field is read. If a key is missing, the exception
			// leaves a partly filled stroke as the value.
			JSONObject jSon = new JSONObject(value);
			this.value = new Tratto();
			this.value.setUUID(this.uuid);
			this.value.setBTBID(this.page_uuid);
			this.value.setColor(jSon.getInt("color"));
			this.value.setAlpha(jSon.getInt("alpha"));
			this.value.setStroke(jSon.getInt("stroke"));
			this.value.setLinetype(jSon.getInt("linetype"));
			this.value.setType(jSon.getInt("type"));
			// The bar is escaped because split takes a regex, and a bare "|" would match the empty
			// string.
			String[] points = jSon.getString("points").split("\\|");

			for(int i = 0; i < points.length ; i++) {
				String[] p = points[i].split(",");
				// A malformed pair such as "7" or "1,2,3" is logged and skipped, so the stroke
				// keeps only the well-formed points, in their original order.
				if(p.length != 2) {
					Log.e("Booktab.NID", "Ho un punto senza 2 assi " + points[i]);
					continue;
				}
				try {
					Point pt = new Point(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
					this.value.addPoint(pt);
				} catch (NumberFormatException nfe) {
					Log.e("Booktab.NID", "Ho un punto non intero: " + points[i]);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getScaleType() {
		return SCALE_NO;
	}

	@Override
	public boolean canRotate() {
		return false;
	}
}
