package it.dordalix.booktab.element;

import java.util.ArrayList;

/**
 * Item of a hidden exercise: the images that its trigger area reveals, and its labels.
 */
public class Item {
	private String btbid;
	private ArrayList<Img> imgs = new ArrayList<Img>();
	private ArrayList<Label> labels = new ArrayList<Label>();
	/**
	 * Null until setTrigger is called.
	 */
	private Trigger trigger;

	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public String getBtbid() {
		return btbid;
	}

	/**
	 * This is the live list that addImgs fills, not a copy.
	 */
	public ArrayList<Img> getImgs() {
		return imgs;
	}

	public void addImgs(Img img) {
		imgs.add(img);
	}

	public void addLabel(Label label) {
		labels.add(label);
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}
}
