package it.dordalix.booktab.element;

import android.util.SparseArray;

/**
 * Link over a page or a sheet: position, box or icon, plusbook and the targets it opens, keyed by
 * their order (0 for a single target). The type tells the readers which target kind it holds.
 */
public class Link {

	private int x;
	private int y;
	/**
	 * Null until setBox is called.
	 */
	private int[] box;
	/**
	 * Defaults to fully opaque.
	 */
	private float alpha = 1;
	private String icon;
	private String plusbook;
	private String btbid;
	private int type;
	/**
	 * SparseArray keeps its keys ascending, so iteration follows the order values rather than
	 * insertion order.
	 */
	private SparseArray<LinkTarget> targets = new SparseArray<LinkTarget>();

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

	/**
	 * Width and height of the link area, in this order.
	 */
	public int[] getBox() {
		return box;
	}

	public void setBox(int w, int h) {
		this.box = new int[] { w, h };
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getPlusbook() {
		return plusbook;
	}

	public void setPlusbook(String plusbook) {
		this.plusbook = plusbook;
	}

	public String getBtbid() {
		return btbid;
	}

	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * This returns the live map, not a copy.
	 */
	public SparseArray<LinkTarget> getTarget() {
		return targets;
	}

	/**
	 * An unordered target sits under key 0 and replaces the one there.
	 */
	public void setTarget(LinkTarget target) {
		targets.put(0, target);
	}

	public void addTarget(int order, LinkTarget target) {
		// A second target with the same order replaces the first one.
		targets.put(order, target);
	}
}
