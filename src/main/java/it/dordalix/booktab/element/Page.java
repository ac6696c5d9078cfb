package it.dordalix.booktab.element;

import java.util.ArrayList;

/**
 * One page of a unit: its index in the unit, the printed page id, the btbid and the links, boxes
 * and audios drawn over it. A hidden page belongs to another plusbook and only keeps its place.
 */
public class Page {

	/**
	 * This is the index within the unit; pageId is the printed id and may differ from it or be
	 * null.
	 */
	private int id;
	private String pageId;
	private String btbid;
	private boolean hidden = false;
	private ArrayList<Link> links = new ArrayList<Link>();
	private ArrayList<Box> boxes = new ArrayList<Box>();
	private ArrayList<Audio> audios = new ArrayList<Audio>();

	public Page(int id) {
		this.id = id;
	}

	public Page(int id, String pageId) {
		this.id = id;
		this.pageId = pageId;
	}

	public int getId() {
		return id;
	}

	/**
	 * Null when the page element has no id attribute.
	 */
	public String getPageId() {
		return pageId;
	}

	public String getBtbid() {
		return btbid;
	}

	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * The change is one-way: nothing sets hidden back to false.
	 */
	public void setHidden() {
		this.hidden = true;
	}

	/**
	 * This returns the live list, not a copy, as do getBoxes and getAudios.
	 */
	public ArrayList<Link> getLinks() {
		return links;
	}

	public void addLink(Link link) {
		links.add(link);
	}

	public ArrayList<Box> getBoxes() {
		return boxes;
	}

	public void addBox(Box box) {
		boxes.add(box);
	}

	public ArrayList<Audio> getAudios() {
		return audios;
	}

	public void addAudio(Audio audio) {
		audios.add(audio);
	}
}
