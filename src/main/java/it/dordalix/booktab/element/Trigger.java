package it.dordalix.booktab.element;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Area of a sheet that reacts to a tap (shows a hidden item or ticks a checkbox).
 */
public class Trigger {

	private int x;
	private int y;
	private int width;
	private int height;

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

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Reads x, y, width and height; absent attributes stay 0.
	 */
	public static Trigger fromXML(Node n) {
		// Each attribute is read on its own, so any missing one stays 0. For example, only x="5"
		// gives a trigger at 5,0 with size 0x0.
		Trigger trigger = new Trigger();
		// getAttributes is null for anything but an element, so n must be an element node.
		NamedNodeMap attrs = n.getAttributes();

		Node attr = attrs.getNamedItem("x");
		// trim accepts spaces around the number. A non-numeric value throws NumberFormatException
		// and no trigger is returned.
		if (attr != null)
			trigger.setX(Integer.parseInt(attr.getNodeValue().trim()));
		attr = attrs.getNamedItem("y");
		if (attr != null)
			trigger.setY(Integer.parseInt(attr.getNodeValue().trim()));
		attr = attrs.getNamedItem("width");
		if (attr != null)
			trigger.setWidth(Integer.parseInt(attr.getNodeValue().trim()));
		attr = attrs.getNamedItem("height");
		if (attr != null)
			trigger.setHeight(Integer.parseInt(attr.getNodeValue().trim()));
		return trigger;
	}
}
