/*
 * Holds the attributes and text of one feedback element, filled from a DOM node by
 * parseModalFeedback. Any field stays null when its attribute or text is absent.
 */
package it.dordalix.booktab.element.qti;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ModalFeedback {
	private String outcomeIdentifier;
	private String identifier;
	private String showHide;
	private String textContent;
	
	
	public String getTextContent() {
		return textContent;
	}
	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}
	
	public String getOutcomeIdentifier() {
		return outcomeIdentifier;
	}
	public void setOutcomeIdentifier(String outcomeIdentifier) {
		this.outcomeIdentifier = outcomeIdentifier;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public String getShowHide() {
		return showHide;
	}
	public void setShowHide(String showHide) {
		this.showHide = showHide;
	}
	
	/**
	 * Copies the outcomeIdentifier, identifier and showHide attributes when they are present, then
	 * copies the node's text. Attributes that are absent leave earlier values untouched, so
	 * reusing one object for two nodes can mix their values. The node must be an element, because
	 * getAttributes returns null for other DOM node types.
	 */
	public void parseModalFeedback(Node myQtiItem){
		NamedNodeMap nnmAttrQtiItem = myQtiItem.getAttributes();
		Node namedItemOutcomeIdentifier	= nnmAttrQtiItem.getNamedItem("outcomeIdentifier");
		if (namedItemOutcomeIdentifier != null)
			setOutcomeIdentifier(namedItemOutcomeIdentifier.getNodeValue());
		Node namedItemIdentifier	= nnmAttrQtiItem.getNamedItem("identifier");
		if (namedItemIdentifier != null)
			setIdentifier(namedItemIdentifier.getNodeValue());
		Node namedShowHide	= nnmAttrQtiItem.getNamedItem("showHide");
		if (namedShowHide != null)
			setShowHide(namedShowHide.getNodeValue());
		// getTextContent joins the text of all descendants, so any nested markup is flattened into
		// one string.
		String textContent =  myQtiItem.getTextContent();
		if (textContent != null)
			setTextContent(textContent);

	}
}
