package it.dordalix.booktab.xml;

import android.content.Context;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.Box;
import it.dordalix.booktab.element.BrowserLinkTarget;
import it.dordalix.booktab.element.Callout;
import it.dordalix.booktab.element.DictionaryTarget;
import it.dordalix.booktab.element.ExternalLinkTarget;
import it.dordalix.booktab.element.Link;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.MapTarget;
import it.dordalix.booktab.element.OpenAutomaticIndexTarget;
import it.dordalix.booktab.element.OpenPageTarget;
import it.dordalix.booktab.element.OpenPopupTarget;
import it.dordalix.booktab.element.PDFLinkTarget;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.QtiTarget;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.ToggleTarget;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.VideoLinkTarget;
import it.dordalix.booktab.exception.BooktabException;
import it.dordalix.booktab.manager.ConfigManager;
import it.dordalix.booktab.manager.EncryptionManager;
import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.JsonUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PlusBookUtil;
import it.dordalix.booktab.util.XORCipher;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UnitParser {
	
	/**
	 * Built by parse or parseFileMap only after the XML has been read, so it stays null when the
	 * config is missing or cannot be parsed.
	 */
	private Unit unit;
	
	/**
	 * Together they locate the unit folder <localAssetPath>/<volumeId>/<unitId> and form the key
	 * used to store the encryption type.
	 */
	private String volumeId, unitId;
	
	private Context context;
	
	/**
	 * Holds the root "version" attribute, or "1.0" when the attribute is absent.
	 */
	private String mXmlVersion;
	
	/**
	 * Set only by the link constructor. When the root has a btbid, sheet targets are filled only
	 * while this is true.
	 */
	private boolean mLoadLink = false;

	/**
	 * With mLoadLink set and this non-null, only the sheet of the link whose btbid equals this
	 * value is filled from XML.
	 */
	private String mLinkBtbid;
	
	/**
	 * Becomes true when the root element carries a btbid. It switches sheet parsing in parseTarget
	 * to the mLoadLink rules.
	 */
	private boolean mHasBtbid = false;

	/**
	 * Read once in the constructor from EncryptionManager. A value of 1 makes getConfig decipher
	 * config.xml up front and makes parse delete that file afterwards. A later setEncryptionType
	 * call does not change this field.
	 */
	private int mEncryptionType;
	
	/**
	 * When non-null, pages whose plusbook attribute is not valid for this id are stored as hidden
	 * placeholders. It is also sent in the log detail.
	 */
	private String plusbookId;
	
	/**
	 * startPage and endPage form an inclusive window of non-empty <page> indices that getPages
	 * keeps. numPages is the size of the unit's page range.
	 */
	private int startPage, endPage, numPages; 
	
	/**
	 * Delegates with a null plusbook, so parsing runs at once and no page is hidden for plusbook
	 * reasons.
	 */
	public UnitParser(Context contextVar, String volumeIdVar, String unitIdVar) {
		this(contextVar, volumeIdVar, unitIdVar, null);
	}
	
	/**
	 * With skipParse true, no parsing happens, so unit stays null until parse runs or the caller
	 * invokes parseFileMap.
	 */
	public UnitParser(Context contextVar, String volumeIdVar, String unitIdVar, String plusbook, boolean skipParse){
		this.context  = contextVar;
		this.volumeId = volumeIdVar;
		this.unitId   = unitIdVar;
		
		EncryptionManager encryptionManager = new EncryptionManager(context);
		// The key is the volume id and the unit id joined by "#$#". The same key is written back
		// when a deciphering retry succeeds.
		mEncryptionType = encryptionManager.getEncryptionType(this.volumeId + "#$#" + this.unitId);
		this.plusbookId = plusbook;

		if (!skipParse) {
			parse();
		}
	}

	/**
	 * The boolean from parse is discarded. Callers detect failure by getUnit() returning null.
	 * Runtime exceptions from malformed values, such as NumberFormatException, propagate out of
	 * the constructor.
	 */
	public UnitParser(Context contextVar, String volumeIdVar, String unitIdVar, String plusbook) {
		this.context  = contextVar;
		this.volumeId = volumeIdVar;
		this.unitId   = unitIdVar;
		
		EncryptionManager encryptionManager = new EncryptionManager(context);
		mEncryptionType = encryptionManager.getEncryptionType(this.volumeId + "#$#" + this.unitId);
		this.plusbookId = plusbook;
		
		parse();
		
	}
	
	/**
	 * plusbookId stays null, so no page is hidden by plusbook. mLoadLink and mLinkBtbid change
	 * only when loadLink is true.
	 */
	public UnitParser(Context contextVar, String volumeIdVar, String unitIdVar, boolean loadLink, String linkBtbid){
		this.context  = contextVar;
		this.volumeId = volumeIdVar;
		this.unitId   = unitIdVar;
		
		EncryptionManager encryptionManager = new EncryptionManager(context);
		mEncryptionType = encryptionManager.getEncryptionType(this.volumeId + "#$#" + this.unitId);
		plusbookId = null;

		if (loadLink) {
			this.mLoadLink = loadLink;
			this.mLinkBtbid = linkBtbid;
		}

		parse();
		
	}
	
	/**
	 * Returns null when parsing was skipped or failed before the Unit was created.
	 */
	public Unit getUnit() {
		return unit;
	}
	
	public boolean parseFileMap(){
		
		BooktabApplication app = ((BooktabApplication) context.getApplicationContext());
		
		// The unit's files live under <localAssetPath>/<volumeId>/<unitId>, and config.xml sits
		// directly inside that folder.
		String unitPath = app.getLocalAssetPath().getAbsolutePath()+File.separator+volumeId+File.separator+unitId;

		File fileConfig = getConfig(unitPath);

		if (fileConfig == null) {
			Crashlytics.log("[UnitParser::parseFileMap()] Could not get config for: " + unitPath);
			Crashlytics.setString("volume_id", volumeId);
			Crashlytics.setString("unit_id", unitId);
			return false;
		}

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;

			Document doc = null;

			try {
				dBuilder = dbFactory.newDocumentBuilder();

				try {
					// getConfig has already deciphered the file when the stored type is 1, so this
					// first attempt always parses the form the stored type expects.
					doc = dBuilder.parse(fileConfig);
				}
				catch (SAXException e1) {

					// With type 1 the file was already deciphered, so a SAX error means the
					// content itself is unreadable and no second attempt is made.
					if(mEncryptionType == 1){
						Log.e("BOOKTAB", "Errore nell'xml: " + e1.toString());
						BTLogger.postLog(app, "Errore sax config.xml", getUnitDetail(), e1);
						Crashlytics.log("[UnitParser::parseFileMap()] Caught SAXException while parsing config file: " + e1.getMessage());
						Crashlytics.setString("volume_id", volumeId);
						Crashlytics.setString("unit_id", unitId);
						return false;
					}
					else{
						// The file may be ciphered: decipher it and parse it again
						try {						
							// If deciphering throws, fileConfig keeps the undeciphered file and
							// the second parse below runs on it again.
							fileConfig = XORCipher.cipherFile(fileConfig);
						} 
						catch (IOException e) {
							BTLogger.postLog(context, "Fallito tentativo decifratura", JsonUtil.getJsonWithPath(volumeId, unitId), e1);
							Log.e("BOOKTAB","Impossibile aprire il pdf e.message, errore sulla decifratura - Fallito tentativo decifratura" + e1.getMessage());
							Crashlytics.log("[UnitParser::parseFileMap()] Caught IOException while deciphering config file: " +e.getMessage());
							Crashlytics.setString("volume_id", volumeId);
							Crashlytics.setString("unit_id", unitId);
							e1.printStackTrace();
						}

						if(fileConfig == null) return false;
						else{

							try {
								doc = dBuilder.parse(fileConfig);
								EncryptionManager encryptionManager = new EncryptionManager(context);
								// Recording type 1 after a successful retry makes later instances
								// decipher the file up front in getConfig.
								encryptionManager.setEncryptionType(volumeId + "#$#" +unitId, 1);
							} catch (SAXException e) {
								Log.e("BOOKTAB","Secondo tentativo parsing fallito Errore nell'xml: " + e1.toString());
								Crashlytics.log("[UnitParser::parseFileMap()] Caught SAXException while parsing config file: " +e.getMessage());
								Crashlytics.setString("volume_id", volumeId);
								Crashlytics.setString("unit_id", unitId);
								return false;
							}
						}
					}        			

				}
			} 
			catch (ParserConfigurationException e) {
				Log.e("BOOKTAB",  "Errore nel setup del parser: " + e.toString());
				BTLogger.postLog(app,"Errore nel setup del parser config.xml", getUnitDetail(), e);
				Crashlytics.log("[UnitParser::parseFileMap()] Caught ParserConfigurationException while parsing config file: " + e.getMessage());
				Crashlytics.setString("volume_id", volumeId);
				Crashlytics.setString("unit_id", unitId);
				return false;
			}

			// Merging adjacent text nodes lets later getFirstChild().getNodeValue() reads see a
			// whole text value.
			doc.getDocumentElement().normalize();

			unit = new Unit(unitId, unitPath);
			unit.setVolumeId(volumeId);

			Element docElement = doc.getDocumentElement();
			NamedNodeMap unitAttributes = docElement.getAttributes();

			// mHasBtbid set here later decides how sheet targets are parsed.
			Node btbidAttribute = unitAttributes.getNamedItem("btbid");
			if (btbidAttribute != null) {
				String btbidValue = btbidAttribute.getNodeValue();

				unit.setBtbid(btbidValue);
				mHasBtbid = true;
			}

			Node versionAttribute = unitAttributes.getNamedItem("version");
			mXmlVersion = "";
			if (versionAttribute != null) {
				mXmlVersion = versionAttribute.getNodeValue();

				unit.setXmlVersion(mXmlVersion);

			} else {
				mXmlVersion = "1.0";
				unit.setXmlVersion(mXmlVersion);
			}

			Node uniqueBTBIDAttribute = unitAttributes.getNamedItem("uniqueBTBID");
			
			if (uniqueBTBIDAttribute != null) {
				String uniqueBTBID = uniqueBTBIDAttribute.getNodeValue();
				// Only the literal "false", in any case, marks btbids as not unique. Any other
				// value gives true, and an absent attribute leaves the Unit's own default.
				if (uniqueBTBID.equalsIgnoreCase("false")) {
					unit.setBtbidUnique(false);
				} else {
					unit.setBtbidUnique(true);
				}
			}

			// getFileMaps throws BooktabException on the first invalid entry. The catch below
			// turns that into a false return, with earlier entries already added.
			if(unit.isObfuscated()){
				getFileMaps(docElement);

			}
			
			return true;

		} catch (BooktabException e) {
			Log.e("BOOKTAB", "Errore nell' xml: " + e.toString());
			BTLogger.postLog(app, "Errore nel config.xml", getUnitDetail(), e);
			Crashlytics.log("[UnitParser::parseFileMap()] Caught BooktabException while parsing config file: " +e.getMessage());
			Crashlytics.setString("volume_id", volumeId);
			Crashlytics.setString("unit_id", unitId);
			return false;
		} catch (IOException e) {
			Log.e("BOOKTAB", "Errore IO durante parsing XML: " + e.toString());
			BTLogger.postLog(app, "Errore IO durante parsing config.xml", getUnitDetail(), e);	
			Crashlytics.log("[UnitParser::parseFileMap()] Caught IOException while parsing config file: " +e.getMessage());
			Crashlytics.setString("volume_id", volumeId);
			Crashlytics.setString("unit_id", unitId);
			return false;
		}
		
	}
	
	/**
	 * Returns the config.xml File, or null when it does not exist or deciphering fails. With type
	 * 1 it returns the File produced by XORCipher.cipherFile in place of the original, and parse
	 * deletes that file when it finishes.
	 */
	private File getConfig(String unitPath) {

		String configPath = unitPath + File.separator + "config.xml";

		File fileConfig = new File(configPath);

		if (!fileConfig.exists()) {
			Log.e("BOOKTAB", volumeId + " - " + unitId + " non presente");
			return null;
		}

		Log.v("BOOKTAB", "UNITPARSER -> CONFIG.XML - ENCRYPTIONTYPE: "+ mEncryptionType);

		if (mEncryptionType == 1) {
			try {
				fileConfig = XORCipher.cipherFile(fileConfig);
			} catch (IOException e) {
				BTLogger.postLog(context, "Impossibile aprire il pdf, errore sulla decifratura", JsonUtil.getJsonWithPath(volumeId, unitId), e);
				Log.e("BOOKTAB","Impossibile aprire il pdf e.message, errore sulla decifratura" + e.getMessage());
				Crashlytics.log("[UnitParser::getConfig(...)] Caught IOException while deciphering config file: " +e.getMessage());
				Crashlytics.setString("volume_id", volumeId);
				Crashlytics.setString("unit_id", unitId);
				e.printStackTrace();
				return null;
			}
		}

		return fileConfig;
	}

	/**
	 * Returns true after the pages are set, and false on any handled error. Root attributes must
	 * be read before the file map and icons, and the page window must be set before getPages reads
	 * it.
	 */
	private boolean parse(){

		BooktabApplication app = ((BooktabApplication) context.getApplicationContext());
		
		String unitPath = app.getLocalAssetPath().getAbsolutePath()+File.separator+volumeId+File.separator+unitId;
		
		File fileConfig = getConfig(unitPath);
		
		if (fileConfig == null) {
			return false;
		}
		
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;
			
			Document doc = null;
			
			try {
				dBuilder = dbFactory.newDocumentBuilder();

				try {
					doc = dBuilder.parse(fileConfig);
				}
				catch (SAXException e1) {

					if(mEncryptionType == 1){
						Log.e("BOOKTAB", "Errore nell'xml: " + e1.toString());
						BTLogger.postLog(app, "Errore sax config.xml", getUnitDetail(), e1);
						Crashlytics.log("[UnitParser::parse()] Caught SAXException while parsing config file: " +e1.getMessage());
						Crashlytics.setString("volume_id", volumeId);
						Crashlytics.setString("unit_id", unitId);
						return false;
					}
					else{
						// The file may be ciphered: decipher it and parse it again
						try {						
							// If deciphering throws, fileConfig keeps the undeciphered file and
							// the second parse retries it.
							fileConfig = XORCipher.cipherFile(fileConfig);
						} 
						catch (IOException e) {
							BTLogger.postLog(context, "Fallito tentativo decifratura", JsonUtil.getJsonWithPath(volumeId, unitId), e1);
							Log.e("BOOKTAB","Impossibile aprire il pdf e.message, errore sulla decifratura - Fallito tentativo decifratura" + e1.getMessage());
							Crashlytics.log("[UnitParser::parse()] Caught IOException while deciphering config file: " +e.getMessage());
							Crashlytics.setString("volume_id", volumeId);
							Crashlytics.setString("unit_id", unitId);
							e1.printStackTrace();
						}

						// Stops when the deciphering call yielded no file.
						if(fileConfig == null) return false;

						try {
							doc = dBuilder.parse(fileConfig);
							EncryptionManager encryptionManager = new EncryptionManager(context);
							// Recording type 1 makes later instances decipher config.xml before
							// the first parse.
							encryptionManager.setEncryptionType(volumeId + "#$#" +unitId, 1);
						} catch (SAXException e) {
							Log.e("BOOKTAB","Secondo tentativo parsing fallito Errore nell'xml: " + e1.toString());
							Crashlytics.log("[UnitParser::parse()] Caught SAXException while parsing config file: " +e.getMessage());
							Crashlytics.setString("volume_id", volumeId);
							Crashlytics.setString("unit_id", unitId);		         
							
							if(mEncryptionType == 1 && fileConfig != null)
								fileConfig.delete();
							
							return false;
						}
					}        			

				}
			} 
			catch (ParserConfigurationException e) {
				Log.e("BOOKTAB",  "Errore nel setup del parser: " + e.toString());
				BTLogger.postLog(app,"Errore nel setup del parser config.xml", getUnitDetail(), e);

				Crashlytics.log("[UnitParser::parse()] Caught ParserConfigurationException while parsing config file: " +e.getMessage());
				Crashlytics.setString("volume_id", volumeId);
				Crashlytics.setString("unit_id", unitId);

				return false;
			}
			
			// Merging adjacent text nodes lets getContent, getNumPages and the target readers take
			// the first child's text as the whole value.
			doc.getDocumentElement().normalize();

			unit = new Unit(unitId, unitPath);
			unit.setVolumeId(volumeId);
			
			Element docElement = doc.getDocumentElement();
			NamedNodeMap unitAttributes = docElement.getAttributes();
			
			Node btbidAttribute = unitAttributes.getNamedItem("btbid");
			if (btbidAttribute != null) {
				String btbidValue = btbidAttribute.getNodeValue();
				
				unit.setBtbid(btbidValue);
				mHasBtbid = true;
			}
			
			Node versionAttribute = unitAttributes.getNamedItem("version");
			mXmlVersion = "";
			if (versionAttribute != null) {
				mXmlVersion = versionAttribute.getNodeValue();
				
				unit.setXmlVersion(mXmlVersion);
				
			} else {
				mXmlVersion = "1.0";
				unit.setXmlVersion(mXmlVersion);
			}
			
			Node uniqueBTBIDAttribute = unitAttributes.getNamedItem("uniqueBTBID");
			if (uniqueBTBIDAttribute != null) {
				String uniqueBTBID = uniqueBTBIDAttribute.getNodeValue();
			    if (uniqueBTBID.equalsIgnoreCase("false")) {
			       unit.setBtbidUnique(false);
			    } else {
			    	unit.setBtbidUnique(true);
			    }
			}

			// Unlike parseFileMap, the filesMap element is not read here. If FileMapManager
			// reports the map for this volume, unit and real btbid as not parsed,
			// ConfigManager.extractFileMap is asked to extract it.
			if(unit.isObfuscated()){
				
				FileMapManager fileMapManager = new FileMapManager(volumeId, unitId, unit.getBtbidReal()); 
				if(!fileMapManager.isParsed()){
					Log.d("XXXXXXXXXX PARSING MIGRAZIONE A FILEMAPSSSSSSSSS ");
					ConfigManager.extractFileMap(context, volumeId, unitId);
				}
			}
			
			unit.setIcons(getIcons(docElement));

			String content = getContent(docElement);
			// A content name without an extension gets ".pdf". For example, "unit1" becomes
			// "unit1.pdf", and "v.2/unit1" also gets it, because only the part after the last "/"
			// is checked.
			if(getExtension(content).equals("")){
				content += ".pdf";
			}
			unit.setContent(content);

			// For a pages value of "5-12", firstPage is 5, lastPage is 12 and numPages is 8. If no
			// pageGroups group names this unit, the window is 0..7. indexOf("-") > 0 means a value
			// that starts with "-" is not treated as a range.
			String numPagesValue = getNumPages(docElement);
			int firstPage, lastPage;
			if(numPagesValue.indexOf("-") > 0){
				String[] data = numPagesValue.split("-");
				firstPage = Integer.parseInt(data[0].trim());
				lastPage  = Integer.parseInt(data[1].trim());
				numPages = lastPage - firstPage +1;
				Log.d("BOOKTABX","first page: " +firstPage + " lastPage: " + lastPage + " numPages: " + numPages);
				// A return of 1 means the matching group has already set the unit's range, window
				// and possibly content, so these defaults are not applied.
				if(getPagesByGroup(docElement, firstPage) == 0){
					unit.setFirstPage(firstPage);
					unit.setLastPage(lastPage);
					startPage = 0;
					endPage = numPages -1;				
				}				
			}
			else{
				// A single number such as "7" sets both the first and last page to 7. The
				// inclusive window 0..1 admits the first two non-empty <page> elements.
				numPages = 1;
				unit.setFirstPage(Integer.parseInt(numPagesValue.trim()));
				unit.setLastPage(Integer.parseInt(numPagesValue.trim()));
				startPage = 0;
				endPage = 1;
			}

			// getPages relies on startPage and endPage set just above.
			SparseArray<Page> pages = getPages(docElement);
			unit.setPages(pages);

			return true;

		} catch (IOException e) {
			Log.e("BOOKTAB", "Errore IO durante parsing XML: " + e.toString());
			BTLogger.postLog(app, "Errore IO durante parsing config.xml", getUnitDetail(), e);	
			Crashlytics.log("[UnitParser::parse()] Caught IOException while parsing config file: " +e.getMessage());
			Crashlytics.setString("volume_id", volumeId);
			Crashlytics.setString("unit_id", unitId);
		} finally {
			// The finally block also runs for the returns inside the try, so with type 1 the
			// deciphered file is deleted on success and on every handled failure after getConfig.
			if(mEncryptionType == 1 && fileConfig != null)
				fileConfig.delete();
		}
		
		// Reached only after an IOException while reading the file.
		return false;	
		
	}
	
	/**
	 * Builds the detail object for BTLogger with keys isbn (the volume id), plusbook and unit_id.
	 * JSONObject.put with a null value removes the key, so plusbook is left out when plusbookId is
	 * null. A JSONException leaves whatever keys were already put.
	 */
	private JSONObject getUnitDetail(){
		JSONObject detail = new JSONObject();		
		try {
			detail.put("isbn", volumeId).put("plusbook", plusbookId).put("unit_id", unitId);
		} catch (JSONException e) { }	
		return detail;
	}
	
	/**
	 * Maps each <item> under the first <icons> element from its id attribute to a file name, and
	 * returns an empty map when there is no <icons> element. Each item needs an id attribute and a
	 * text child.
	 */
	private HashMap<String, String> getIcons(Element docElement){
		
		HashMap<String, String> icons = new HashMap<String, String>();

		Element iconsXml = (Element) docElement.getElementsByTagName("icons").item(0);
		if (iconsXml != null) {
			NodeList icons_list = iconsXml.getElementsByTagName("item");
			for (int i = 0; i < icons_list.getLength(); i++) {
				Node node = icons_list.item(i);
				String key = node.getAttributes().getNamedItem("id").getNodeValue();
				String value = node.getChildNodes().item(0).getNodeValue().trim();
				Log.d("Leggo " + value);
				// A name without an extension becomes a .png name, for example "home" becomes
				// "home.png".
				if(getExtension(value).equals("")){
					value = value + ".png";
				}
				
				String valueRetina = value.replace(".png", "@2x.png");

				if (unit.isObfuscated()) {
					Log.d("Cerco " + valueRetina);
					valueRetina = unit.getEntryFileMap(valueRetina);
					Log.d("Trovo " + valueRetina);
				}
				
				icons.put(key, valueRetina);
			}
		}
		
		
		return icons;
	}
	
	
	/**
	 * Reads the trimmed text of the first <content> element anywhere in the document. The element
	 * and its text child must exist.
	 */
	private String getContent(Element docElement){
		return docElement.getElementsByTagName("content").item(0).getFirstChild().getNodeValue().trim();
	}
	/**
	 * Searches the first <pageGroups> element for a <group> whose unitname equals unitId. For the
	 * first match it sets the unit's range, the page window and any content override, then returns
	 * 1. It returns 0 when nothing matches.
	 */
	private int getPagesByGroup(Element docElement, int pageNum){		
		
		Element pageGroups = (Element) docElement.getElementsByTagName("pageGroups").item(0);
		if(pageGroups != null){
			NodeList pagesList = pageGroups.getElementsByTagName("group");
			for (int i = 0; i < pagesList.getLength(); i++) {
				NamedNodeMap attr = pagesList.item(i).getAttributes();
				Node unitNode = attr.getNamedItem("unitname");
				
				if(unitNode != null){
					String unitName = unitNode.getNodeValue();
					if(unitName.equals(unitId)){

						String rangeStr = attr.getNamedItem("range").getNodeValue();
						if(rangeStr.indexOf("-") > 0){
							String[] data = rangeStr.split("-");
							int firstPage = Integer.parseInt(data[0].trim());
							int lastPage  = Integer.parseInt(data[1].trim());
							unit.setFirstPage(firstPage);
							unit.setLastPage(lastPage);
							numPages = (lastPage - firstPage) +1;
							// The window is relative to the unit's first page. For pages "1-40"
							// and a group range "11-20", numPages is 10, startPage is 10 and
							// endPage is 19, so getPages keeps non-empty page indices 10 to 19.
							startPage =  (firstPage - pageNum);
							endPage = startPage + numPages -1;							
						}
						else{
							numPages = 1;
							int firstPage =  Integer.parseInt(rangeStr.trim());
							unit.setFirstPage(firstPage);
							unit.setLastPage(firstPage);
							// For a single-page group "15" with pageNum 1, startPage is 14 and
							// endPage is 15.
							startPage =  (firstPage - pageNum);
							endPage = startPage + 1;	

						}
						
						Node contentNode = attr.getNamedItem("content");
						if(contentNode != null){
							String content = contentNode.getNodeValue();
							// An empty content attribute leaves the content set in parse. A name
							// without an extension gets ".pdf".
							if(!content.equals("")){
								if(getExtension(content).equals(""))
									content+=".pdf";

								unit.setContent(content);
							}
						}
						return 1;
					}
				}
			}
		}
		return 0;
	}
		
	
	/**
	 * Returns the untrimmed text of the first <pages> element. The caller trims each part before
	 * parsing it.
	 */
	private String getNumPages(Element  docElement){
		return docElement.getElementsByTagName("pages").item(0).getFirstChild().getNodeValue();
	}
	
	/**
	 * The match is exact and case-sensitive: only "tablet" and "android" select a <device> block.
	 */
	private boolean isMyDeviceType(String type) {

		if (type.equals("tablet") || type.equals("android")) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Walks every <page> under the first <links> element. Pages with empty="true" are skipped and
	 * not counted. Pages whose count falls in the window are stored under keys that restart at 0.
	 * For a window of 10..19, the eleventh non-empty page is stored at key 0. The <links> element
	 * must exist.
	 */
	private SparseArray<Page> getPages(Element docElement){
		
		SparseArray<Page> pages = new SparseArray<Page>();
		int pageCount = 0;
		int numeroPagina = -1;
		Element linksXml = (Element) docElement.getElementsByTagName("links").item(0);
		NodeList actPagesList = linksXml.getElementsByTagName("page");
	
		for (int i = 0; i < actPagesList.getLength(); i++) {

			Node actPage = actPagesList.item(i);
			NamedNodeMap allAttrib = actPage.getAttributes();
			
			
			Node emptyNode = allAttrib.getNamedItem("empty");
			
			if (emptyNode != null) {
				
				String empty = emptyNode.getNodeValue();
				
				if(empty.equalsIgnoreCase("true")){
					continue;
				}
			}

			// pageCount counts every non-empty page, including those outside the window, so the
			// loop keeps counting after endPage.
			if (pageCount >= startPage && pageCount <= endPage) {
				numeroPagina++;

				Node plusbookNode = allAttrib.getNamedItem("plusbook");

				// The plusbook filter applies only when both the page attribute and plusbookId are
				// present.
				if (plusbookNode != null && plusbookId != null) {

					String plusbook = plusbookNode.getNodeValue();
					
					if (!PlusBookUtil.isElementValid(plusbook, plusbookId)) {
						
						Log.d("BOOKTAB","Aggiungo pagina " + numeroPagina + " come hidden perch\u00e8 non del mio plusbook");
						
						// A hidden placeholder still takes its index, so later pages keep their
						// positions.
						Page pag = new Page(numeroPagina);
						pag.setHidden();
						pages.put(numeroPagina, pag);
						
						// The increment is needed here because continue skips the one at the end
						// of the loop.
						pageCount++;
						continue;
					} 
				} 

				Page pag;

				Node idNode = allAttrib.getNamedItem("id");
				if (idNode != null) {
					String id = idNode.getNodeValue();
					pag = new Page(numeroPagina, id);
				} else {
					pag = new Page(numeroPagina);
				}

				Node btbidNode = allAttrib.getNamedItem("btbid");
				if (btbidNode != null) {
					pag.setBtbid(btbidNode.getNodeValue());
				}
				
				// The page children are parsed with the same window-relative index used as the map
				// key. ToggleTarget receives that index.
				parsePage(pag, actPage,numeroPagina);
				pages.put(numeroPagina, pag);
			}

			pageCount++;

		}
		return pages;		
	}
	
	/**
	 * Only direct element children are dispatched. Unknown names and text are ignored. A matching
	 * <device> child feeds its own children into the same page through parseDevice.
	 */
	private void parsePage(Page newPage,Node pageNode,int pageIndex) {

		Element docEl = (Element) pageNode;
		NodeList childList = docEl.getChildNodes();

		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String childNodeName = child.getNodeName();
				if (childNodeName.equals("box")) {
					parseBox(newPage, child);
				} else if (childNodeName.equals("audio")) {
					parseAudio(newPage, child);
				} else if (childNodeName.equals("link")) {
					parseLink(newPage, child,pageIndex);
				}else if (childNodeName.equals("device")) {
					parseDevice(newPage, child,pageIndex);
				}
			}
		}

	}

	/**
	 * A device without a type attribute, or with a type other than tablet or android, is skipped
	 * together with all its children.
	 */
	private void parseDevice(Page newPage, Node deviceNode,int pageIndex) {

		NamedNodeMap attributes = deviceNode.getAttributes();

		Node deviceType = attributes.getNamedItem("type");

		if (deviceType != null && isMyDeviceType(deviceType.getNodeValue())) {

			// Recursing through parsePage lets a device hold boxes, audio, links and nested
			// devices.
			parsePage(newPage, deviceNode,pageIndex);

		}
	}

	
	/**
	 * Reads the link's own attributes, resolves its targets, then adds the link to the page even
	 * when no target was found.
	 */
	private void parseLink(Page newPage, Node linkNode,int pageIndex) {
		
		Link newLink = new Link();
		NamedNodeMap attributes = linkNode.getAttributes();

		Node xCoord = attributes.getNamedItem("x");
		if (xCoord != null) {
			newLink.setX( Integer.parseInt( xCoord.getNodeValue().trim() ) );
		}

		Node yCoord = attributes.getNamedItem("y");
		if (yCoord != null) {
			newLink.setY( Integer.parseInt( yCoord.getNodeValue().trim() ) );
		}

		Node boxNode = attributes.getNamedItem("box");
		if (boxNode != null) {
			String box = boxNode.getNodeValue();
			// The box value is "width,height". For example, "120, 40" gives 120 and 40 after
			// trimming. Fewer than two parts throws.
			String[] boxArr = box.split(",");
			newLink.setBox( Integer.parseInt( boxArr[0].trim() ), Integer.parseInt( boxArr[1].trim() ) );
		}

		Node iconNode = attributes.getNamedItem("icon");
		if (iconNode != null) {
			String icon = iconNode.getNodeValue();
			// Square brackets are stripped, so "[info]" becomes "info".
			icon = icon.replace("[", "").replace("]", "");
			newLink.setIcon( icon );
		}
		
		Node pbNode = attributes.getNamedItem("plusbook");
		if (pbNode != null) {
			String pb = pbNode.getNodeValue();
			newLink.setPlusbook( pb );
		}

		Node btbidNode = attributes.getNamedItem("btbid");
		if (btbidNode != null) {
			String btbid = btbidNode.getNodeValue();
			newLink.setBtbid( btbid );
		}

		Node alphaNode = attributes.getNamedItem("boxAlpha");
		if (alphaNode != null) {
			float alpha = Float.parseFloat( alphaNode.getNodeValue() );
			newLink.setAlpha( alpha );
		}
		
		Node sendPdfNode = attributes.getNamedItem("sendpdf");
		// sendpdf defaults to true, and only "false" in any case turns it off.
		boolean sendPDF = true;
		if (sendPdfNode != null) {
			String sendPDFXml = sendPdfNode.getNodeValue();
			if (sendPDFXml.equalsIgnoreCase("false")) {
				sendPDF = false;
			}
		}
		
		parseLink(newPage, newLink, linkNode, sendPDF,pageIndex);
		newPage.addLink(newLink);

	}
	
	/**
	 * Scans matching <device> children in order. Each applies its attributes to the link and then
	 * tries its own children as targets, and the first one that yields a target ends the scan. A
	 * device that yields none still leaves its attribute overrides. If no device yields a target,
	 * the link's own children are parsed.
	 */
	private boolean parseLink(Page page,Link parentLink,Node linkNode,boolean sendPDF,int pageIndex){
		
		boolean found=false;
		NodeList childList = linkNode.getChildNodes();
		
		for(int i=0;i<childList.getLength();i++){
			Node child=childList.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("device")) {
			
				NamedNodeMap attributes = child.getAttributes();
				Node deviceType = attributes.getNamedItem("type");
				
				if (deviceType != null && isMyDeviceType(deviceType.getNodeValue())) {
					
					Node xCoord = attributes.getNamedItem("x");
					if (xCoord != null) {
						parentLink.setX( Integer.parseInt( xCoord.getNodeValue().trim() ) );
					}

					Node yCoord = attributes.getNamedItem("y");
					if (yCoord != null) {
						parentLink.setY( Integer.parseInt( yCoord.getNodeValue().trim() ) );
					}
					
					Node boxNode = attributes.getNamedItem("box");
					if (boxNode != null) {
						String box = boxNode.getNodeValue();
						String[] boxArr = box.split(",");
						parentLink.setBox( Integer.parseInt( boxArr[0].trim() ), Integer.parseInt( boxArr[1].trim() ) );

						// A device that sets a box clears the inherited icon. The icon attribute
						// below can set a new one.
						parentLink.setIcon(null);
					}
					
					Node alphaNode = attributes.getNamedItem("boxAlpha");
					if (alphaNode != null) {
						float alpha = Float.parseFloat( alphaNode.getNodeValue().trim() );
						parentLink.setAlpha( alpha );
					}
					
					Node iconNode = attributes.getNamedItem("icon");
					if (iconNode != null) {
						String icon = iconNode.getNodeValue();
						icon = icon.replace("[", "").replace("]", "");
						parentLink.setIcon( icon );
					}
					
					Node sendPDFNode = attributes.getNamedItem("sendpdf");
					if (sendPDFNode != null) {
						String xmlSendPDF = sendPDFNode.getNodeValue();
						if (xmlSendPDF.equalsIgnoreCase("false")) {
							// sendPDF is a local copy, so a "false" from one device also applies
							// to the devices tried after it and to the fallback.
							sendPDF = false;
						}
					}
					
					boolean isTargetSet = parseTarget(page,child,parentLink,sendPDF,pageIndex);	
					if(isTargetSet){
						
						found=true;
						break;
					}
					
				}	
			}
			
		}
		if(!found){

			// Falls back to the <link> element's own children when no device block produced a
			// target.
			found=parseTarget(page,linkNode, parentLink, sendPDF,pageIndex);
		}
		return found;
		
	}

	/**
	 * Reads every child of the node as a possible target and returns true if any was set.
	 * Unordered targets replace the link's single target, so the last one wins. Targets with an
	 * order are added under that order.
	 */
	private boolean  parseTarget(Page page,Node linkNode,Link parentLink,boolean sendPDF,int pageIndex) {
		
		boolean found=false;
		LinkTarget target = null;
		String boxId;
		Node attrNode;
		NamedNodeMap attributes;
		int order = -1;
		
		NodeList childList = linkNode.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++) {
			
			Node child = childList.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				
				if (child.getNodeType() == Node.TEXT_NODE) {
					
					String uri = child.getTextContent().trim();
					
					if (!uri.equals("") && uri.startsWith("booktab://")) {
						parentLink.setType(14);
						
						ExternalLinkTarget externalLinkTarget = new ExternalLinkTarget(context, unit);
						externalLinkTarget.setUri(uri);
	
						parentLink.setTarget(externalLinkTarget);
						
						found = true;
						continue;
					} else
						continue;					
				} else
					continue;
			}
			// Reset for each element so a previous child's target or order is not reused.
			target = null;
			order = -1;
			String childNodeName = child.getNodeName();
			if (childNodeName.equals("sheet")) {
				
				parentLink.setType(4);
				target = new Sheet(context, unit);
				// Without a root btbid every sheet is filled. With one, sheets are filled only
				// when mLoadLink is set and either no link btbid was given or this link's btbid
				// matches. Otherwise the Sheet stays unfilled, with order -1, and is still set as
				// the target.
				if (!mHasBtbid) {
					((Sheet) target).fromXML(child, unit.getUnitBasePath(), unit.getFilesMap());
					((Sheet) target).setSendPDF( sendPDF );
					order = ((Sheet) target).getOrder();
				} else {
					if (mLoadLink) {
						if (mLinkBtbid == null) {
							((Sheet) target).fromXML(child, unit.getUnitBasePath(), unit.getFilesMap());
							((Sheet) target).setSendPDF( sendPDF );
							order = ((Sheet) target).getOrder();
						} else {
							if (parentLink.getBtbid().equals(mLinkBtbid)) {
								((Sheet) target).fromXML(child, unit.getUnitBasePath(), unit.getFilesMap());
								((Sheet) target).setSendPDF( sendPDF );
								order = ((Sheet) target).getOrder();
							}
						}
					}
				}
				
			} else if (childNodeName.equals("video")) {
				parentLink.setType(1);

				// startAt defaults to 0 and stopAt to -1. Both are converted by
				// DateUtils.millsFromString.
				int minSecStartAt = 0, minSecStopAt = -1;

				attributes = child.getAttributes();

				attrNode = attributes.getNamedItem("startAt");
				if (attrNode != null) {
					minSecStartAt = DateUtils.millsFromString(attrNode.getNodeValue().trim());
				}

				attrNode = attributes.getNamedItem("stopAt");
				if (attrNode != null) {
					minSecStopAt = DateUtils.millsFromString(attrNode.getNodeValue().trim());
				}

				String vttFile = "";
				attrNode = attributes.getNamedItem("subtitles");

				if (attrNode != null) {
					vttFile = attrNode.getNodeValue().trim();
				}

				if (unit.isObfuscated()) {
					vttFile = unit.getEntryFileMap(vttFile);
				}

				target = new VideoLinkTarget(context, volumeId, unit);
				String uriStr = child.getFirstChild().getNodeValue();
				if (unit.isObfuscated()) {
					uriStr = unit.getEntryFileMap(uriStr);
				}
				((VideoLinkTarget) target).setUri(uriStr);
				((VideoLinkTarget) target).setStartAt(minSecStartAt);
				((VideoLinkTarget) target).setStopAt(minSecStopAt);
				((VideoLinkTarget) target).setSubtitles(vttFile);
				
			} else if (childNodeName.equals("browser")) {
				
				parentLink.setType(3);
				attributes = child.getAttributes();
				target = new BrowserLinkTarget(context, unit);
				
				// The webapp attribute is optional. The URI is the element's first text, unmapped
				// and untrimmed.
				attrNode = attributes.getNamedItem("webapp");
				if (attrNode != null) {
					((BrowserLinkTarget)target).setWebapp( attrNode.getNodeValue() );
				}
				((BrowserLinkTarget)target).setUri( child.getFirstChild().getNodeValue() );
				

			} else if (childNodeName.equals("openpage")) {
				
				parentLink.setType(5);
				
				target = new OpenPageTarget(context, unit);
				((OpenPageTarget) target).setTarget(child.getFirstChild().getNodeValue());

				
			} else if (childNodeName.equals("pdf")) {
				
				parentLink.setType(6);
				String title = "";
				String target_uri = "";
				
				// The current page's and link's btbids are recorded on the target alongside the
				// file name.
				String currentPageTitle = (page != null) ? page.getBtbid() : "";
				String currentLinkTitle = (parentLink != null) ? parentLink.getBtbid() : "";
								
				target = new PDFLinkTarget(context, unit);
				title = child.getFirstChild().getNodeValue();

				// "".endsWith(x) is true only when x is empty, so ".pdf" is appended only to names
				// without an extension, for example "guide" becomes "guide.pdf".
				if ("".endsWith(getExtension(title))) {
					title = title + ".pdf";
				}

				if (unit.isObfuscated()) {
					target_uri = unit.getEntryFileMap(title);
				} else {
					target_uri = title;
				}

				((PDFLinkTarget) target).setTarget(target_uri);
				((PDFLinkTarget) target).setPageBtbid(currentPageTitle);
				((PDFLinkTarget) target).setLinkBtbid(currentLinkTitle);
				
			} else if (childNodeName.equals("toggle")) {
				
				parentLink.setType(7);
				
				attributes = child.getAttributes();
				attrNode = attributes.getNamedItem("btbid");
				String toggleLinkBtbid = null;
				if (attrNode != null) {
					toggleLinkBtbid = attrNode.getNodeValue();
				}
				// pageIndex is the window-relative page key from getPages.
				target = new ToggleTarget(context, unit, pageIndex, toggleLinkBtbid);
				
				boxId = child.getFirstChild().getNodeValue();
				if (boxId != null && !"".equals(boxId)) {
					// "b1,b2" adds two box ids. Parts are not trimmed, so "b1, b2" adds " b2".
					// indexOf(",") > 0 means a value starting with a comma is added as one id.
					if (boxId.indexOf(",") > 0) {
						String[] boxes = boxId.split(",");
						for (int k=0; k<boxes.length; ++k) {
							((ToggleTarget)target).addBoxId(boxes[k]);
						}
					} else {
						((ToggleTarget)target).addBoxId(boxId);
					}
					
				}
				
			} else if (childNodeName.equals("callout")) {
				parentLink.setType(8);
				target = new Callout(context, unit);
				((Callout) target).fromXML(child, unit.getUnitBasePath(), unit.getFilesMap());
				
			} else if (childNodeName.equals("qti")) {

				parentLink.setType(9);
				
				// sendPDF is applied before fromXML, and the order is read after fromXML fills the
				// target.
				target = new QtiTarget(context, unit);
				((QtiTarget) target).setSendPDF( sendPDF );
				((QtiTarget) target).fromXML(child);
				order = ((QtiTarget) target).getOrder();
				
			} else if (childNodeName.equals("map")) {
				parentLink.setType(12);				
				target = new MapTarget(context, unit);
				((MapTarget) target).fromXML(child);
				
			} else if (childNodeName.equals("openpopup")) {
				parentLink.setType(11);				
				target = new OpenPopupTarget(context, unit);
				((OpenPopupTarget) target).fromXML(child);
				((OpenPopupTarget) target).setTarget(child.getFirstChild().getNodeValue());
				
			} else if (childNodeName.equals("opendictionary")) {
				parentLink.setType(13);				
				target = new DictionaryTarget(context, unit);
				((DictionaryTarget) target).fromXML(child);
				
			} else if (childNodeName.equals("openAutomaticIndex")) {
				parentLink.setType(15);				
				target = new OpenAutomaticIndexTarget(context, unit);
				((OpenAutomaticIndexTarget) target).fromXML(child);
			
			} else {
				// An unrecognised element leaves target null, so it neither replaces a target nor
				// counts as found.
				Log.w("BOOKTAB", "Trovato elemento figlio di link non conosciuto: " + childNodeName);
			}
			if(target!=null){
				
				// Targets without an order replace the link target, ordered ones are added
				if (order == -1) {
					parentLink.setTarget(target);
				} else {
					parentLink.addTarget(order, target);
				}
				found=true;
			}
		}
		
		return found;
	
	}
	
	private void parseAudio(Page newPage, Node audioNode) {
		
		Audio newAudio = new Audio();
		NamedNodeMap attributes = audioNode.getAttributes();

		Node xCoord = attributes.getNamedItem("x");
		if (xCoord != null) {
			newAudio.setX( Integer.parseInt( xCoord.getNodeValue().trim() ) );
		}

		Node yCoord = attributes.getNamedItem("y");
		if (yCoord != null) {
			newAudio.setY( Integer.parseInt( yCoord.getNodeValue().trim() ) );
		}
		
		Node pbNode = attributes.getNamedItem("plusbook");
		if (pbNode != null) {
			String pb = pbNode.getNodeValue();
			newAudio.setPlusbook( pb );
		}

		Node btbidNode = attributes.getNamedItem("btbid");
		if (btbidNode != null) {
			String btbid = btbidNode.getNodeValue();
			newAudio.setBtbid( btbid );
		}

		String uri = audioNode.getFirstChild().getNodeValue();
		if (unit.isObfuscated()) {
			uri = unit.getEntryFileMap(uri);
		}
		newAudio.setUri( uri );

		newPage.addAudio(newAudio);

	}

	/**
	 * Box.fromXML builds the box from the node, the unit and its file map.
	 */
	private void parseBox(Page newPage, Node boxNode) {

		newPage.addBox( Box.fromXML(boxNode, unit, context, unit.getFilesMap() )  );

	}

	private String getExtension(String path){
		
		// The extension is read from the part after the last "/", so a name without one returns
		// "" and gets a default extension appended by the callers.
		String onlyFileName = path.substring(path.lastIndexOf("/")+1);
		
		// For "dir/clip.tar.gz" the result is ".gz", including the dot. For "v.2/clip" it is "".
		if(onlyFileName.contains("."))
		  return onlyFileName.substring(onlyFileName.lastIndexOf("."));
		return "";
	}
	
	/**
	 * Adds each <entry> under the first <filesMap> element to the unit's file map as key to text
	 * content, in document order. The first entry with a missing or empty key, or empty content,
	 * throws, leaving the earlier entries already added. The <filesMap> element must exist.
	 */
	private void getFileMaps(Element docElement) throws BooktabException {
		
		Element fileMapListXml = (Element) docElement.getElementsByTagName("filesMap").item(0);
		NodeList actPagesList = fileMapListXml.getElementsByTagName("entry");
		for (int i = 0; i < actPagesList.getLength(); i++) {
			Node entry = actPagesList.item(i);

			NamedNodeMap entryAttrs = entry.getAttributes();
			Node defaultedKey = entryAttrs.getNamedItem("key"); 

			if(defaultedKey == null){
				throw new BooktabException(0, "L'attributo key per l'entry \u00e8 nullo");
			}
			
			String keyValue = defaultedKey.getNodeValue();
			if(keyValue.equals("")){
				throw new BooktabException(0, "L'attributo key per l'entry \u00e8 vuoto");
			}

			// getTextContent joins all descendant text untrimmed, so whitespace around the value
			// is kept in the stored entry.
			String content = entry.getTextContent();
			if(content == null)
				throw new BooktabException(0, "Il content dell'item entry \u00e8 nullo");

			if(content.equals("") )
				throw new BooktabException(0, "Il content dell'item entry \u00e8 vuoto");
			
			Log.d("BOOKTAB", "[OFFUSCAMENTO] Sto aggiungendo una entry key: " + keyValue + " value: " + content);
			
			
			unit.addEntryFileMap(keyValue, content);

		}
	}
		
}
