/*
 * Plain data holder for one checkbox: its position and size, a label, a group name and whether it
 * is a correct choice. The static fromXML builds an instance from an XML element's attributes,
 * leaving each field at its default when its attribute is absent.
 */
package it.dordalix.booktab.element;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Checkbox {
	private String btbid;
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * Defaults to false, so a checkbox without a correct attribute counts as not correct.
	 */
	private boolean correct = false;
	private String label;
	private String group;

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

	public boolean isCorrect() {
		return correct;
	}

	public void setCorrect(boolean correct) {
		this.correct = correct;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * Every attribute is optional; missing ones leave the int fields at 0 and the strings at null.
	 * Numeric attributes are trimmed and parsed, and a non-numeric value throws
	 * NumberFormatException out of this method.
	 */
	public static Checkbox fromXML(Node n) {
    	String value;
    	
    	Checkbox c = new Checkbox();
    	
    	NamedNodeMap attributi = n.getAttributes();
    	Node attributo;
    	
    	//estrazione btbid
    	attributo = attributi.getNamedItem("btbid");
    	if (attributo != null) {
    		value = attributo.getNodeValue();
    		// btbid is stored as written, without the trimming the numeric attributes get.
    		c.setBtbid(value);
    	}
    	
    	
    	
		//estrazione x
		attributo = attributi.getNamedItem("x");
		if (attributo != null) {
			value = attributo.getNodeValue();
			c.setX(Integer.parseInt(value.trim()));
		}
		
		//estrazione y
		attributo = attributi.getNamedItem("y");
		if (attributo != null) {
			value = attributo.getNodeValue();
			c.setY(Integer.parseInt(value.trim()));
		}
		
		//estrazione width
		attributo = attributi.getNamedItem("width");
		if (attributo != null) {
			value = attributo.getNodeValue();
			c.setWidth(Integer.parseInt(value.trim()));
		}
		
		//estrazione height
		attributo = attributi.getNamedItem("height");
		if (attributo != null) {
			value = attributo.getNodeValue();
			c.setHeight(Integer.parseInt(value.trim()));
		}
		
		//estrazione correct
		attributo = attributi.getNamedItem("correct");
		if (attributo != null) {
			value = attributo.getNodeValue();
			// Any value other than true in some letter case, such as yes or 1, yields false.
			c.setCorrect(value.equalsIgnoreCase("true"));
		}
		
		//estrazione label
		attributo = attributi.getNamedItem("label");
		if (attributo != null) {
			value = attributo.getNodeValue();
			c.setLabel(value);
		}
		
		//estrazione group
		attributo = attributi.getNamedItem("group");
		if (attributo != null) {
			value = attributo.getNodeValue();
			// group is stored untrimmed, so two checkboxes share a group only when the strings
			// match exactly.
			c.setGroup(value);
		}
    	
		return c;
	}
}
