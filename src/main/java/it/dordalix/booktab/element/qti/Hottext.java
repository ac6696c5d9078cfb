package it.dordalix.booktab.element.qti;

/**
 * A hottext of a hottext interaction: its identifier and the character intervals it covers in the
 * rendered text, as comma-separated "start-end" pairs.
 */
public class Hottext {

	private String identifier;
	/**
	 * Kept as the raw string, e.g. "0-4,10-15" for two intervals; nothing here parses or checks
	 * it.
	 */
	private String range;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

}
