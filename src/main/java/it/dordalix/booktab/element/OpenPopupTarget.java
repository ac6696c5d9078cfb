package it.dordalix.booktab.element;

import android.content.Context;

import org.w3c.dom.Node;

/**
 * Link target that opens a link of a page as a popup: "link", "page,link", "unit,page,link" or
 * "volume,unit,page,link", where a link may be "link.sheet" (see BooktabUtil.openPage).
 */
public class OpenPopupTarget extends OpenPageTarget {

	public OpenPopupTarget(Context context, Unit unit) {
		super(context, unit);
	}

	@Override
	protected boolean isPopup() {
		// This is the only difference from OpenPageTarget: openPage receives true.
		return true;
	}

	@Override
	public void fromXML(Node n) {
		// Only btbid is read here; the target string still comes through setTarget.
		Node attributo = n.getAttributes().getNamedItem("btbid");
		if (attributo != null) {
			btbid = attributo.getNodeValue().trim();
		}
	}
}
