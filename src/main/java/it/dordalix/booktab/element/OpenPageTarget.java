package it.dordalix.booktab.element;

import android.content.Context;
import android.view.View;

import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.BooktabUtil;

import org.w3c.dom.Node;

/**
 * Link target that goes to another page: "page", "unit,page" or "volume,unit,page" (see
 * BooktabUtil.openPage), starting from the page the link sits on.
 */
public class OpenPageTarget extends LinkTarget {

	private String target;
	/**
	 * Stays 0 until setSourcePage is called.
	 */
	private int sourcePage;

	public OpenPageTarget(Context context, Unit unit) {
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
		// target is null unless setTarget was called first.
		BooktabUtil.openPage(context, unit, target, isPopup(), sourcePage);
	}

	/**
	 * Both parsers are empty, so target and source page arrive only through the setters.
	 */
	@Override
	public void fromXML(Node n) {
	}

	@Override
	public void fromXML(Node n, String unitBasePath, FileMapManager fileMapManager) {
	}

	/**
	 * La pagina si apre come popup (OpenPopupTarget) o al posto di quella corrente.
	 */
	protected boolean isPopup() {
		return false;
	}
}
