package it.dordalix.booktab.element;

import android.content.Context;
import android.view.View;

import it.dordalix.booktab.manager.FileMapManager;

import org.w3c.dom.Node;

/**
 * Base of the targets a page or sheet link opens: each one knows the unit it belongs to and the
 * context that starts its screens, reads itself from its XML node and acts on a tap.
 */
public abstract class LinkTarget {

	protected Context context;
	protected Unit unit;
	protected String btbid;

	public LinkTarget(Context context, Unit unit) {
		this.context = context;
		this.unit = unit;
	}

	public String getBtbid() {
		return btbid;
	}

	/**
	 * v is the tapped view; an implementation may ignore it.
	 */
	public abstract void doAction(View v);

	public abstract void fromXML(Node n);

	/**
	 * A subclass may leave either overload empty, as MapTarget does with this one.
	 */
	public abstract void fromXML(Node n, String unitBasePath, FileMapManager fileMapManager);
}
