package it.dordalix.booktab.element;

/**
 * Extra content of a kitaboo book (OPS/toc.xml extraContents): type, label, source path and its
 * configuration.
 */
public class KitabooExtraContent {

	private String type;
	private String label;
	/**
	 * The path is kept exactly as written in toc.xml and is not resolved against any folder here.
	 */
	private String src;
	private String configuration;

	public KitabooExtraContent(String type, String label, String src, String configuration) {
		this.type = type;
		this.label = label;
		this.src = src;
		this.configuration = configuration;
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public String getSrc() {
		return src;
	}
}
