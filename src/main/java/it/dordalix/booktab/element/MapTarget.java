package it.dordalix.booktab.element;

import android.content.Context;
import android.view.View;

import it.dordalix.booktab.manager.FileMapManager;

import java.io.File;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Link target naming a map file of the unit; the readers check the file and open MapsActivity on
 * it themselves.
 */
public class MapTarget extends LinkTarget {

	private String href;

	public MapTarget(Context context, Unit unit) {
		super(context, unit);
	}

	public String getHref() {
		return href;
	}

	/**
	 * The href on disk under the unit folder, e.g. "/u/maps/m.sme" for "maps/m.sme".
	 */
	public String getLinkPath() {
		// Nothing is normalised, so an href that starts with a separator gives a doubled one.
		return unit.getUnitBasePath() + File.separator + href;
	}

	/**
	 * Reads the btbid and href attributes; in obfuscated units the href goes through the files
	 * map.
	 */
	@Override
	public void fromXML(Node n) {
		NamedNodeMap attributi = n.getAttributes();

		Node attributo = attributi.getNamedItem("btbid");
		if (attributo != null) {
			btbid = attributo.getNodeValue().trim();
		}

		attributo = attributi.getNamedItem("href");
		if (attributo != null) {
			href = attributo.getNodeValue().trim();
			if (unit.isObfuscated()) {
				href = unit.getEntryFileMap(href);
			}
		}
	}

	@Override
	public void fromXML(Node n, String unitBasePath, FileMapManager fileMapManager) {
	}

	@Override
	public void doAction(View v) {
	}
}
