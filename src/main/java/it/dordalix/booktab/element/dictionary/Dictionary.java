package it.dordalix.booktab.element.dictionary;

/**
 * A dictionary of a volume, from volume.xml: its id (also its folder under the volume), name, the
 * isbn it belongs to and the package to download.
 */
public class Dictionary {

	/**
	 * Plain holder with no checks: every field stays null until its setter runs.
	 */
	private String id;
	private String name;
	private String isbn;
	private String src;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

}
