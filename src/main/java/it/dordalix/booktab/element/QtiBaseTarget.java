package it.dordalix.booktab.element;

import android.content.Context;

import org.w3c.dom.Node;

/**
 * Exercise target backed by a QTI node of the unit config: QtiParser reads the exercise from the
 * node, and sendPDF tells whether the result may be sent as a PDF.
 */
public abstract class QtiBaseTarget extends ExerciseTarget {

	/**
	 * Set by the subclass's fromXML and null before that runs.
	 */
	protected Node node;
	/**
	 * False by default.
	 */
	private boolean sendPDF;

	public QtiBaseTarget(Context context, Unit unit) {
		super(context, unit);
	}

	public Node getNode() {
		return node;
	}

	public boolean isSendPDF() {
		return sendPDF;
	}

	public void setSendPDF(boolean sendPDF) {
		this.sendPDF = sendPDF;
	}
}
