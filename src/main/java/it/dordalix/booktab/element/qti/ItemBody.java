/*
 * Holds the parts of a QTI item body: a parsed AssociateInteraction, plus raw DOM nodes for a
 * hottext text entry interaction and for the general content, which callers read back as stored.
 */
package it.dordalix.booktab.element.qti;

import org.w3c.dom.Node;

public class ItemBody {

	private AssociateInteraction associateInteraction;
	private Node hottextTextEntryInteraction;
	private Node content;

	public AssociateInteraction getAssociateInteraction() {
		return associateInteraction;
	}

	public void setAssociateInteraction(
			AssociateInteraction associateInteraction) {
		this.associateInteraction = associateInteraction;
	}

	public void setHottextTextEntryInteraction(Node n) {
		this.hottextTextEntryInteraction = n;
	}

	public Node getHottextTextEntryInteraction() {
		return this.hottextTextEntryInteraction;
	}

	public Node getContent() {
		return content;
	}

	public void setContent(Node content) {
		this.content = content;
	}

}
