/*
 * Builds a response declaration from a DOM node. It reads three string attributes, then scans the
 * direct children for correctResponse values and for mapping bounds and entries. CorrectResponse
 * and Mapping are created only when such a child appears, so each stays null if the node has none.
 */
package it.dordalix.booktab.element.qti;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResponseDeclaration {
	private String identifier;
	private String cardinality;
	private String baseType;
	private CorrectResponse correctResponse;
	private Mapping mapping;
	
	
	
	public Mapping getMapping() {
		return mapping;
	}

	public void setMapping(Mapping mapping) {
		this.mapping = mapping;
	}

	public CorrectResponse getCorrectResponse() {
		return correctResponse;
	}

	public void setCorrectResponse(CorrectResponse correctResponse) {
		this.correctResponse = correctResponse;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getCardinality() {
		return cardinality;
	}

	public void setCardinality(String cardinality) {
		this.cardinality = cardinality;
	}

	public String getBaseType() {
		return baseType;
	}

	public void setBaseType(String baseType) {
		this.baseType = baseType;
	}
	
	/**
	 * Only direct children are scanned. Repeated correctResponse or mapping children merge into
	 * the same object instead of replacing it.
	 */
	public void parseResponseDeclaration (Node myQtiItem) {
		NamedNodeMap nnmAttrQtiItem = myQtiItem.getAttributes();
		Node namedItemIdentifier	= nnmAttrQtiItem.getNamedItem("identifier");
		if (namedItemIdentifier != null)
			setIdentifier(namedItemIdentifier.getNodeValue());
		Node namedItemCardinality	= nnmAttrQtiItem.getNamedItem("cardinality");
		if (namedItemCardinality != null)
			setCardinality(namedItemCardinality.getNodeValue());
		Node namedBaseType	= nnmAttrQtiItem.getNamedItem("baseType");
		if (namedBaseType != null)
			setBaseType(namedBaseType.getNodeValue());
		NodeList childNodes = myQtiItem.getChildNodes();
		for(int i = 0 ; i < childNodes.getLength(); i++){
			Node item = childNodes.item(i);
			// Whitespace text nodes have the name "#text" and match neither branch, so they are
			// skipped.
			if (item.getNodeName().equals("correctResponse")){
				if (this.correctResponse == null)
					this.correctResponse = new CorrectResponse();
				NodeList  childNodes2= item.getChildNodes();
				for(int i2 = 0 ; i2 < childNodes2.getLength(); i2++){
					Node item2= childNodes2.item(i2);
					if (item2.getNodeName().equals("value")){
						// Each value child appends its full text in document order. For example,
						// value elements A then B give the values A then B.
						this.correctResponse.addValue(item2.getTextContent());
					}
				}
			}
			else if (item.getNodeName().equals("mapping")){
				if (this.mapping == null)
					this.mapping = new Mapping();
				NamedNodeMap nnmAttrs	= item.getAttributes();
				Node namedItemLowerBound 	= nnmAttrs.getNamedItem("lowerBound");
				if (namedItemLowerBound != null)
					this.mapping.setLowerBound(Integer.parseInt(namedItemLowerBound.getNodeValue()));
				Node namedItemUpperBound 	= nnmAttrs.getNamedItem("upperBound");
				if (namedItemUpperBound != null)
					this.mapping.setUpperBound(Integer.parseInt(namedItemUpperBound.getNodeValue()));
				Node namedItemDefaultValue 	= nnmAttrs.getNamedItem("defaultValue");
				if (namedItemDefaultValue != null)
					this.mapping.setDefaultValue(Integer.parseInt(namedItemDefaultValue.getNodeValue()));
				if (item.hasChildNodes()){
					NodeList childNodes2 = item.getChildNodes();
					for(int i2 = 0 ; i2 < childNodes2.getLength(); i2++){
						Node item2 = childNodes2.item(i2);
						if (item2.getNodeName().equals("mapEntry")){
							// Each mapEntry must carry mapKey, because its value is read with no
							// null check. Only the key is copied into the new MapEntry.
							Node namedItemMapKey 	= item2.getAttributes().getNamedItem("mapKey");
							MapEntry mapEntry = new MapEntry();
							mapEntry.setMapKey(namedItemMapKey.getNodeValue());
							this.getMapping().addMepEntry(mapEntry);
						}
					}
				}
				
			}
		}
	
	}
}
