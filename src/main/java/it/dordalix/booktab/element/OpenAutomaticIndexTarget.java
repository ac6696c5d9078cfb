/*
 * Tapping the link starts AutomaticIndexesActivity with the unit's volume id and a resource type.
 * fromXML(Node) must run first to set that type; otherwise doAction sends a null type.
 */
package it.dordalix.booktab.element;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import it.dordalix.booktab.activity.AutomaticIndexesActivity;
import it.dordalix.booktab.manager.FileMapManager;

import org.w3c.dom.Node;

/**
 * Link target that opens the volume's automatic index of one resource type, given as the node
 * text (e.g. "video").
 */
public class OpenAutomaticIndexTarget extends LinkTarget {

	private String type;

	public OpenAutomaticIndexTarget(Context context, Unit unit) {
		super(context, unit);
	}

	@Override
	public void doAction(View v) {
		Intent intent = new Intent(context, AutomaticIndexesActivity.class);
		intent.putExtra("volumeId", unit.getVolumeId());
		intent.putExtra("resourceType", type);
		context.startActivity(intent);
	}

	@Override
	public void fromXML(Node n) {
		Node attributo = n.getAttributes().getNamedItem("btbid");
		if (attributo != null) {
			btbid = attributo.getNodeValue().trim();
		}
		// getTextContent joins the text of all descendant nodes, so any child element's text ends
		// up in the type too.
		type = n.getTextContent().trim();
	}

	/**
	 * This reader leaves btbid and type unset.
	 */
	@Override
	public void fromXML(Node n, String unitBasePath, FileMapManager fileMapManager) {
	}
}
