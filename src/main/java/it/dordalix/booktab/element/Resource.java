package it.dordalix.booktab.element;

import java.util.ArrayList;

/**
 * Downloadable resource of a unit (volume.xml unit resources): its type ("base", "BASE", "AUDIO",
 * ...), label, the types it depends on and its download files.
 */
public class Resource {

	private String type;
	private String label;
	/**
	 * These are type names, kept in insertion order, with duplicates allowed.
	 */
	private ArrayList<String> dependencies = new ArrayList<String>();
	private ArrayList<Download> downloads = new ArrayList<Download>();

	/**
	 * One file of a resource: the isbn it is fetched from, its path, the resource type it belongs
	 * to and its download state.
	 */
	public class Download {
		/**
		 * Download is an inner, non-static class, so every instance is tied to the Resource that
		 * created it.
		 */
		public String isbn;
		public String path;
		public String resourceType;
		public int status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public ArrayList<String> getDependencies() {
		return dependencies;
	}

	public void addDependence(String type) {
		dependencies.add(type);
	}

	public ArrayList<Download> getDownloads() {
		return downloads;
	}

	public void addDownload(String isbn, String path) {
		Download download = new Download();
		download.isbn = isbn;
		download.path = path;
		// Only isbn and path are set here; resourceType stays null and status 0 until they are
		// assigned from outside.
		downloads.add(download);
	}
}
