/*
 * Holds one second-level table-of-contents entry, with the same string fields as h1 and an ordered
 * list of h3 children. Values are stored as given, with no validation. The child list stays null
 * until addH3 or setH3s supplies one.
 */
package it.dordalix.booktab.toc;

import java.util.ArrayList;

public class h2 {
	private String title;
	private String listIndex;
	private String page;
	private String pageLabel;
	private String plusbook;
	private String unitname;
	
	private ArrayList<h3> h3s;
	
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
	public ArrayList<h3> getH3s() {
		return h3s;
	}
	public void setH3s(ArrayList<h3> h3s) {
		this.h3s = h3s;
	}
	
	/**
	 * Creates the list lazily, so getH3s returns null for an entry with no subsections. Additions
	 * keep insertion order.
	 */
	public void addH3(h3 subsection) {
		if(h3s == null)
			h3s = new ArrayList<h3>();
		h3s.add(subsection);
	}
}
