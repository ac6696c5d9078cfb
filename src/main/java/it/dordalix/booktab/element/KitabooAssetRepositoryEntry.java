/*
 * Data holder that ties an asset id to a chapter id, a page id and a path, with no behaviour
 * beyond its getters and setters.
 */
package it.dordalix.booktab.element;

public class KitabooAssetRepositoryEntry {
	private String uuid;
	private String chapterUuid;
	private String pageUuid;
	private String path;
	
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getChapterUuid() {
		return chapterUuid;
	}
	public void setChapterUuid(String chapterUuid) {
		this.chapterUuid = chapterUuid;
	}
	public String getPageUuid() {
		return pageUuid;
	}
	public void setPageUuid(String pageUuid) {
		this.pageUuid = pageUuid;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	
}
