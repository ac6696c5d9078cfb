package it.dordalix.booktab.element;

import android.content.Context;
import android.view.View;

import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.BooktabUtil;

import org.w3c.dom.Node;

/**
 * Link target that opens a link of a page as a popup: "link", "page,link", "unit,page,link" or
 * "volume,unit,page,link", where a link may be "link.sheet" (see BooktabUtil.openPage).
 */
public class OpenPopupTarget extends LinkTarget {

	private String target;
	private int sourcePage;

	public OpenPopupTarget(Context context, Unit unit) {
		super(context, unit);
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setSourcePage(int sourcePage) {
		this.sourcePage = sourcePage;
	}

	@Override
	public void doAction(View v) {
		BooktabUtil.openPage(context, unit, target, true, sourcePage);
	}

	@Override
	public void fromXML(Node n) {
		Node attributo = n.getAttributes().getNamedItem("btbid");
		if (attributo != null) {
			btbid = attributo.getNodeValue().trim();
		}
	}

	@Override
	public void fromXML(Node n, String unitBasePath, FileMapManager fileMapManager) {
	}
}
