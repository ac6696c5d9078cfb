/*
 * Holds one top-level table-of-contents entry as plain string fields and an ordered list of h2
 * children. Values are kept exactly as set, without parsing or checks. The child list starts null
 * and is created only by addH2 or supplied by setH2s.
 */
package it.dordalix.booktab.toc;

import java.util.ArrayList;

public class h1 {
	private String title;
	private String listIndex;
	private String page;
	private String pageLabel;
	private String plusbook;
	private String unitname;
	
	private ArrayList<h2> h2s;
	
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
	public ArrayList<h2> getH2s() {
		return h2s;
	}
	public void setH2s(ArrayList<h2> h2s) {
		this.h2s = h2s;
	}
	
	/**
	 * Creates the list on first use, so getH2s returns null until a child is added. Children keep
	 * insertion order, and duplicates are kept.
	 */
	public void addH2(h2 s) {
		if(h2s == null)
			h2s = new ArrayList<h2>();
		h2s.add(s);
	}
	
	
}
