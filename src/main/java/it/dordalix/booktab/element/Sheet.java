/*
 * Turns one sheet element of the unit XML into a Sheet: the image path and page attributes, plus
 * lists of inputs, boxes, images, audio, video, exercises and links. fromXML reads the attributes
 * first, through parseNodeAttribute, and then walks the child elements. Because of that order, a
 * flag an attribute has set stays set: the exercise children switch on solution, reset and verify
 * only where no setter has already forced them. Link children go through parseLink, which lets
 * tablet or android device children override the link's own attributes. parseTarget then builds
 * the link's targets, and a target can be a nested Sheet that is parsed the same way.
 */
package it.dordalix.booktab.element;

import android.content.Context;
import android.view.View;

import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.HiddenExercise;
import it.dordalix.booktab.exercise.InputableExercise;
import it.dordalix.booktab.exercise.SelectableExercise;
import it.dordalix.booktab.exercise.TickableExercise;
import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.LookUp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Sheet extends ExerciseTarget{

	/**
	 * The exercise lists stay null until fromXML meets the first child of that kind, so callers of
	 * the plural getters must handle null.
	 */
	private ArrayList<HiddenExercise> hiddenExercises;
	private ArrayList<InputableExercise> inputableExercises;
	private ArrayList<SelectableExercise> selectableExercises;
	private ArrayList<TickableExercise> tickableExercises;
	/**
	 * Only one draggable is kept, so a later draggable child replaces an earlier one.
	 */
	private DraggableExercise draggableExercise;

	private String btbid;
	/**
	 * The image path is kept relative to basePath, or taken from the file map entry, and isPdf
	 * says whether it points to a PDF.
	 */
	private String img;
	
	private int height;

	private boolean isPdf;

	/* valorizzati a true se c'e' un esercizio associato al foglio, salvo valori forzati dagli attributi */
	private boolean forcedSolution=false;
	/**
	 * Each has flag is paired with a forced flag, which its setter turns on. Example:
	 * noSolution="true" sets forcedSolution true and hasSolution false, so a later tickable child
	 * leaves hasSolution false.
	 */
	private boolean hasSolution=false;
	private boolean forcedReset=false;
	private boolean hasReset=false;
	private boolean forcedVerify=false;
	private boolean hasVerify=false;

	/**
	 * Set only by parseTarget, on a sheet built as a link target; a sheet parsed any other way
	 * keeps false.
	 */
	private boolean sendPDF =false;
	
	private int width;

	/**
	 * These lists are created with the object, so their getters never return null, unlike the
	 * exercise getters.
	 */
	private ArrayList<Input> inputs = new ArrayList<>();
	private ArrayList<Img> imgs = new ArrayList<>();
	private ArrayList<Box> boxes = new ArrayList<>();
	private ArrayList<Audio> audios = new ArrayList<>();
	private ArrayList<Video> videos = new ArrayList<>();
	private ArrayList<Link> links = new ArrayList<>();

	private Context mContext;

	public Sheet(Context context,Unit unit) {
		super(context, unit);
		mContext=context;
	}

	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public String getBtbid() {
		return btbid;
	}

	public ArrayList<HiddenExercise> getHiddenExercises() {
		return hiddenExercises;
	}

	public ArrayList<InputableExercise> getInputableExercises() {
		return inputableExercises;
	}

	public ArrayList<SelectableExercise> getSelectableExercises() {
		return selectableExercises;
	}

	public ArrayList<TickableExercise> getTickableExercises() {
		return tickableExercises;
	}

	/**
	 * Returns null both when no inputable child was parsed and when the list is empty.
	 */
	public InputableExercise getInputableExercise() {
		/* Restituisce solo la prima inputable del foglio */
		if (inputableExercises!=null && inputableExercises.size()>0)
			return inputableExercises.get(0);
		return null;
	}

	public SelectableExercise getSelectableExercise() {
		/* Restituisce solo la prima selectable del foglio */
		if (selectableExercises!=null && selectableExercises.size()>0)
			return selectableExercises.get(0);
		return null;
	}

	public TickableExercise getTickableExercise() {
		/* Restituisce solo la prima tickable del foglio */
		if (tickableExercises!=null && tickableExercises.size()>0)
			return tickableExercises.get(0);
		return null;
	}

	public DraggableExercise getDraggableExercise() {
		return draggableExercise;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public void fromXML(Node node, String basePath, FileMapManager fileMapManager) {
		parseNodeAttribute(node, fileMapManager, basePath);

		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = n.getNodeName();
				if (nodeName.equals("input")) {
					Input input = Input.fromXML(n);
					inputs.add(input);
				} else if (nodeName.equals("box")) {
					Box b = Box.fromXML(n, unit, context, fileMapManager);
					boxes.add(b);
				} else if (nodeName.equals("img")) {
					Img img = Img.fromXML(n, basePath, fileMapManager);
					imgs.add(img);
				} else if (nodeName.equals("audio")) {
					Audio audio = Audio.fromXML(n, fileMapManager);
					audios.add(audio);
				} else if (nodeName.equals("video")) {
					Video video = Video.fromXML(n, basePath, fileMapManager);
					videos.add(video);
				} else if (nodeName.equals("hidden")) {
					// A hidden exercise enables solution and reset but not verify; the other
					// exercise kinds enable all three.
					if(!forcedSolution)
						hasSolution=true;
					if(!forcedReset)
						hasReset=true;
					if(hiddenExercises==null)
						hiddenExercises=new ArrayList<>();
					HiddenExercise h=HiddenExercise.fromXML(n, basePath, fileMapManager);
					hiddenExercises.add(h);
				} else if(nodeName.equals("inputable")){
					if(!forcedVerify)
						hasVerify=true;
					if(!forcedSolution)
						hasSolution=true;
					if(!forcedReset)
						hasReset=true;
					if(inputableExercises==null)
						inputableExercises=new ArrayList<>();
					InputableExercise in=InputableExercise.fromXML(n);
					inputableExercises.add(in);
				} else if(nodeName.equals("draggable")){
					if(!forcedVerify)
						hasVerify=true;
					if(!forcedSolution)
						hasSolution=true;
					if(!forcedReset)
						hasReset=true;
					DraggableExercise in=DraggableExercise.fromXML(n, basePath, fileMapManager);
					// Earlier draggables are not kept in any list and are simply overwritten.
					draggableExercise=in;
				} else if(nodeName.equals("selectable")){
					if(!forcedSolution)
						hasSolution=true;
					if(!forcedReset)
						hasReset=true;
					if(!forcedVerify)
						hasVerify=true;
					if(selectableExercises==null)
						selectableExercises=new ArrayList<>();
					SelectableExercise se=SelectableExercise.fromXML(n);
					selectableExercises.add(se);
				} else if(nodeName.equals("tickable")){
					if(!forcedVerify)
						hasVerify=true;
					if(!forcedSolution)
						hasSolution=true;
					if(!forcedReset)
						hasReset=true;
					if(tickableExercises==null)
						tickableExercises=new ArrayList<>();
					TickableExercise t=TickableExercise.fromXML(n);
					tickableExercises.add(t);
				} else if (nodeName.equals("link")){
					// The link id is the number of links already stored, since addLink runs at the
					// end of parseLink, so the first link gets 0 and the second 1.
					parseLink(n, links.size(), basePath, fileMapManager);
				}
			}
		}
	}
	
	/**
	 * Only these two exact values count as this device; any other type attribute makes the device
	 * child be ignored.
	 */
	private boolean isMyDeviceType(String device) {
		return (device.equals("tablet") || device.equals("android"));
	}

	/**
	 * Missing attributes leave the Link's own defaults in place. The box attribute must read "a,b"
	 * with two integers, or parsing throws. Example: icon="[play]" is stored as "play". sendpdf
	 * counts as true unless its value is "false" in any case.
	 */
	private void parseLink(Node n, int linkID, String basePath, FileMapManager fileMapManager) {
		Link link = new Link();

		NamedNodeMap attrs = n.getAttributes();

		Node x = attrs.getNamedItem("x");
		if (x != null) {
			link.setX(Integer.parseInt(x.getNodeValue().trim()));
		}
		Node y = attrs.getNamedItem("y");
		if (y != null) {
			link.setY(Integer.parseInt(y.getNodeValue().trim()));
		}
		Node box = attrs.getNamedItem("box");
		if (box != null) {
			String[] boxAttrs = box.getNodeValue().split(",");
			link.setBox(Integer.parseInt(boxAttrs[0].trim()), Integer.parseInt(boxAttrs[1].trim()));
		}
		Node alpha = attrs.getNamedItem("boxAlpha");
		if (alpha != null) {
			link.setAlpha(Float.parseFloat(alpha.getNodeValue().trim()));
		}
		Node icon = attrs.getNamedItem("icon");
		if (icon != null) {
			link.setIcon(icon.getNodeValue().replace("[", "").replace("]", ""));
		}
		Node plusbook = attrs.getNamedItem("plusbook");
		if (plusbook != null) {
			link.setPlusbook(plusbook.getNodeValue());
		}
		Node btbid = attrs.getNamedItem("btbid");
		if (btbid != null) {
			link.setBtbid(btbid.getNodeValue());
		}
		Node sendpdf = attrs.getNamedItem("sendpdf");
		parseLink(link, n,
				(sendpdf != null && sendpdf.getNodeValue().equalsIgnoreCase("false"))? false : true, 
				linkID, basePath, fileMapManager); 
		// The link is stored even when no target was found for it.
		addLink(link);
	}

	/**
	 * Matching device children are handled in document order, and each one overwrites the position
	 * and look attributes it carries. The first device whose children produce a target ends the
	 * search, so later devices are ignored. A device without targets still leaves its overrides on
	 * the link. Once a device sets sendPDF to false, it stays false for later devices and for the
	 * fallback.
	 */
	private boolean parseLink(Link link, Node n, boolean sendPDF, int linkID, String basePath, FileMapManager fileMapManager) {

		/*
		 * I <device> all'interno di <link> sono estratti e
		 * viene dato precedenza (per posizione, colore...) rispetto
		 * ai parametri passati direttamente come <link x=... y=... />
		 */
		NodeList childs = n.getChildNodes();

		for (int i = 0; i < childs.getLength(); i++) {
			Node child = childs.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = child.getNodeName();
				if (nodeName.equals("device")) {
					NamedNodeMap attrs = child.getAttributes();

					// Controllo se si tratta del device giusto
					Node nodeType = attrs.getNamedItem("type");
					if (nodeType != null && isMyDeviceType(nodeType.getNodeValue())) {

						Node x = attrs.getNamedItem("x");
						if (x != null) {
							link.setX(Integer.parseInt(x.getNodeValue().trim()));
						}
						Node y = attrs.getNamedItem("y");
						if (y != null) {
							link.setY(Integer.parseInt(y.getNodeValue().trim()));
						}
						Node box = attrs.getNamedItem("box");
						if (box != null) {
							String[] boxAttrs = box.getNodeValue().split(",");
							link.setBox(Integer.parseInt(boxAttrs[0]), Integer.parseInt(boxAttrs[1]));
							// A device box removes any icon, but an icon attribute on the same
							// device is read afterwards and sets it again.
							link.setIcon(null);
						}
						Node alpha = attrs.getNamedItem("boxAlpha");
						if (alpha != null) {
							link.setAlpha(Float.parseFloat(alpha.getNodeValue()));
						}
						Node icon = attrs.getNamedItem("icon");
						if (icon != null) {
							link.setIcon(icon.getNodeValue().replace("[", "").replace("]", ""));
						}
						Node sendpdf = attrs.getNamedItem("sendpdf");
						if (sendpdf != null && sendpdf.getNodeValue().equalsIgnoreCase("false"))
							sendPDF = false;

						if (parseTarget(child, link, sendPDF, linkID, basePath, fileMapManager))
							return true;
					}
				}
			}
		}
		// Nel caso in cui non ci siano <device> validi o non contengano target faccio il parse del target normale
		return parseTarget(n, link, sendPDF, linkID, basePath, fileMapManager);
	}

	/**
	 * Every recognised child adds a target, and the link type is overwritten each time, so the
	 * last one wins: 4 sheet, 12 map, 13 dictionary, 15 automatic index. Returns true if at least
	 * one target was built.
	 */
	private boolean parseTarget(Node n, Link link, boolean sendPDF, int linkID, String basePath, FileMapManager fileMapManager) {

		boolean found = false;

		NodeList childs = n.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			Node child = childs.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				LinkTarget target = null;

				int position = -1;

				String nodeName = child.getNodeName();
				if (nodeName.equals("sheet")) {
					link.setType(4);
					// The nested sheet shares this sheet's context, unit, basePath and file map,
					// so any links it has are parsed recursively.
					Sheet sheet = new Sheet(context,unit);
					sheet.fromXML(child, basePath, fileMapManager);
					sheet.setSendPDF(sendPDF);
					// Only sheet targets carry a position; a position of -1 means the target goes
					// through setTarget, like the other kinds.
					position = sheet.getOrder();
					target = sheet;
				}
				else if (nodeName.equals("map")) {
					link.setType(12);
					MapTarget mapTarget = new MapTarget(context,unit);
					mapTarget.fromXML(child);
					target = mapTarget;
				}
				else if (nodeName.equals("opendictionary")) {
					link.setType(13);
					DictionaryTarget dictionaryTarget =  new DictionaryTarget(context,unit);
					dictionaryTarget.fromXML(child);
					target = dictionaryTarget;	
				}
				else if (nodeName.equals("openAutomaticIndex")) {
					link.setType(15);
					OpenAutomaticIndexTarget automaticIndexTarget =  new OpenAutomaticIndexTarget(context,unit);
					automaticIndexTarget.fromXML(child);
					target = automaticIndexTarget;	
				}

				if (target != null) {
					if (position == -1)
						link.setTarget(target);
					else
						link.addTarget(position, target);

					found = true;
				}
			}
		}

		return found;
	}

	/**
	 * With a file map, the image is resolved by LookUp.guessExtension. If no entry is found, the
	 * method logs and returns at once, so btbid, plusbook, the flags, width, order and height are
	 * all left unset.
	 */
	private void parseNodeAttribute(Node node,FileMapManager fileMapManager,String basePath) {
		NamedNodeMap attrs = node.getAttributes();
		Node img = attrs.getNamedItem("img");
		if (img != null) {
			String imgStr = img.getNodeValue();
			if(fileMapManager!=null){
				PathObject object = LookUp.guessExtension(fileMapManager, imgStr);// Prendo l'oggetto dove ho il path corretto
				//Controllo se per caso non mi trovo l'object null
				if(object==null){
					Log.d("BOOKTAB", "Path Object Null unitBasePath: "+basePath);
					BTLogger.postLog(mContext, "Nel config c'è un filemap che non ha la chiave corrispondente - Chiave path: "+imgStr+" Path per risalire a isbn e unit: "+basePath, null, null);
					return;
				}
				setImg(object.getPath(), object.isMispdf());
			}
			else{
				// Without a file map, the guessed full path has the basePath prefix removed.
				// Example: basePath "/u", img "p1" and a guess of "/u/p1.pdf" give img "p1.pdf"
				// with isPdf true. An empty guess keeps the raw value, marked as not PDF.
				String fullPath=FileUtil.guessImg(basePath+File.separator+imgStr);
				if(!fullPath.equals("")){
					if(fullPath.endsWith(".pdf"))
						setImg(fullPath.substring((basePath+File.separator).length()), true);
					else
						setImg(fullPath.substring((basePath+File.separator).length()), false);
				}
				else{
					setImg(imgStr, false);
				}
			}
		}

		Node btbid = attrs.getNamedItem("btbid");
		if (btbid != null) {
			setBtbid(btbid.getNodeValue());
		}

		Node plusbook = attrs.getNamedItem("plusbook");
		if (plusbook != null)
			setPlusbook(plusbook.getNodeValue());
		
		// Only "true", in any case, disables the solution; any other value leaves it unforced, so
		// exercise children can still enable it.
		Node noSolution = attrs.getNamedItem("noSolution");
		if (noSolution != null && noSolution.getNodeValue().equalsIgnoreCase("true")) {
			setHasSolution(false);
		}

		Node noCorrection = attrs.getNamedItem("noCorrection");
		if (noCorrection != null && noCorrection.getNodeValue().equalsIgnoreCase("true")) {
			setHasVerify(false);
		}

		// Width is not trimmed and has no catch, so a non-numeric value throws out of fromXML.
		Node width = attrs.getNamedItem("width");
		if (width != null) {
			setWidth(Integer.parseInt(width.getNodeValue()));
		}

		Node noReset = attrs.getNamedItem("noReset");
		if(noReset != null && noReset.getNodeValue().equalsIgnoreCase("true")) {
			setHasReset(false);
		}

		// A non-numeric order is logged and skipped, which leaves the order unchanged.
		Node order = attrs.getNamedItem("order");
		if (order != null) {
			String orderStr = order.getNodeValue();
			try {
				final int orderInt = Integer.parseInt(orderStr);
				setOrder(orderInt);
			} catch (NumberFormatException e) {
				Log.e(e.getMessage(), e);
			}
		}

		Node heightNode = attrs.getNamedItem("height");
		if (heightNode != null) {
			String heightStr = heightNode.getNodeValue();
			try {
				// Height is trimmed, and a bad value is reported together with the unit's isbn and
				// id before being skipped.
				final int height = Integer.parseInt(heightStr.trim());
				setHeight(height);
			} catch (NumberFormatException e) {
				BTLogger.postLog(mContext, "Errore nell'xml parsing della height su uno sheet",
						getUnitDetail(), e);
				Log.e(e.getMessage(), e);
			}
		}
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img, boolean isPdf) {
		this.img = img;
		this.isPdf = isPdf;
	}

	public boolean isPdf() {
		return isPdf;
	}

	public boolean isHasSolution() {
		return hasSolution;
	}

	public void setHasSolution(boolean hasSolution) {
		// Marking the flag as forced stops fromXML from switching it on from exercise children;
		// this also holds when a caller uses the setter before parsing.
		this.forcedSolution=true;
		this.hasSolution = hasSolution;
	}

	public boolean isHasVerify() {
		return hasVerify;
	}

	public void setHasVerify(boolean hasVerify) {
		this.forcedVerify=true;
		this.hasVerify = hasVerify;
	}

	public boolean isHasReset() {
		return hasReset;
	}

	public void setHasReset(boolean hasReset) {
		this.forcedReset=true;
		this.hasReset = hasReset;
	}

	public boolean isSendPDF() {
		return sendPDF;
	}

	public void setSendPDF(boolean sendPDF) {
		this.sendPDF = sendPDF;
	}

	public ArrayList<Input> getInputs() {
		return inputs;
	}

	public ArrayList<Img> getImgs() {
		return imgs;
	}

	public ArrayList<Audio> getAudios() {
		return audios;
	}

	public void addLink(Link link) {
		links.add(link);
	}

	public ArrayList<Link> getLinks() {
		return links;
	}

	public ArrayList<Box> getBoxes() {
		return boxes;
	}
	
	public ArrayList<Video> getVideos(){
		return videos;
	}

	@Override
	public void doAction(View v) {
	}

	@Override
	public void fromXML(Node node) {
		Log.e("BOOKTAB","ATTENZIONE Sheet.fromXML chiamato per errore!!");
		throw new RuntimeException("Impossibile chiamare Sheet.fromXML");
	}

	/**
	 * Builds {isbn, unit_id} from the unit for error reports; if put fails, the exception is
	 * ignored and the object may be incomplete.
	 */
	private JSONObject getUnitDetail() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("isbn", unit.getVolumeId()).put("unit_id", unit.getUnitId());
		} catch (JSONException e) { /*IGNORE*/ }
		return obj;
	}

}
