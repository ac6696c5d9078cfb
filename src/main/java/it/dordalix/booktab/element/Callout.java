/*
 * Holds a callout element parsed from an XML node: its layout attributes (size, padding, position,
 * content height), an optional image with a PDF flag, and lists of nested audio, box and image
 * elements plus a single video. The three-argument fromXML reads the node's attributes first and
 * then walks its element children, handing each audio, video, box or img child to that type's own
 * static fromXML and collecting the results. Image lookup goes through the unit inherited from
 * LinkTarget, so the instance must be built with a Unit before parsing.
 */
package it.dordalix.booktab.element;

import android.content.Context;
import android.view.View;

import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.LookUp;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Callout extends LinkTarget {
	private String type;
	private String img;
	private int width;
	private int height;
	private int padding;
	private String position;
	private int contentHeight;
	/**
	 * fromXML appends to these lists and never clears them, so children parsed from a node are
	 * added to whatever the lists already hold.
	 */
	private ArrayList<Audio> audios = new ArrayList<Audio>();
	private ArrayList<Box> boxes = new ArrayList<Box>();
	private ArrayList<Img> images = new ArrayList<Img>();
	
	/**
	 * Only one video is kept; if a node has several video children, the last one read replaces the
	 * earlier ones.
	 */
	private Video video;
	private String btbid;
	private boolean isPdf;

    public Callout(Context context, Unit u) {
    	super(context, u);
    }

	public ArrayList<Audio> getAudios() {
		return audios;
	}

	public void setAudios(ArrayList<Audio> audios) {
		this.audios = audios;
	}

	public String getImg() {
		return img;
	}

	/**
	 * The path and its PDF flag are set together here, the only place either field is written, so
	 * they always describe the same file.
	 */
	public void setImg(String img, boolean isPdf) {
		this.img = img;
		this.isPdf = isPdf;
	}
	
	public boolean isPdf() {
		return isPdf;
	}
	
	public ArrayList<Img> getImages() {
		return images;
	}
	
	public Video getVideo() {
		return video;
	}

	public void setVideo(Video video) {
		this.video = video;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

    public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public String getPosition() {
		// A callout with no position attribute reports the default top_right, so callers never
		// receive null here.
		if (position == null) return "top_right";
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	public void setContentHeight(int contentHeight) {
		this.contentHeight = contentHeight;
	}

	public String getBtbid() {
		return btbid;
	}

	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public ArrayList<Box> getBoxes() {
		return boxes;
	}

	public void doAction(View v) {
		
	}
	
	/**
	 * The unitBasePath argument only appears in the debug log and mappaFile is not read; the base
	 * path and the file map come from the inherited unit instead.
	 */
	public void fromXML(Node n, String unitBasePath, FileMapManager mappaFile) {
		Log.d("BOOKTAB", "unitBasePath " + unitBasePath);
    	String name, value;

    	NamedNodeMap attributi = n.getAttributes();
    	Node attributo;

    	//estrazione btbid
    	attributo = attributi.getNamedItem("btbid");
    	if (attributo != null) {
    		value = attributo.getNodeValue();
    		this.setBtbid(value.trim());
    	}

    	//estrazione padding
    	attributo = attributi.getNamedItem("padding");
    	if (attributo != null) {
    		value = attributo.getNodeValue();
    		// Numeric attributes are trimmed before Integer.parseInt; a non-numeric value throws
    		// NumberFormatException, which stops parsing of the remaining attributes and children.
    		this.setPadding(Integer.parseInt(value.trim()));
    	}

    	//estrazione position
    	attributo = attributi.getNamedItem("position");
    	if (attributo != null) {
    		value = attributo.getNodeValue();
    		// Unlike the other attributes, position is stored as written, without trimming.
    		this.setPosition(value);
    	}

    	//estrazione width
    	attributo = attributi.getNamedItem("width");
    	if (attributo != null) {
    		value = attributo.getNodeValue();
    		this.setWidth(Integer.parseInt(value.trim()));
    	}

    	//estrazione height
    	attributo = attributi.getNamedItem("height");
    	if (attributo != null) {
    		value = attributo.getNodeValue();
    		this.setHeight(Integer.parseInt(value.trim()));
    	}

    	//estrazione contentHeight
    	attributo = attributi.getNamedItem("contentHeight");
    	if (attributo != null) {
    		value = attributo.getNodeValue();
    		this.setContentHeight(Integer.parseInt(value.trim()));
    	}

    	//estrazione img
    	attributo = attributi.getNamedItem("img");
    	if (attributo != null) {
    		value = attributo.getNodeValue().trim();
    		// Two ways to find the image file: through the unit's file map, or by probing the file
    		// system under the unit base path for a known extension.
    		if (unit.isObfuscated()) {
    			// guessExtension may return null; in that case the image stays unset and nothing
    			// is logged.
    			PathObject fileValore = LookUp.guessExtension(unit.getFilesMap(), value);
    			if (fileValore != null)
    				setImg(fileValore.getPath(), fileValore.isMispdf());
    		} else {
    			String nomeCompleto = FileUtil.guessImg(unit.getUnitBasePath() + File.separator + value);
    			if (!"".equals(nomeCompleto)) {
    				// guessImg returns a full path, so the base path plus separator is cut off to
    				// keep img relative; e.g. if it returns /u/pic.png for base /u, img becomes
    				// pic.png and the PDF flag is false.
    				String nomeNonCompleto = nomeCompleto.substring((unit.getUnitBasePath() + File.separator).length());
    				setImg(nomeNonCompleto, nomeNonCompleto.endsWith(".pdf"));
    			} else {
    				Log.e("BOOKTAB", "Fallita guessimage: " + unit.getUnitBasePath() + File.separator + value);
    			}
    		}
    	}

    	//estrazione elementi annidati (audio, video, box, img)
    	NodeList figli = n.getChildNodes();
    	Node nodo;

    	for (int i = 0; i < figli.getLength(); i++) {
    		nodo = figli.item(i);

    		// Text and comment nodes between children are skipped; element children with names
    		// other than the four below are ignored.
    		if (nodo.getNodeType() == Node.ELEMENT_NODE) {
    			name = nodo.getNodeName();

    			if (name.equals("audio")) {
    				Audio a = Audio.fromXML(nodo, unit.getFilesMap());
    				audios.add(a);
    			}
    			else if (name.equals("video")) {
    				Video v = Video.fromXML(nodo, unit.getUnitBasePath(), unit.getFilesMap());
    				video = v;
    			}
    			else if (name.equals("box")) {
    				// Box parsing also receives the unit and the context, unlike the other child
    				// types.
    				Box b = Box.fromXML(nodo, unit, context, unit.getFilesMap());
    				boxes.add(b);
    			} else if (name.equals("img")) {
    				Img img = Img.fromXML(nodo, unit.getUnitBasePath(), unit.getFilesMap());
    				images.add(img);
    			}
    		}
    	}
	}

	/**
	 * This overload does nothing; only the three-argument fromXML fills a callout.
	 */
	public void fromXML(Node n) {

	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
