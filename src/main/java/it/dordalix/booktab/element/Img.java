/*
 * A draggable image element parsed from XML: position, a list of target indices, a centering flag,
 * and a file reference taken from the element's first child. fromXML resolves the file name
 * through the file map when one is given, otherwise by probing the file system under the unit base
 * path, and records whether the result is a PDF.
 */
package it.dordalix.booktab.element;

import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.LookUp;

import java.io.File;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Img extends DraggableElement {
	private String uri;
	private boolean isPdf;
	private String btbid;
	private boolean centered;
	
	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}
	
	public String getBtbid() {
		return this.btbid;
	}
	
	public String getUri() {
		return uri;
	}

	public boolean isPdf() {
		return isPdf;
	}
	
	public void setUri(String uri, boolean isPdf) {
		this.uri = uri;
		this.isPdf = isPdf;
	}
	
	public boolean isCentered() {
		return centered;
	}
	
	public void setCentered(boolean b) {
		this.centered = b;
	}
	
	/**
	 * Shows the uri and coordinates between bars, e.g. |a.png|10|20|.
	 */
	public String toString() {
		return "|" + uri + "|" + x + "|" + y + "|";
	}
	
	public static Img fromXML(Node n, String unitBasePath, FileMapManager mappaFile) {
    	int count, modulo;
    	String value;
    	
    	Img i = new Img();
    	
    	NamedNodeMap attributi = n.getAttributes();
    	Node attributo;
    	
    	//estrazione btbid
    	attributo = attributi.getNamedItem("btbid");
    	if (attributo != null) {
    		value = attributo.getNodeValue();
    		i.setBtbid(value.trim());
    	}
    	
		//estrazione x
		attributo = attributi.getNamedItem("x");
		if (attributo != null) {
			value = attributo.getNodeValue();
			i.setX(Integer.parseInt(value.trim()));
		}
		
		//estrazione y
		attributo = attributi.getNamedItem("y");
		if (attributo != null) {
			value = attributo.getNodeValue();
			i.setY(Integer.parseInt(value.trim()));
		}   	
		
    	//estrazione center
		attributo = attributi.getNamedItem("center");
		if (attributo != null) {
			value = attributo.getNodeValue();
			i.setCentered(value.equalsIgnoreCase("true"));
		}
		
    	//estrazione target
		attributo = attributi.getNamedItem("target"); 
		if (attributo != null) {
			value = attributo.getNodeValue();
			if (value != null) {
				String[] targetsStr = value.trim().split(",");
				for (count = 0, modulo = targetsStr.length; count < modulo; count++) {
					try {
						i.addTarget(Integer.parseInt(targetsStr[count].trim()));
					} catch (NumberFormatException nfe) {
						Log.d("Booktab.Img", "Target non è un intero!");
					}
				}
			}
		}
    	
    	// The file name is read from the first child node, so the element's first child must be
    	// its text.
    	Node nodoCorrente = n.getFirstChild();
    	String nomeFile = nodoCorrente.getNodeValue().trim();
    	
    	// A non-null map takes priority over the file-system lookup.
    	if (mappaFile != null) {
        	PathObject fileCompleto = LookUp.guessExtension(mappaFile, nomeFile);
    		i.setUri(fileCompleto.getPath(), fileCompleto.isMispdf());
    	}
    	else {
			String nomeCompleto = FileUtil.guessImg(unitBasePath + File.separator + nomeFile);
			if (!nomeCompleto.equals("")) {
				// Cuts off the base path and separator so the stored uri is relative.
				nomeCompleto = nomeCompleto.substring((unitBasePath + File.separator).length());
			} else {
				Log.e("BOOKTAB", "Impossibile risalire all'estensione del file, il file deve essere di tipo png, jpg o pdf");
			}

			// When guessImg returns an empty string, the uri is set to empty and isPdf to false.
			i.setUri(nomeCompleto, nomeCompleto.endsWith(".pdf"));
    	}
    	
    	return i;
	}
}
