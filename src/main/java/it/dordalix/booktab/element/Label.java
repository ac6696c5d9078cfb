package it.dordalix.booktab.element;

import it.dordalix.booktab.util.Log;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Draggable text of an exercise: the node text, its position, colour and font sizes, and the ids
 * of the targets that accept it.
 */
public class Label extends DraggableElement {

	private String btbid;
	private String text;
	private String color;
	private float fontSize;
	/**
	 * 0 stands for "not set" in both sizes, so a size of 0 in the XML cannot be told apart from a
	 * missing one.
	 */
	private float androidFontSize;

	public String getBtbid() {
		return btbid;
	}

	public String getText() {
		return text;
	}

	public String getColor() {
		return color;
	}

	/**
	 * 0 when the node sets no fontSize.
	 */
	public float getFontSize() {
		return fontSize;
	}

	/**
	 * 0 when the node sets no androidFontSize; it then yields to the exercise and volume sizes.
	 */
	public float getAndroidFontSize() {
		return androidFontSize;
	}

	/**
	 * Reads btbid, x, y, color, fontSize, androidFontSize and the comma list of target ids;
	 * entries of the list that are not integers are skipped.
	 */
	public static Label fromXML(Node n) {
		Label l = new Label();
		NamedNodeMap attributi = n.getAttributes();
		Node attributo;

		attributo = attributi.getNamedItem("btbid");
		if (attributo != null) {
			l.btbid = attributo.getNodeValue().trim();
		}

		attributo = attributi.getNamedItem("x");
		if (attributo != null) {
			// A non-integer x, y, fontSize or androidFontSize throws NumberFormatException out of
			// fromXML. Target entries are handled differently.
			l.setX(Integer.parseInt(attributo.getNodeValue().trim()));
		}

		attributo = attributi.getNamedItem("y");
		if (attributo != null) {
			l.setY(Integer.parseInt(attributo.getNodeValue().trim()));
		}

		attributo = attributi.getNamedItem("color");
		if (attributo != null) {
			l.color = attributo.getNodeValue().trim();
		}

		attributo = attributi.getNamedItem("fontSize");
		if (attributo != null) {
			l.fontSize = Float.parseFloat(attributo.getNodeValue().trim());
		}

		attributo = attributi.getNamedItem("androidFontSize");
		if (attributo != null) {
			l.androidFontSize = Float.parseFloat(attributo.getNodeValue().trim());
		}

		attributo = attributi.getNamedItem("target");
		if (attributo != null) {
			// "3, 5,x" gives targets 3 and 5, and "x" is logged and skipped. An empty attribute
			// splits into one empty entry, which is skipped the same way.
			for (String target : attributo.getNodeValue().trim().split(",")) {
				try {
					l.addTarget(Integer.parseInt(target.trim()));
				} catch (NumberFormatException nfe) {
					Log.d("BOOKTAB", "Target non è un intero: " + target);
				}
			}
		}

		// This is the whole text content, including that of any child elements, trimmed.
		l.text = n.getTextContent().trim();
		return l;
	}
}
