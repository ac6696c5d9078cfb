/*
 * A mutable model of one table-of-contents unit: string attributes such as title, caption, list
 * index, section, page and several ids, plus two child lists of h1 headings and resourceIndex
 * entries. Nothing is validated or derived; every value is stored and returned as given. Each of
 * the two lists stays null until it is set or until the first add call creates it. Its getter
 * hands back the stored list itself, so changes made through it show up here.
 */
package it.dordalix.booktab.toc;

import java.util.ArrayList;

public class unit {
	//	<h1 title="1. Our Common Bond" caption="" listindex="1">
	//			<resource size="405116" type="base"/>
	//			<resource size="40751370" type="video"/>
	//			<resource size="71787" type="audio"/>
	//			<h2 title="Editor\u2019s Introduction" caption="" listindex="2"></h2>	
	//	</h1> 
	
	private ArrayList<h1> h1s;
	private ArrayList<resourceIndex> resourceIndexes; 
	private String title;
	private String caption;
	private String listIndex;
	private String section;
	private String id;
	private String btbid;
	private String page;
	private String plusbook;
	private String kitabooTocId;
	
	
	/**
	 * Returns null if no heading was ever added or set.
	 */
	public ArrayList<h1> getH1s() {
		return h1s;
	}
	public void setH1s(ArrayList<h1> h1s) {
		this.h1s = h1s;
	}
	/**
	 * Creates the list on first use, so a unit with no headings keeps a null list rather than an
	 * empty one; duplicates and null entries are appended as given.
	 */
	public void addH1(h1 h) {
		if(this.h1s == null)
		{
			this.h1s = new ArrayList<h1>();
		}
		this.h1s.add(h);
	}
	public ArrayList<resourceIndex> getResourceIndexes() {
		return resourceIndexes;
	}
	public void setResourceIndexes(ArrayList<resourceIndex> resourceAnchors) {
		this.resourceIndexes = resourceAnchors;
	}
	public void addResourceIndex(resourceIndex r)
	{
		if(this.resourceIndexes == null)
		{
			this.resourceIndexes = new ArrayList<resourceIndex>();
		}
		this.resourceIndexes.add(r);
	}	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCaption() {
		return caption;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
	public String getListIndex() {
		return listIndex;
	}
	public void setListIndex(String listIndex) {
		this.listIndex = listIndex;
	}
	public String getBtbid() {
		return btbid;
	}
	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPage() {
		return page;
	}
	public void setPage(String page) {
		this.page = page;
	}
	public String getPlusbook() {
		return plusbook;
	}
	public void setPlusbook(String plusbook) {
		this.plusbook = plusbook;
	}
	public String getSection() {
		return section;
	}
	public void setSection(String section) {
		this.section = section;
	}
	public void setKitabooTocId(String kitabooTocId) {
		this.kitabooTocId = kitabooTocId;
	}
	public String getKitabooTocId() {
		return kitabooTocId;
	}


}
