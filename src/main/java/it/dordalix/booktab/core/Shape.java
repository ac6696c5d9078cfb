/*
 * Holds one drawn shape of a page as plain fields: each getter returns and each setter stores the
 * value as given, with no range check, so any type or negative size is kept.
 */
package it.dordalix.booktab.core;

/**
 * Forma disegnata su una pagina: type 0 rettangolo, 1 ovale; posizione e dimensioni in
 * coordinate non scalate, rotation in gradi.
 */
public class Shape {
	/**
	 * These identifiers stay null until their setters are called.
	 */
	private String uuid;
	private String btbid;
	private String unitBtbid;
	private int type;
	/**
	 * All five start at 0, so a new Shape is a zero-size rectangle at the origin.
	 */
	private int x, y, w, h, z;
	private float rotation;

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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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

	public int getZ() {
		return z;
	}

	public void setZ(int z) {
		this.z = z;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}
}
