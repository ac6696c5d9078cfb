/*
 * Builds an in-memory glossary from a DOM node. fromXML walks the direct children of the given
 * node. It hands a "config" child to parseConfig, which fills the title, header and rollcolor
 * strings, and a "glossario" child to parseGlossario, which appends one Lettera per "lettera"
 * element found beneath it. Each Lettera gets Item objects with a description and translations.
 * The letters list is instance state that parseGlossario only appends to, so parsing twice on one
 * instance accumulates letters.
 */
package it.dordalix.booktab.element.dictionary;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Glossario {

	private String header;
	private String titolo;
	private String rollcolor;
	private ArrayList<Lettera> letters = new ArrayList<Lettera>();

	
	
	public ArrayList<Lettera> getLetters() {
		return letters;
	}

	public void setLetters(ArrayList<Lettera> letters) {
		this.letters = letters;
	}
	
	/**
	 * Indexes the letters in the order parseGlossario added them; a position outside 0..size-1
	 * throws IndexOutOfBoundsException.
	 */
	public Lettera getLetteratPosition(int position){
		return letters.get(position);
	}

	public static Glossario fromXML(Node node){
		Glossario Glossario = new Glossario();
		
		NodeList nodeList = node.getChildNodes();
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node mNode = nodeList.item(i);
			if (mNode.getNodeName().equals("config")) {
				Glossario.parseConfig(mNode);
			} else if (mNode.getNodeName().equals("glossario")) {
				Glossario.parseGlossario(mNode);
		
			}
		}
		
		return Glossario;
		
		
	}
	
	public void parseGlossario(Node node){
		
		// getElementsByTagName matches "lettera" at any depth, in document order; the cast throws
		// ClassCastException if the node is not an Element.
		NodeList nodeList = ((Element) node).getElementsByTagName("lettera");
		if(nodeList.getLength() > 0){
		for (int i = 0; i < nodeList.getLength(); i++) {
			Lettera l = new Lettera();
			Element el = (Element) nodeList.item(i);
			Node mNode = nodeList.item(i);
			Node attr = mNode.getAttributes().getNamedItem("titolo");
			if (attr != null){
				l.setTitoloLettera(attr.getNodeValue());
			}
			// Items are also matched at any depth inside this lettera element.
			NodeList itemList = el.getElementsByTagName("item");
			if(itemList.getLength() > 0){
				for (int j = 0; j < itemList.getLength(); j++) {
					Item  it = new Item();
					Element item_el = (Element) itemList.item(j);
					Node item_mNode = itemList.item(j);
					NamedNodeMap attrs = item_mNode.getAttributes();
					Node item_attr = attrs.getNamedItem("titolo");
					if(item_attr != null){
						it.setTitolo(item_attr.getNodeValue());
					}
					item_attr = attrs.getNamedItem("file");
					if(item_attr != null){
						it.setFile(item_attr.getNodeValue());
					}
					NodeList itemChildList = item_el.getChildNodes();
					// Only direct children of the item are checked, and a later "descrizione"
					// overwrites an earlier one.
					for(int c = 0; c < itemChildList.getLength(); c++){
						Node child = itemChildList.item(c);
						if(child.getNodeName().equals("descrizione")){
							String des =  child.getTextContent();
							it.setDescrizione(des);
						}else if(child.getNodeName().equals("translation")){
							String trans = child.getTextContent();
							// Whitespace-only translations are skipped, but kept text is stored
							// untrimmed.
							if(!(trans.trim().equals(""))){
								Translation tranladted = new Translation();
								tranladted.setText(trans);
								NamedNodeMap attributes = child.getAttributes();
								// Without a "lang" attribute, the translation's language defaults
								// to "eng".
								if(attributes == null){
									 tranladted.setLang("eng");
								}else{
									Node nameditem = attributes.getNamedItem("lang");
									if(nameditem != null){
										tranladted.setLang(nameditem.getNodeValue());
									}else{
										tranladted.setLang("eng");
									}
								}
								it.addTranslation(tranladted);
							}
						}
					}
					l.addItem(it);
				}
				
			
		}
			// The letter is added even when it has no title attribute and no items.
			letters.add(l);
		
		}
		
		}
		
		
		
	}
	
	/**
	 * Reads only direct children of the config node; a repeated element overwrites the earlier
	 * value, and a missing one leaves its field null.
	 */
	public void parseConfig(Node node){
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node mNode = nodeList.item(i);
			if (mNode.getNodeName().equals("titolo")) {
				titolo = mNode.getTextContent();
			} else if (mNode.getNodeName().equals("header")) {
				header = mNode.getTextContent();
			} else if (mNode.getNodeName().equals("rollcolor")) {
				rollcolor = mNode.getTextContent();
			}
			
		}
		
	}

	public String getTitolo() {
		return titolo;
	}

	public String getRollcolor() {
		return rollcolor;
	}

	public String getHeader() {
		return header;
	}


	
	
	
}
