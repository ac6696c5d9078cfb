package it.dordalix.booktab.manifest;

import java.util.ArrayList;

/**
 * One entry of a book manifest: path, type, sizes (compressed and unpacked), last change and, for
 * a package, the files it holds (null when it holds none).
 */
public class BTResource {

	private String path;
	private String type;
	/**
	 * size is the compressed size and decompressedSize the unpacked one; both are stored as given.
	 */
	private long size;
	private long decompressedSize;
	/**
	 * Seconds, matching FileUtil.getLastModified, which divides file times by 1000.
	 */
	private long last_modified;
	private ArrayList<BTResource> resources;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getDecompressedSize() {
		return decompressedSize;
	}

	public void setDecompressedSize(long decompressedSize) {
		this.decompressedSize = decompressedSize;
	}

	public long getLast_modified() {
		return last_modified;
	}

	public void setLast_modified(long last_modified) {
		this.last_modified = last_modified;
	}

	/**
	 * Null, not empty, for an entry without files, so callers check before iterating.
	 */
	public ArrayList<BTResource> getResources() {
		return resources;
	}

	/**
	 * The list is created on the first add and keeps the order of adding.
	 */
	public void addResource(BTResource r) {
		if (resources == null) resources = new ArrayList<>();
		resources.add(r);
	}
}
