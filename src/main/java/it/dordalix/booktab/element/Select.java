package it.dordalix.booktab.element;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Drop-down list of a selectable exercise, with its place on the sheet and its options.
 */
public class Select {
	private String btbid;
	private int x;
	private int y;
	private int w;
	private int h;
	private ArrayList<Option> options = new ArrayList<Option>();

	public String getBtbid() {
		return btbid;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public ArrayList<Option> getOptions() {
		return options;
	}

	/**
	 * Reads btbid, x, y, width and height and the option children in order, each with its text as
	 * value and correct="true" for the right one. Position 0 is the empty choice, the one the
	 * spinner starts from and goes back to: it is not a wrong answer, so it counts as correct.
	 */
	public static Select fromXML(Node n) {
		Select s = new Select();
		NamedNodeMap attributi = n.getAttributes();
		Node attributo = attributi.getNamedItem("btbid");
		if (attributo != null)
			s.btbid = attributo.getNodeValue();
		attributo = attributi.getNamedItem("x");
		if (attributo != null)
			s.x = Integer.parseInt(attributo.getNodeValue().trim());
		attributo = attributi.getNamedItem("y");
		if (attributo != null)
			s.y = Integer.parseInt(attributo.getNodeValue().trim());
		attributo = attributi.getNamedItem("width");
		if (attributo != null)
			s.w = Integer.parseInt(attributo.getNodeValue().trim());
		attributo = attributi.getNamedItem("height");
		if (attributo != null)
			s.h = Integer.parseInt(attributo.getNodeValue().trim());

		// Because the empty choice comes first, the option at position i in the XML lands at index
		// i+1; for example, the second option tag ends up at index 2.
		s.options.add(new Option("", true));
		NodeList figli = n.getChildNodes();
		for (int i = 0; i < figli.getLength(); i++) {
			Node figlio = figli.item(i);
			// Only children named "option" are read; text nodes and other children are skipped.
			if (figlio.getNodeName().equals("option")) {
				Node correct = figlio.getAttributes().getNamedItem("correct");
				s.options.add(new Option(figlio.getTextContent().trim(),
						correct != null && correct.getNodeValue().equalsIgnoreCase("true")));
			}
		}
		return s;
	}
}
