package it.dordalix.booktab.element;

import android.content.Context;
import android.view.View;

import it.dordalix.booktab.activity.PDFZoomViewActivity;
import it.dordalix.booktab.manager.FileMapManager;

import org.w3c.dom.Node;

/**
 * Link target that opens a PDF of the unit, named relative to the unit folder, in
 * PDFZoomViewActivity, with the btbids of the page and link it was opened from.
 */
public class PDFLinkTarget extends LinkTarget {

	/**
	 * The path is relative to the unit folder and is passed to PDFZoomViewActivity as written.
	 */
	private String target;
	private String pageBtbid;
	private String linkBtbid;

	public PDFLinkTarget(Context context, Unit unit) {
		super(context, unit);
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setPageBtbid(String pageBtbid) {
		this.pageBtbid = pageBtbid;
	}

	public void setLinkBtbid(String linkBtbid) {
		this.linkBtbid = linkBtbid;
	}

	@Override
	public void doAction(View v) {
		// Any field whose setter was never called is passed as null.
		context.startActivity(PDFZoomViewActivity.getActivityHandler(context, unit.getVolumeId(), unit.getUnitId(), pageBtbid, linkBtbid, target));
	}

	/**
	 * Both parsers are empty; all fields come through the setters.
	 */
	@Override
	public void fromXML(Node n) {
	}

	@Override
	public void fromXML(Node n, String unitBasePath, FileMapManager fileMapManager) {
	}
}
