/*
 * Parses a selectable exercise. It reads btbid and a feedback flag from the attributes, then
 * builds one Select per select descendant through Select.fromXML, in document order.
 */
package it.dordalix.booktab.exercise;

import it.dordalix.booktab.element.Select;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SelectableExercise {
	private String btbid;
	private ArrayList<Select> selects;
	/**
	 * Stays false unless the feedback attribute is "true" in any letter case.
	 */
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
	public ArrayList<Select> getSelects() {
		return selects;
	}
	public void addSelect(Select select) {
		// Created on first use, so getSelects returns null when the node has no select elements.
		if (selects == null)
			selects = new ArrayList<Select>();
		selects.add(select);
	}
	
	public static SelectableExercise fromXML(Node xmlExercise){
		SelectableExercise selectableExercise = new SelectableExercise();
		NamedNodeMap nnm = xmlExercise.getAttributes();
		Node qsbtbid = nnm.getNamedItem("btbid");
		if (qsbtbid != null)
			selectableExercise.setBtbid(qsbtbid.getNodeValue());

		Node qsFeedback = nnm.getNamedItem("feedback");
		if (qsFeedback != null)
			selectableExercise.setFeedback(qsFeedback.getNodeValue().equalsIgnoreCase("true"));
			// Runs whether or not the feedback attribute exists. Only the setFeedback call belongs
			// to the if above.
			Element element = (Element)xmlExercise;
			NodeList selects = element.getElementsByTagName("select");
			// Selects nested at any depth are included, in document order.
			for(int i=0;i<selects.getLength();i++){
				selectableExercise.addSelect(Select.fromXML(selects.item(i)));
			}
			
		return selectableExercise;
	}
}
