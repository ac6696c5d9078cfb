/*
 * Parses a hidden exercise from a DOM element into items, each holding images, labels and an
 * optional trigger area. Image paths are looked up through the FileMapManager when one is given.
 * Without one, a file is guessed under unitBasePath, and images whose file cannot be found are
 * skipped. Labels go through Label.fromXML, and the first trigger's x, y, width and height become
 * the item's Trigger.
 */
package it.dordalix.booktab.exercise;

import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Item;
import it.dordalix.booktab.element.Label;
import it.dordalix.booktab.element.PathObject;
import it.dordalix.booktab.element.Trigger;
import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.LookUp;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HiddenExercise {
	private String btbid;
    /**
     * Created on the first addItem, so it is null when the node has no item elements.
     */
    private ArrayList<Item> items;
 
	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}
	public String getBtbid() {
		return btbid;
	}
	public ArrayList<Item> getItems() {
		return items;
	}
	public void setItems(ArrayList<Item> items) {
		this.items = items;
	}
	public void addItem(Item item) {
		if (items == null)
			items = new ArrayList<Item>();
		items.add(item);
	}
	public static HiddenExercise fromXML(Node xmlExercise, String unitBasePath, FileMapManager mFileMapManager){
		HiddenExercise hiddenExercise = new HiddenExercise();
		NamedNodeMap nnm = xmlExercise.getAttributes();
		Node qdgbtbid = nnm.getNamedItem("btbid");
		if (qdgbtbid != null)
			hiddenExercise.setBtbid(qdgbtbid.getNodeValue());

		Element element = (Element)xmlExercise;
		NodeList items = element.getElementsByTagName("item");
		for(int i=0;i<items.getLength();i++){
			Item item = new Item();
			Node xmlItem = items.item(i);
			NamedNodeMap xmlItemNNM = xmlItem.getAttributes();
			Node qdbtbid = xmlItemNNM.getNamedItem("btbid");
			if (qdbtbid != null)
				item.setBtbid(qdbtbid.getNodeValue());
			
			Element elementBis = (Element)xmlItem;
			NodeList imgs = elementBis.getElementsByTagName("img");
			
			for (int j = 0; j < imgs.getLength(); j++) {
				
				Img img = new Img();
				Node xmlImg = imgs.item(j);
				if (xmlImg != null){
					NamedNodeMap attributes = xmlImg.getAttributes();
					Node mx = attributes.getNamedItem("x");
					if (mx != null)
						img.setX(Integer.parseInt(mx.getNodeValue().trim()));
					Node my = attributes.getNamedItem("y");
					if (my != null)
						img.setY(Integer.parseInt(my.getNodeValue().trim()));
					// The path is the value of the first child, so the img element must begin with
					// its path text.
					Node txtImg = xmlImg.getFirstChild();
					String imgPath = txtImg.getNodeValue();
					if(mFileMapManager != null){	
						// With a manager, the lookup result supplies both the stored path and the
						// pdf flag.
						PathObject po = LookUp.guessExtension(mFileMapManager, imgPath);
						img.setUri(po.getPath(),po.isMispdf());
					} else {
						String absolutePath= FileUtil.guessImg(unitBasePath + File.separator + imgPath);
						// An empty result is treated as "file not found".
						if(absolutePath.equals("")){
							Log.e("BOOKTAB", "Il file non c'era nel filesistem - (si è verficato dopo migrazione senza prima un reset)");
							// continue skips addImgs, so the item simply ends up with fewer
							// images. The log message notes that the file was not on the
							// filesystem.
							continue;
						} else {
							// Strips the base-path prefix. For example, with base "/u" and found
							// path "/u/img/a.png", the result is "img/a.png".
							String relativePath=absolutePath.substring((unitBasePath + File.separator).length());
							// Here the pdf flag comes from the file extension alone.
							img.setUri(relativePath,relativePath.endsWith(".pdf") );
						}
					}	
					item.addImgs(img);
				}
			}
				
			NodeList labels = elementBis.getElementsByTagName("label");
			if (labels.getLength() > 0) {
				for (int j = 0; j < labels.getLength(); j++) {
					Label label = Label.fromXML(labels.item(j));
					item.addLabel(label);
				}
			}
			
			NodeList triggers = elementBis.getElementsByTagName("trigger");
			// Only the first trigger is read, and attributes that are absent leave the Trigger's
			// defaults.
			if (triggers.getLength() > 0){
				Node xmlTrigger = triggers.item(0);
				Trigger trigger = new Trigger();
				NamedNodeMap xmlArea = xmlTrigger.getAttributes();
				Node mx = xmlArea.getNamedItem("x");
				if (mx != null)
					trigger.setX(Integer.parseInt(mx.getNodeValue().trim()));	
				Node my = xmlArea.getNamedItem("y");
				if (my != null)
					trigger.setY(Integer.parseInt(my.getNodeValue().trim()));
				Node mWidth= xmlArea.getNamedItem("width");
				if (mWidth != null)
					trigger.setWidth(Integer.parseInt(mWidth.getNodeValue().trim()));
				Node myHeight = xmlArea.getNamedItem("height");
				if (myHeight != null)
					trigger.setHeight(Integer.parseInt(myHeight.getNodeValue().trim()));
				item.setTrigger(trigger);
			}
			// Each item is added even when it has no images, labels or trigger.
			hiddenExercise.addItem(item);
			
		}
		
		return hiddenExercise;

		
	}
	
}
