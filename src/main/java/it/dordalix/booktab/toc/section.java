package it.dordalix.booktab.toc;

/**
 * A section of the table of contents: units name it by id, and its title heads their group.
 */
public class section {
	/**
	 * Must match the id units use to name their section; it is not checked here.
	 */
	private String id;
	private String title;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
