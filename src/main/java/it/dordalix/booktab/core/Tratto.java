package it.dordalix.booktab.core;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * Tratto disegnato a mano libera o freccia (type 4 a una punta, 5 a due punte), in coordinate non
 * scalate. created e touched segnano i tratti nuovi o modificati nella view, da salvare.
 */
public class Tratto {
	private String uuid;
	private String btbid;
	private String unitBtbid;
	private int color;
	private int alpha;
	private float stroke;
	/**
	 * Only 4 and 5 are given a meaning; setType accepts any int.
	 */
	private int type;
	private int linetype;
	private boolean created;
	private boolean touched;
	/**
	 * Starts empty, so addPoint and deleteLastPoint work on a new stroke.
	 */
	private ArrayList<Point> points = new ArrayList<Point>();

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getBTBID() {
		return btbid;
	}

	public void setBTBID(String btbid) {
		this.btbid = btbid;
	}

	public String getUnitBtbid() {
		return unitBtbid;
	}

	public void setUnitBtbid(String unitBtbid) {
		this.unitBtbid = unitBtbid;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public float getStroke() {
		return stroke;
	}

	public void setStroke(float stroke) {
		this.stroke = stroke;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLinetype() {
		return linetype;
	}

	public void setLinetype(int linetype) {
		this.linetype = linetype;
	}

	public boolean isCreated() {
		return created;
	}

	public void setCreated(boolean created) {
		this.created = created;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}

	/**
	 * La lista è quella interna: chi la modifica modifica il tratto.
	 */
	public ArrayList<Point> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<Point> points) {
		// The passed list itself is kept, so later changes by the caller show in the stroke; null
		// makes addPoint and deleteLastPoint throw.
		this.points = points;
	}

	public void addPoint(Point point) {
		points.add(point);
	}

	public void replacePoint(int index, Point point) {
		// index must be within 0 to size - 1, otherwise ArrayList throws; this replaces and never
		// appends.
		points.set(index, point);
	}

	/**
	 * Toglie l'ultimo punto; un tratto senza punti resta com'è.
	 */
	public void deleteLastPoint() {
		if (!points.isEmpty()) {
			points.remove(points.size() - 1);
		}
	}
}
