package it.dordalix.booktab.element;

import java.util.ArrayList;

/**
 * Item of a version 1 draggable exercise: its labels and images and the target they must be
 * dropped on. The lists start empty.
 */
public class DraggableItem {
	private String btbid;
	private ArrayList<Label> labels = new ArrayList<Label>();
	private ArrayList<Img> imgs = new ArrayList<Img>();
	/**
	 * Null until setTarget is called.
	 */
	private Target target;

	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public String getBtbid() {
		return btbid;
	}

	/**
	 * These are live lists, so adding through them has the same effect as addLabel and addImg.
	 */
	public ArrayList<Label> getLabels() {
		return labels;
	}

	public void addLabel(Label label) {
		labels.add(label);
	}

	public ArrayList<Img> getImgs() {
		return imgs;
	}

	public void addImg(Img img) {
		imgs.add(img);
	}

	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}
}
