/*
 * Parses a draggable exercise from a DOM element into lists of items, targets, labels and images.
 * fromXML reads the btbid, feedback, version and font-size attributes, then passes the node to one
 * of two parsers. Version 2 collects targets, labels and images flat across the whole subtree. Any
 * other version builds one DraggableItem per item element, each with its own labels, images and
 * first target. The add methods create each list on first use, so a getter returns null for a kind
 * never found. The base path is a static field shared by all instances and overwritten on every
 * fromXML call.
 */
package it.dordalix.booktab.exercise;

import it.dordalix.booktab.element.DraggableItem;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Label;
import it.dordalix.booktab.element.Target;
import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DraggableExercise {
	
	/**
	 * The helpers read the base path from here, not from a parameter, so the latest fromXML call
	 * sets it for everyone.
	 */
	private static String mUnitBasePath;
	private String btbid;
	private boolean feedback = false;
	private int fontSize;
	/**
	 * Stays 1 when the attribute is missing or is not an integer.
	 */
	private int version = 1;
	private ArrayList<DraggableItem> items;
	private ArrayList<Target> targets; 
	private ArrayList<Label> labels; 
	private ArrayList<Img> imgs; 
	
	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}
	public String getBtbid() {
		return btbid;
	}
	public ArrayList<DraggableItem> getItems() {
		return items;
	}
	public void setItems(ArrayList<DraggableItem> items) {
		this.items = items;
	}

	
	public void addItem(DraggableItem item) {
		if(items == null)
			items = new ArrayList<DraggableItem>();
		items.add(item);
	}
	
	
	public ArrayList<Target> getTargets() {
		return targets;
	}
	public void setTargets(ArrayList<Target> targets) {
		this.targets = targets;
	}
	
	public void addTarget(Target target) {
		if (targets == null)
			targets = new ArrayList<Target>();
		targets.add(target);
	}
	
	
	public ArrayList<Img> getImgs() {
		return imgs;
	}
	public void setImgs(ArrayList<Img> imgs) {
		this.imgs = imgs;
	}
	
	public void addImg(Img img){
		if (imgs == null)
			imgs = new ArrayList<Img>();
		imgs.add(img);
	}
	
	public ArrayList<Label> getLabels() {
		return labels;
	}
	public void setLabels(ArrayList<Label> labels) {
		this.labels = labels;
	}
	public void addLabel(Label label) {
		if (labels == null)
			labels = new ArrayList<Label>();
		labels.add(label);
	}
	public boolean isFeedback() {
		return feedback;
	}
	public void setFeedback(boolean feedback) {
		this.feedback = feedback;
	}
	
	
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getFontSize() {
		return fontSize;
	}
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	public static DraggableExercise fromXML(Node xmlExercise, String unitBasePath, FileMapManager mFileMapManager){		
		DraggableExercise draggableExercise = new DraggableExercise();

		mUnitBasePath = unitBasePath;
	
		NamedNodeMap nnm = xmlExercise.getAttributes();
		Node qdgbtbid = nnm.getNamedItem("btbid");
		if (qdgbtbid != null)
			draggableExercise.setBtbid(qdgbtbid.getNodeValue());

		Node qdgFeedback = nnm.getNamedItem("feedback");
		if (qdgFeedback != null){
			// Any value other than "true", in any letter case, gives false.
			draggableExercise.setFeedback(qdgFeedback.getNodeValue().equalsIgnoreCase("true"));
			Log.d("BOOKTAB", "parsato esercizio con feedback draggable");
		}		
		
		// This local value decides the branch. When parsing fails it stays 1, as does the
		// exercise's own version, so the node is parsed as version one.
		int version = 1;
		Node qdgVersion = nnm.getNamedItem("version");
		if(qdgVersion != null){
			try{
				version = Integer.parseInt(qdgVersion.getNodeValue().trim());
				draggableExercise.setVersion(version);
			} catch (NumberFormatException e){
				Log.e("Booktab.Draggable", "attributo version in draggable non è un intero!");
			}
		}
		
		Node qdgFontSize = nnm.getNamedItem("androidFontSize");
		if(qdgFontSize != null)
			draggableExercise.setFontSize(Integer.parseInt(qdgFontSize.getNodeValue()));
		
		// Only exactly 2 selects the flat layout; 1, 3 or any other number goes through
		// parseVersionOne.
		if(version == 2){
			parseVersionTwo(draggableExercise, xmlExercise, mFileMapManager);
		} else {
			parseVersionOne(draggableExercise, xmlExercise, mFileMapManager);
		}
		
		return draggableExercise;
	}
	private static void parseVersionTwo(DraggableExercise draggableExercise, Node xmlExercise, FileMapManager mFileMapManager) {
		Element element = (Element)xmlExercise;
		
		
		// PRENDO TUTTI I TARGET
		NodeList xmlTargets = element.getElementsByTagName("target");
		// getElementsByTagName searches all descendants in document order, so nested targets are
		// included. Each target is passed its position i.
		for(int i=0;i<xmlTargets.getLength();i++){
			Target target = Target.fromXML(i, xmlTargets.item(i));
			draggableExercise.addTarget(target);
		}
		
		// PRENDO TUTTE LE LABELS
		NodeList labels = element.getElementsByTagName("label");
		// Labels are collected from anywhere in the subtree and attached to the exercise, not to
		// an item.
		for (int i = 0; i < labels.getLength(); i++) {
			Label label = Label.fromXML(labels.item(i));
			draggableExercise.addLabel(label);
		}
		
		// PRENDO TUTTE LE IMMAGINI
		NodeList imgs = element.getElementsByTagName("img");
		for (int i = 0; i < imgs.getLength(); i++) {
			Img img = Img.fromXML(imgs.item(i), mUnitBasePath, mFileMapManager);
			draggableExercise.addImg(img);
		}
		
	}
	private static void parseVersionOne(DraggableExercise draggableExercise, Node xmlExercise, FileMapManager mFileMapManager) {
		Element element = (Element)xmlExercise;
		
		// Each item's labels, images and targets are then searched within that item's whole
		// subtree.
		NodeList items = element.getElementsByTagName("item");
		for(int i=0;i<items.getLength();i++){
			DraggableItem draggableItem = new DraggableItem();
			
			Node item = items.item(i);
			NamedNodeMap attributes = item.getAttributes();
			
			Node qdbtbid = attributes.getNamedItem("btbid");
			if (qdbtbid != null)
				draggableItem.setBtbid(qdbtbid.getNodeValue());
			
			Element elementBis = (Element)item;
			NodeList labels = elementBis.getElementsByTagName("label");
			for (int j = 0; j < labels.getLength(); j++) {
				Label label = Label.fromXML(labels.item(j));
				draggableItem.addLabel(label);
			}
			
			NodeList imgs = elementBis.getElementsByTagName("img");
			for (int j = 0; j < imgs.getLength(); j++) {
				// Images are resolved with the static base path and the given file map manager.
				Img img = Img.fromXML(imgs.item(j), mUnitBasePath, mFileMapManager);
				draggableItem.addImg(img);
			}	
			
			NodeList targets = elementBis.getElementsByTagName("target");
			if (targets.getLength() > 0){
				// Only the first target of each item is used, through the one-argument
				// Target.fromXML. Any later target elements are ignored.
				Target trigger = Target.fromXML(targets.item(0));
				draggableItem.setTarget(trigger);
			}
			
			// Every item element becomes an item, even if it has no btbid, labels, images or
			// target.
			draggableExercise.addItem(draggableItem);
			
		}
	}
}
