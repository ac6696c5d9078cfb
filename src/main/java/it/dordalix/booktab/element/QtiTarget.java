package it.dordalix.booktab.element;

import android.content.Context;
import android.view.View;

import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.Log;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * QTI exercise of a page link, read from its qti node: the node is kept for QtiParser, the order
 * places it among the link's sheets, plusbook and btbid as for sheets.
 */
public class QtiTarget extends QtiBaseTarget {

	public QtiTarget(Context context, Unit unit) {
		super(context, unit);
	}

	/**
	 * A non-numeric order is logged and leaves the order unassigned (-1).
	 */
	@Override
	public void fromXML(Node n) {
		// The whole node is kept so that QtiParser can read the exercise from it later.
		node = n;
		NamedNodeMap attrs = n.getAttributes();

		Node attr = attrs.getNamedItem("btbid");
		if (attr != null) {
			// btbid and plusbook are taken untrimmed, while order is trimmed.
			btbid = attr.getNodeValue();
		}

		attr = attrs.getNamedItem("plusbook");
		if (attr != null) {
			setPlusbook(attr.getNodeValue());
		}

		attr = attrs.getNamedItem("order");
		if (attr != null) {
			try {
				setOrder(Integer.parseInt(attr.getNodeValue().trim()));
			} catch (NumberFormatException e) {
				Log.e(e.getMessage(), e);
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
