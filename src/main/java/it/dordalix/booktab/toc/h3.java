/*
 * Leaf level of the table of contents: holds the same string fields as h1 and h2, with no child
 * list. Each setter stores its value unchanged and each getter returns it, null until set.
 */
package it.dordalix.booktab.toc;

public class h3 {
	private String title;
	private String listIndex;
	private String page;
	private String pageLabel;
	private String plusbook;
	private String unitname;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getListIndex() {
		return listIndex;
	}
	public void setListIndex(String listIndex) {
		this.listIndex = listIndex;
	}
	public String getPage() {
		return page;
	}
	public void setPage(String page) {
		this.page = page;
	}
	public String getPageLabel() {
		return pageLabel;
	}
	public void setPageLabel(String pageLabel) {
		this.pageLabel = pageLabel;
	}
	public String getPlusbook() {
		return plusbook;
	}
	public void setPlusbook(String plusbook) {
		this.plusbook = plusbook;
	}
	public String getUnitname() {
		return unitname;
	}
	public void setUnitname(String unitname) {
		this.unitname = unitname;
	}
	
	
}
