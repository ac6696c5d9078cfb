package it.dordalix.booktab.element.qti;

/**
 * A choice of an associate interaction: identifier, how many times it can be matched, its text
 * and the colour that marks it (0 until the class attribute gives one).
 */
public class SimpleAssociableChoice {

	/**
	 * Fields start at null or 0, and no setter checks its value. A colour of 0 looks the same as
	 * no colour given.
	 */
	private String identifier;
	private int matchMax;
	private String content;
	private int color;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setMatchMax(int matchMax) {
		this.matchMax = matchMax;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

}
