/*
 * A link to a glossary entry, built from an XML element whose text content is the glossary id and
 * whose href attribute is resolved through the unit's file map. getLinkPath joins that resolved
 * href onto the unit base path.
 */
package it.dordalix.booktab.element;

import android.content.Context;
import android.util.Log;
import android.view.View;

import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.xml.LookUp;

import java.io.File;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DictionaryTarget extends LinkTarget {
	private String glossaryId;
	private String href;
	private String btbid;
	
	public String getGlossaryId() {
		return glossaryId;
	}

	public void setGlossaryId(String glossaryId) {
		this.glossaryId = glossaryId;
	}

	public DictionaryTarget(Context context, Unit u) {
		super(context, u);
	}

	public void fromXML(Node n) {
    	//estrazione attributi dell'elemento
    	NamedNodeMap attributi  = n.getAttributes();
    	Node attributo;

    	// The whole text content, including text of any descendants and surrounding whitespace,
    	// becomes the glossary id without trimming.
    	String testo = n.getTextContent();
    	if (testo != null) {
    		Log.d("", "Settando n_glossaryId: " + testo);
    		this.setGlossaryId(testo);
    	}
    	
		//estrazione btbid
		attributo = attributi.getNamedItem("btbid");
		if (attributo != null) {
			String value = attributo.getNodeValue();
			this.setBtbid(value.trim());
		}
    	
    	//estrazione href
		attributo = attributi.getNamedItem("href");
		if (attributo != null) {
			String value = attributo.getNodeValue();
    		// The href is trimmed and resolved through the unit's file map; the stored href is the
    		// resolved path, relative to the unit base path.
    		PathObject fileValore = LookUp.guessExtension(unit.getFilesMap(), value.trim());
    		this.setHref(fileValore.getPath());
		}
	}

	public String getLinkPath() {
		// Example: base path /u and href g.html give /u/g.html.
		String uri = unit.getUnitBasePath() + File.separator + href;
		Log.d("BOOKTAB", "MapTarget href: <" + uri + ">");
		return uri;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getBtbid() {
		return btbid;
	}

	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public void doAction(View v) {		
	}

	/**
	 * This overload does nothing; the single-argument fromXML is the one that fills the fields.
	 */
	public void fromXML(Node n, String unitBasePath, FileMapManager mappaFile) {

	}
}
