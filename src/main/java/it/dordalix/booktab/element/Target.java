/*
 * Holds an id, position, size, btbid and multiple flag read from a node's attributes by the static
 * fromXML factories.
 */
package it.dordalix.booktab.element;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Target {

	private int id;
	private int x;
	private int y;
	private int w;
	private int h;
	private String btbid;
	private boolean multiple;
	
	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public String getBtbid() {
		return btbid;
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
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	/**
	 * The one-argument form gives the target id 0.
	 */
	public static Target fromXML(Node node) {
		return fromXML(0, node);
	}
	
	public static Target fromXML(int id, Node node) {
		Target target = new Target();
		
		target.setId(id);
		
		NamedNodeMap attrs = node.getAttributes();
		
		Node multiple = attrs.getNamedItem("multiple");
		if(multiple != null){
			// Only "true" after trimming, in any case, sets multiple; without the attribute it
			// stays false.
			if (multiple.getNodeValue().trim().equalsIgnoreCase("true")) {
				target.setMultiple(true);
			} else {
				target.setMultiple(false);
			}
		}
		
		Node btbid = attrs.getNamedItem("btbid");
		if (btbid != null) {
			target.setBtbid(btbid.getNodeValue());
		}
		
		Node x = attrs.getNamedItem("x");
		if (x != null) {
			// Missing coordinates or sizes stay 0, and values that are not integers make parseInt
			// throw. The width and height attributes fill w and h.
			target.setX(Integer.parseInt(x.getNodeValue().trim()));
		}
		
		Node y = attrs.getNamedItem("y");
		if (y != null) {
			target.setY(Integer.parseInt(y.getNodeValue().trim()));
		}
		
		Node width = attrs.getNamedItem("width");
		if (width != null) {
			target.setW(Integer.parseInt(width.getNodeValue().trim()));
		}
		
		Node height = attrs.getNamedItem("height");
		if (height != null) {
			target.setH(Integer.parseInt(height.getNodeValue().trim()));
		}
		
		return target;
	}
}
