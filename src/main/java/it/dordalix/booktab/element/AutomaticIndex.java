package it.dordalix.booktab.element;

/**
 * Automatic index of a volume (volume.xml automaticIndexes): the resource type it lists and the
 * label shown for it.
 */
public class AutomaticIndex {

	/**
	 * The type is the same kind of value an OpenAutomaticIndexTarget reads from its node text,
	 * e.g. "video".
	 */
	private String type;
	private String label;

	public AutomaticIndex(String type, String label) {
		this.type = type;
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}
}
