/*
 * Builds an exercise model from an XML DOM node. It reads the exercise's btbid and feedback
 * attributes, then turns each "item" element into a TickableItem holding that item's first
 * checkbox and, if present, its first trigger. Items without a checkbox are dropped.
 */
package it.dordalix.booktab.exercise;

import it.dordalix.booktab.element.Checkbox;
import it.dordalix.booktab.element.TickableItem;
import it.dordalix.booktab.element.Trigger;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TickableExercise {
	private String btbid;
	/**
	 * Stays null until addItem or setItems runs, so getItems returns null when fromXML finds no
	 * item with a checkbox.
	 */
	ArrayList<TickableItem> items;
	private boolean feedback = false;
	
	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public String getBtbid() {
		return btbid;
	}

	public boolean isFeedback() {
		return feedback;
	}

	public void setFeedback(boolean feedback) {
		this.feedback = feedback;
	}

	public ArrayList<TickableItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<TickableItem> items) {
		this.items = items;
	}
	
	public void addItem(TickableItem item) {
		if (null == items) items = new ArrayList<TickableItem>();
		items.add(item);
	}
	
	public static TickableExercise fromXML(Node item) {
		TickableExercise p = new TickableExercise();
		
		// attributes
		NamedNodeMap atts = item.getAttributes();
		Node natt = atts.getNamedItem("btbid");
		if (null != natt) {
			p.setBtbid(natt.getNodeValue());
		}
		natt = atts.getNamedItem("feedback");
		if (null != natt) {
			// Only the text "true" in any letter case gives true: "TRUE" gives true, "yes" or "1"
			// gives false.
			p.setFeedback(natt.getNodeValue().equalsIgnoreCase("true"));
		}
		
		// The cast needs an Element node; any other node type throws ClassCastException.
		Element e = (Element)item;
		// getElementsByTagName matches all descendants in document order, not just direct
		// children.
		NodeList items = e.getElementsByTagName("item");
		for (int i=0; i<items.getLength(); i++) {
			TickableItem tickableItem = new TickableItem();
			Node n = items.item(i);
			
			// attributes
			atts = n.getAttributes();
			natt = atts.getNamedItem("btbid");
			if (null != natt) {
				tickableItem.setBtbid(natt.getNodeValue());
			}
			
			// Can contain a checkbox 
			Element itemElement = (Element)n;
			// Only the first match is used below, including a checkbox nested deeper inside the
			// item.
			NodeList checkboxes = itemElement.getElementsByTagName("checkbox");
			
			// checkbox and trigger
			if (checkboxes.getLength() > 0 ) {				
				tickableItem.setCheckbox(Checkbox.fromXML(checkboxes.item(0)));
				
				NodeList triggers = itemElement.getElementsByTagName("trigger");
				if (triggers.getLength() > 0 ) {	
					tickableItem.setTrigger(Trigger.fromXML(triggers.item(0)));
				}
				
				// Only items that have a checkbox are kept; an item with just a btbid or trigger
				// is discarded.
				p.addItem(tickableItem);
			}
		}
		
		return p;
	}
	
	
}
