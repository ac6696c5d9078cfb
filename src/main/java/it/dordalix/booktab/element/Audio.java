/*
 * Describes an audio spot: a position, optional plusbook and btbid strings, and a URI. fromXML
 * builds one from a DOM element. It reads each attribute only when present and takes the element's
 * first child text as the URI, translating it through the file map when one is given.
 */
package it.dordalix.booktab.element;

import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.xml.LookUp;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Audio {

    private String uri;
    private String plusbook;

    private int x;
    private int y;
	private String btbid;

    public String getBtbid() {
		return btbid;
	}

	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setPlusbook(String plusbook) {
        this.plusbook = plusbook;
    }

    public String getPlusbook() {
        return plusbook;
    }

    public static Audio fromXML(Node n, FileMapManager fMap) {
        Audio audio = new Audio();

        NamedNodeMap attributes = n.getAttributes();

        // A missing x or y leaves 0. Non-numeric text throws NumberFormatException out of fromXML.
        Node attribute = attributes.getNamedItem("x");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            audio.setX(Integer.parseInt(value.trim()));
        }

        attribute = attributes.getNamedItem("y");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            audio.setY(Integer.parseInt(value.trim()));
        }

        attribute = attributes.getNamedItem("plusbook");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            // plusbook and btbid are stored untrimmed, unlike x and y.
            audio.setPlusbook(value);
        }

        attribute = attributes.getNamedItem("btbid");
        if (attribute != null) {
            String value = attribute.getNodeValue();

            audio.setBtbid(value);
        }

        // The element needs a child node; for an empty element getFirstChild returns null and this
        // call throws.
        String value = n.getFirstChild().getNodeValue();
        // Without a file map the raw text is kept as the URI.
        if (fMap != null) {
            value = LookUp.lookup(fMap, value);
        }
        audio.setUri(value);

        return audio;
    }
}
