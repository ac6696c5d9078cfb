package it.dordalix.booktab.element.qti;

import org.w3c.dom.Node;

/**
 * The responseProcessing of an assessment item: the URI of the standard template that decides how
 * answers are scored.
 */
public class ResponseProcessing {

	private String template;

	public String getTemplate() {
		return template;
	}

	/**
	 * Reads the template attribute; without it the template stays null.
	 */
	public void parse(Node node) {
		// getAttributes is null for non-element nodes, so node must be an element. The value is
		// trimmed of surrounding spaces.
		Node namedItemTemplate = node.getAttributes().getNamedItem("template");
		if (namedItemTemplate != null)
			this.template = namedItemTemplate.getNodeValue().trim();
	}

}
