package it.dordalix.booktab.element;

import java.util.ArrayList;

/**
 * Base of the pieces a sheet lets the user drag: position on the sheet and the ids of the targets
 * that accept the piece. The list starts empty, so a piece with no targets fits none.
 */
public class DraggableElement {
	protected int x;
	protected int y;
	/**
	 * Insertion order is kept and duplicates are not removed.
	 */
	private ArrayList<Integer> targets = new ArrayList<Integer>();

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
	 * This returns the live list, not a copy, so changes made through it change the element.
	 */
	public ArrayList<Integer> getTargets() {
		return targets;
	}

	public void addTarget(int target) {
		targets.add(target);
	}
}
