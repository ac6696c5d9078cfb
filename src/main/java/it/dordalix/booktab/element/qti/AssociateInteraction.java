/*
 * Reads a QTI associateInteraction element into this object. populateAssociateInteraction copies
 * the responseIdentifier, shuffle, maxAssociations and class attributes. It then builds a
 * SimpleAssociableChoice for each direct simpleAssociableChoice child. A choice's class attribute
 * goes to parseClass, which extracts an rgba color and stores it as an Android ARGB int, so
 * choices can be found by color as well as by identifier. The choice list stays null until a
 * choice is added.
 */
package it.dordalix.booktab.element.qti;

import android.graphics.Color;

import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AssociateInteraction {

	private String responseIdentifier;
	private boolean shuffle;
	private int maxAssociations;
	private String classe;

	
	/**
	 * Package-private and null until the first choice is added.
	 */
	ArrayList<SimpleAssociableChoice> mSimpleAssociableChoices;

	public String getResponseIdentifier() {
		return responseIdentifier;
	}

	public void setResponseIdentifier(String responseIdentifier) {
		this.responseIdentifier = responseIdentifier;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public int getMaxAssociations() {
		return maxAssociations;
	}

	public void setMaxAssociations(int maxAssociations) {
		this.maxAssociations = maxAssociations;
	}

	public String getClasse() {
		return classe;
	}

	public void setClasse(String classe) {
		this.classe = classe;
	}

	public ArrayList<SimpleAssociableChoice> getmSimpleAssociableChoices() {
		return mSimpleAssociableChoices;
	}

	public void addSimpleAssociableChoice(
			SimpleAssociableChoice simpleAssociableChoice) {
		if (this.mSimpleAssociableChoices == null) {
			this.mSimpleAssociableChoices = new ArrayList<SimpleAssociableChoice>();
		}
		this.mSimpleAssociableChoices.add(simpleAssociableChoice);
	}

	/**
	 * Returns the first choice with a non-null identifier equal to the argument, or null.
	 */
	public SimpleAssociableChoice getSimpleAssociableChoiceByIdentifier(
			String Identifier) {
		if (this.mSimpleAssociableChoices == null) {
			return null;
		}
		for (SimpleAssociableChoice sac : this.mSimpleAssociableChoices) {
			if (sac.getIdentifier() != null) {
				if (sac.getIdentifier().equals(Identifier)) {
					return sac;
				}
			}
		}
		return null;
	}

	/**
	 * Compares the exact ARGB int that parseClass stored, returning the first match or null.
	 */
	public SimpleAssociableChoice getSimpleAssociableChoiceByColor(int color) {
		if (this.mSimpleAssociableChoices == null) {
			return null;
		}
		for (SimpleAssociableChoice sac : this.mSimpleAssociableChoices) {
			if (sac.getColor() == color) {
				return sac;
			}
		}
		return null;

	}

	public void populateAssociateInteraction(Node node) {

		NamedNodeMap map = node.getAttributes();

		Node item = map.getNamedItem("responseIdentifier");
		if (item != null) {
			this.setResponseIdentifier(item.getNodeValue());
		}
		item = map.getNamedItem("shuffle");
		if (item != null) {
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other text
			// gives false.
			this.setShuffle(Boolean.parseBoolean(item.getNodeValue().trim()));
		}
		item = map.getNamedItem("maxAssociations");
		if (item != null) {
			// Text that is not an integer throws NumberFormatException, which propagates to the
			// caller.
			this.setMaxAssociations(Integer.parseInt(item.getNodeValue().trim()));
		}
		item = map.getNamedItem("class");
		if (item != null) {
			this.setClasse(item.getNodeValue().trim());
		}

		NodeList nodeList = node.getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node mNode = nodeList.item(i);
			if (mNode != null) {
				if ((mNode.getNodeName()).equals("simpleAssociableChoice")) {
					SimpleAssociableChoice simpleAssociableChoice = new SimpleAssociableChoice();
					NamedNodeMap sacMap = mNode.getAttributes();
					item = sacMap.getNamedItem("identifier");
					if (item != null) {
						simpleAssociableChoice.setIdentifier(item.getNodeValue());
					}
					item = sacMap.getNamedItem("matchMax");
					if (item != null) {
						simpleAssociableChoice.setMatchMax(Integer.parseInt(item.getNodeValue().trim()));
					}
					item = sacMap.getNamedItem("class");
					if (item != null) {
						parseClass(item.getNodeValue().trim(), simpleAssociableChoice);
					}
					// getTextContent joins the text of all descendants, so any markup inside the
					// choice is dropped before trimming.
					String content = mNode.getTextContent().trim();
					simpleAssociableChoice.setContent(content);
					this.addSimpleAssociableChoice(simpleAssociableChoice);
				}
			}
		}
	}

	/**
	 * Splits the class value on ";" into declarations and each declaration on ":". When a part
	 * equals exactly "color", the text between the first "(" and the first ")" is read as r,g,b,a.
	 * For "color:rgba(255,0,0,0.5)" alpha becomes 0.5*255=127.5, cast to 127, giving
	 * argb(127,255,0,0). Fewer than four numbers throws ArrayIndexOutOfBoundsException, a missing
	 * parenthesis makes substring throw, and a later color declaration overwrites an earlier one.
	 */
	private void parseClass(String item, SimpleAssociableChoice simpleAssociableChoice){
		String[] classes = item.split(";");
		for(int i = 0; i < classes.length; i ++){
			String[] algo = classes[i].split(":");
			int tint;
			int z1;
			float alpha = 1.0f;
			for(int j = 0; j < algo.length; j ++){
				if(algo[j].equals("color")){
					tint = classes[i].indexOf("(");
					z1 = classes[i].indexOf(")");
					String colori = classes[i].substring(tint+1, z1);
					String[] colors = colori.split(",");
					alpha = Float.parseFloat(colors[3].trim());
					// Scales alpha from the 0..1 range to 0..255; the int cast below truncates any
					// fraction.
					alpha *=255;
					int androidColor = Color.argb((int)alpha, Integer.parseInt(colors[0].trim()), Integer.parseInt(colors[1].trim()), Integer.parseInt(colors[2].trim()));
					Log.d("QTI","androidColor: "+androidColor);
					simpleAssociableChoice.setColor(androidColor);
				}
			}
		}
	}
	
	
}
