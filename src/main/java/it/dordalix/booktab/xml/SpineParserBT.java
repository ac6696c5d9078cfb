/*
 * Builds a table-of-contents spine from an already parsed DOM: getSpine reads the root's version
 * and walks its children, sending each unit element to parseUnit and each sections element to
 * parseSections. parseUnit drops units that lack required attributes or that the volume does not
 * know, then descends into nested h1, h2 and h3 headings and resource indexes. Each resource index
 * builds its audio, video, pdf, map, link or browser entries through near-identical per-type
 * parsers. A shared device filter removes resource indexes and resources declared for a device
 * other than tablet or android, and all results are stored in the inherited mSpine.
 */
package it.dordalix.booktab.xml;

import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.toc.audio;
import it.dordalix.booktab.toc.browser;
import it.dordalix.booktab.toc.h1;
import it.dordalix.booktab.toc.h2;
import it.dordalix.booktab.toc.h3;
import it.dordalix.booktab.toc.link;
import it.dordalix.booktab.toc.map;
import it.dordalix.booktab.toc.pdf;
import it.dordalix.booktab.toc.resourceBase;
import it.dordalix.booktab.toc.resourceIndex;
import it.dordalix.booktab.toc.section;
import it.dordalix.booktab.toc.spine;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.toc.video;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Questa è la classe che effettivamente fa il parsing del toc.
 */
public class SpineParserBT extends SpineParser {
	
	/**
	 * Passes the file and volume to the superclass unchanged; the inherited mDocument, mSpine and
	 * mVolume fields used below are not set here.
	 */
	public SpineParserBT(File xmlFile, Volume volume) {
		super(xmlFile, volume);
	}
	
	/**
	 * Exposes the root element of the inherited DOM, the same element getSpine starts from.
	 */
	public Element getDocument() {
		return this.mDocument.getDocumentElement();
	}
	
	/**
	 * Sets the version, then adds every accepted unit and the parsed section list to mSpine in
	 * document order, and returns mSpine itself rather than a new object.
	 */
	@Override
	public spine getSpine() {
		Element docTOC = mDocument.getDocumentElement();
		
		Node ver = docTOC.getAttributes().getNamedItem("version");
		// Defaults to 1 so that a missing or unparseable version attribute still leaves a value:
		// version="2.5" gives 2.5, while version="abc" is logged and stays 1.0.
		mSpine.setVersion(1f);
		
		if (ver != null) {
			try {
				float v = Float.parseFloat(ver.getTextContent());
				mSpine.setVersion(v);
			} catch (NumberFormatException e) {
				Log.e("Impossibile parsare version: " + ver.getTextContent());
			}
		}
		
		NodeList unitNodes = docTOC.getChildNodes();
		
		// Only direct children of the root are inspected; text, whitespace and comment nodes fail
		// the ELEMENT_NODE test, and element names other than unit and sections are ignored.
		for(int i=0; i<unitNodes.getLength(); i++) {
			Node nCurr = unitNodes.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				if (nCurr.getNodeName().equals("unit")) {
					unit oInner = parseUnit(nCurr);
					
					if (oInner != null) {
						mSpine.addUnit(oInner);
					}
				} else if (nCurr.getNodeName().equals("sections")) {
					// parseSections returns null when no section carries an id, and in that case
					// setSections is not called at all.
					ArrayList<section> getSectionResult = parseSections(nCurr);
					
					if (getSectionResult != null) {
						mSpine.setSections(getSectionResult);
					}
				}
			}
		}
		
		return mSpine;
	}
	
	/**
	 * Returns null, so getSpine skips the unit, when btbid, id or page is missing or when the
	 * volume has no unit with this id. The id check runs before page is read, so a unit unknown to
	 * the volume is rejected whatever its other attributes. listIndex, plusbook and section are
	 * optional.
	 */
	private unit parseUnit(Node nUnit) {
		NamedNodeMap mapAttributes = nUnit.getAttributes();
		unit oOut = new unit();
		
		Node oCurrIn = mapAttributes.getNamedItem("btbid");
		
		if (oCurrIn != null) {
			oOut.setBtbid(oCurrIn.getTextContent());
		} else {
			return null;
		}
		
		oCurrIn = mapAttributes.getNamedItem("id");
		
		if (oCurrIn != null) {
			oOut.setId(oCurrIn.getTextContent());
		} else {
			return null;
		}
		
		// scarta le unit non presenti nel volume
		if (((Volume) mVolume).getUnit(oOut.getId()) == null) {
			return null;
		}
		
		oCurrIn = mapAttributes.getNamedItem("page");
		
		if (oCurrIn != null) {
			oOut.setPage(oCurrIn.getTextContent());
		} else {
			return null;
		}
		
		oCurrIn = mapAttributes.getNamedItem("listIndex");
		
		if (oCurrIn != null) {
			oOut.setListIndex(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("plusbook");
		
		if (oCurrIn != null) {
			oOut.setPlusbook(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("section");
		
		if (oCurrIn != null) {
			oOut.setSection(oCurrIn.getTextContent());
		}
		
		NodeList listUnit = nUnit.getChildNodes();
		
		// Walks the unit's direct children: each title element calls setTitle, each h1 is always
		// added because parseH1 never returns null, and each resource index is added only when
		// parseResourceIndex accepts it.
		for(int i=0; i<listUnit.getLength(); i++) {
			Node nCurr = listUnit.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				String nName = nCurr.getNodeName();
				
				if (nName.equals("title")) {
					oOut.setTitle(nCurr.getTextContent());
				} else if (nName.equals("h1")) {
					oOut.addH1(parseH1(nCurr));
				} else if (nName.equals("resourceIndex")) {
					resourceIndex getIndexResult = parseResourceIndex(nCurr);
					
					if (getIndexResult != null) {
						oOut.addResourceIndex(getIndexResult);
					}
				}
			}
		}
		
		return oOut;
	}
	
	/**
	 * Returns null when type is missing, when the device attribute names anything other than
	 * tablet or android, or when no child resource was accepted. The resource type is taken from
	 * the first accepted child only. For example, children pdf device="ios" followed by audio give
	 * resourceType "audio", because the pdf parser returns null and is skipped.
	 */
	private resourceIndex parseResourceIndex(Node nResourceIndex) {
		NamedNodeMap mapAttributes = nResourceIndex.getAttributes();
		Node oCurrIn = null;
		String oCurrInType = null;
		
		oCurrIn = mapAttributes.getNamedItem("type");
		
		if (oCurrIn != null) {
			oCurrInType = oCurrIn.getTextContent();
		} else {
			return null;
		}
		
		resourceIndex oOut = new resourceIndex();
		oOut.setType(oCurrInType);
		
		oCurrIn = mapAttributes.getNamedItem("label");
		
		if (oCurrIn != null) {
			oOut.setLabel(oCurrIn.getTextContent());
		} else {
			// A missing label does not reject the index; the fixed placeholder text is stored
			// instead.
			oOut.setLabel("MANCA LABEL");
		}
		
		oCurrIn = mapAttributes.getNamedItem("device");
		
		if (oCurrIn != null) {
			boolean checkDv = checkDevice(oCurrIn.getTextContent());
			
			if (!checkDv) {
				return null;
			}
			
			oOut.setDevice(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("unitname");
		
		if (oCurrIn != null) {
			oOut.setUnitname(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("plusbook");
		
		if (oCurrIn != null) {
			oOut.setPlusbook(oCurrIn.getTextContent());
		}
		
		NodeList listValues = nResourceIndex.getChildNodes();
		// Becomes true at the first accepted resource, so later children of a different kind are
		// still added but do not change resourceType.
		boolean isTypeSet = false;
		
		for(int i=0; i<listValues.getLength(); i++) {
			Node nCurr = listValues.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				String nName = nCurr.getNodeName();
				
				if (nName.equals("audio")) { // audio
					audio getAudioResult = parseAudio(nCurr);
					
					if (getAudioResult != null) {
						if (!isTypeSet) {
							isTypeSet = true;
							oOut.setResourceType(nName);
						}
						
						oOut.addResource(getAudioResult);
					}
				} else if (nName.equals("video")) { // video
					video getVideoResult = parseVideo(nCurr);
					
					if (getVideoResult != null) {
						if (!isTypeSet) {
							isTypeSet = true;
							oOut.setResourceType(nName);
						}
						
						oOut.addResource(getVideoResult);
					}
				} else if (nName.equals("pdf")) { // pdf
					pdf getPdfResult = parsePdf(nCurr);
					
					if (getPdfResult != null) {
						if (!isTypeSet) {
							isTypeSet = true;
							oOut.setResourceType(nName);
						}
						
						oOut.addResource(getPdfResult);
					}
				} else if (nName.equals("map")) { // map
					map getMapResult = parseMap(nCurr);
					
					if (getMapResult != null) {
						if (!isTypeSet) {
							isTypeSet = true;
							oOut.setResourceType(nName);
						}
						
						oOut.addResource(getMapResult);
					}
				} else if (nName.equals("link")) { // link
					link getLinkResult = parseLink(nCurr);
					
					if (getLinkResult != null) {
						if (!isTypeSet) {
							isTypeSet = true;
							oOut.setResourceType(nName);
						}
						
						oOut.addResource(getLinkResult);
					}
				} else if (nName.equals("browser")) { // browser
					browser getBrowserResult = parseBrowser(nCurr);
					
					if (getBrowserResult != null) {
						// A browser resource is recorded as type "karaoke" when its webapp
						// attribute equals "karaoke"; any other webapp value, or none, gives
						// "browser".
						if (!isTypeSet) {
							isTypeSet = true;
							String werbapp = getBrowserResult.getWebapp();
							
							if (werbapp != null) {
								if (werbapp.equals("karaoke")) {
									oOut.setResourceType("karaoke");
								} else {
									oOut.setResourceType(nName);
								}
							} else {
								oOut.setResourceType(nName);
							}
						}
						
						oOut.addResource(getBrowserResult);
					}
				}
			}
		}
		
		// An index whose getResources() reports null after the loop is dropped.
		if (oOut.getResources() == null) {
			return null;
		}
		
		return oOut;
	}
	
	/**
	 * Accepts only the exact, case-sensitive values "tablet" and "android", or null. Callers pass
	 * an attribute's text, so in practice an attribute that is present must match one of the two
	 * strings.
	 */
	private boolean checkDevice(String device) {
		return device == null || device.equals("tablet") || device.equals("android");
	}
	
	/**
	 * Splits on commas and skips entries that are blank after trimming. Kept entries are added
	 * untrimmed: "a.zip, ,b.zip" adds "a.zip" and "b.zip", while "a.zip, b.zip" adds "a.zip" and "
	 * b.zip". An empty value adds nothing.
	 */
	private void parseZipResources(resourceBase mBase, String value) {
		String[] vs = value.split(",");
		
		for (int i = 0; i < vs.length; i++) {
			if (!vs[i].trim().equals("")) {
				mBase.addZipResources(vs[i]);
			}
		}
	}
	
	/**
	 * Every attribute is optional; the only rejection is a device value that checkDevice refuses.
	 * The webapp attribute, unique to this parser, is what parseResourceIndex uses to tell karaoke
	 * apart from a plain browser resource.
	 */
	private browser parseBrowser(Node nResource) {
		browser oOut = new browser();
		NamedNodeMap mapAttributes = nResource.getAttributes();
		Node oCurrIn = null;
		
		oCurrIn = mapAttributes.getNamedItem("btbid");
		
		if (oCurrIn != null) {
			oOut.setBtbid(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("device");
		
		if (oCurrIn != null) {
			boolean checkDv = checkDevice(oCurrIn.getTextContent());
			
			if (!checkDv) {
				return null;
			}
			
			oOut.setDevice(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("unitname");
		
		if (oCurrIn != null) {
			oOut.setUnitname(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("plusbook");
		
		if (oCurrIn != null) {
			oOut.setPlusbook(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("poster");
		
		if (oCurrIn != null) {
			oOut.setPoster(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("href");
		
		if (oCurrIn != null) {
			oOut.setHref(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageLabel");
		
		if (oCurrIn != null) {
			// For attribute nodes getNodeValue and getTextContent both return the attribute value,
			// so mixing the two calls makes no difference here.
			oOut.setPageLabel(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageBtbid");
		
		if (oCurrIn != null) {
			oOut.setPageBtbid(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("zipResources");
		
		if (oCurrIn != null) {
			parseZipResources(oOut, oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("webapp");
		
		if (oCurrIn != null) {
			oOut.setWebapp(oCurrIn.getNodeValue());
		}
		
		NodeList listValues = nResource.getChildNodes();
		
		// Only the first title child is used; the break stops the scan, so later title elements
		// are ignored.
		for(int i=0; i<listValues.getLength(); i++) {
			Node nCurr = listValues.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				if (nCurr.getNodeName().equals("title")) {
					oOut.setTitle(nCurr.getTextContent());
					break;
				}
			}
		}
		
		return oOut;
	}
	
	/**
	 * Reads the same attribute set as the browser parser except webapp. Only a refused device
	 * value returns null; every other attribute may be absent.
	 */
	private link parseLink(Node nResource) {
		link oOut = new link();
		NamedNodeMap mapAttributes = nResource.getAttributes();
		Node oCurrIn = null;
		
		oCurrIn = mapAttributes.getNamedItem("btbid");
		
		if (oCurrIn != null) {
			oOut.setBtbid(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("device");
		
		if (oCurrIn != null) {
			boolean checkDv = checkDevice(oCurrIn.getTextContent());
			
			if (!checkDv) {
				return null;
			}
			
			oOut.setDevice(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("unitname");
		
		if (oCurrIn != null) {
			oOut.setUnitname(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("plusbook");
		
		if (oCurrIn != null) {
			oOut.setPlusbook(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("poster");
		
		if (oCurrIn != null) {
			oOut.setPoster(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("href");
		
		if (oCurrIn != null) {
			oOut.setHref(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageLabel");
		
		if (oCurrIn != null) {
			oOut.setPageLabel(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageBtbid");
		
		if (oCurrIn != null) {
			oOut.setPageBtbid(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("zipResources");
		
		if (oCurrIn != null) {
			parseZipResources(oOut, oCurrIn.getNodeValue());
		}
		
		NodeList listValues = nResource.getChildNodes();
		
		for(int i=0; i<listValues.getLength(); i++) {
			Node nCurr = listValues.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				if (nCurr.getNodeName().equals("title")) {
					oOut.setTitle(nCurr.getTextContent());
					break;
				}
			}
		}
		
		return oOut;
	}
	
	/**
	 * Same attribute handling as parseLink. A refused device returns null, which
	 * parseResourceIndex treats as a skipped child rather than an error.
	 */
	private map parseMap(Node nResource) {
		map oOut = new map();
		NamedNodeMap mapAttributes = nResource.getAttributes();
		Node oCurrIn = null;
		
		oCurrIn = mapAttributes.getNamedItem("btbid");
		
		if (oCurrIn != null) {
			oOut.setBtbid(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("device");
		
		if (oCurrIn != null) {
			boolean checkDv = checkDevice(oCurrIn.getTextContent());
			
			if (!checkDv) {
				return null;
			}
			
			oOut.setDevice(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("unitname");
		
		if (oCurrIn != null) {
			oOut.setUnitname(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("plusbook");
		
		if (oCurrIn != null) {
			oOut.setPlusbook(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("poster");
		
		if (oCurrIn != null) {
			oOut.setPoster(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("href");
		
		if (oCurrIn != null) {
			oOut.setHref(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageLabel");
		
		if (oCurrIn != null) {
			oOut.setPageLabel(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageBtbid");
		
		if (oCurrIn != null) {
			oOut.setPageBtbid(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("zipResources");
		
		if (oCurrIn != null) {
			parseZipResources(oOut, oCurrIn.getNodeValue());
		}
		
		NodeList listValues = nResource.getChildNodes();
		
		for(int i=0; i<listValues.getLength(); i++) {
			Node nCurr = listValues.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				if (nCurr.getNodeName().equals("title")) {
					oOut.setTitle(nCurr.getTextContent());
					break;
				}
			}
		}
		
		return oOut;
	}
	
	/**
	 * Same attribute handling as parseLink; the pdf object receives btbid, device, unitname,
	 * plusbook, poster, href, page fields, zip resources and the first title.
	 */
	private pdf parsePdf(Node nResource) {
		pdf oOut = new pdf();
		NamedNodeMap mapAttributes = nResource.getAttributes();
		Node oCurrIn = null;
		
		oCurrIn = mapAttributes.getNamedItem("btbid");
		
		if (oCurrIn != null) {
			oOut.setBtbid(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("device");
		
		if (oCurrIn != null) {
			boolean checkDv = checkDevice(oCurrIn.getTextContent());
			
			if (!checkDv) {
				return null;
			}
			
			oOut.setDevice(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("unitname");
		
		if (oCurrIn != null) {
			oOut.setUnitname(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("plusbook");
		
		if (oCurrIn != null) {
			oOut.setPlusbook(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("poster");
		
		if (oCurrIn != null) {
			oOut.setPoster(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("href");
		
		if (oCurrIn != null) {
			oOut.setHref(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageLabel");
		
		if (oCurrIn != null) {
			oOut.setPageLabel(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageBtbid");
		
		if (oCurrIn != null) {
			oOut.setPageBtbid(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("zipResources");
		
		if (oCurrIn != null) {
			parseZipResources(oOut, oCurrIn.getNodeValue());
		}
		
		NodeList listValues = nResource.getChildNodes();
		
		for(int i=0; i<listValues.getLength(); i++) {
			Node nCurr = listValues.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				if (nCurr.getNodeName().equals("title")) {
					oOut.setTitle(nCurr.getTextContent());
					break;
				}
			}
		}
		
		return oOut;
	}
	
	/**
	 * Like parseLink but also reads subtitles; the zip resource list is filled after subtitles,
	 * and only the first title child is kept.
	 */
	private video parseVideo(Node nResource) {
		video oOut = new video();
		NamedNodeMap mapAttributes = nResource.getAttributes();
		Node oCurrIn = null;
		
		oCurrIn = mapAttributes.getNamedItem("btbid");
		
		if (oCurrIn != null) {
			oOut.setBtbid(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("device");
		
		if (oCurrIn != null) {
			boolean checkDv = checkDevice(oCurrIn.getTextContent());
			
			if (!checkDv) {
				return null;
			}
			
			oOut.setDevice(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("unitname");
		
		if (oCurrIn != null) {
			oOut.setUnitname(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("plusbook");
		
		if (oCurrIn != null) {
			oOut.setPlusbook(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("poster");
		
		if (oCurrIn != null) {
			oOut.setPoster(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("href");
		
		if (oCurrIn != null) {
			oOut.setHref(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageLabel");
		
		if (oCurrIn != null) {
			oOut.setPageLabel(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageBtbid");
		
		if (oCurrIn != null) {
			oOut.setPageBtbid(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("subtitles");
		
		if (oCurrIn != null) {
			oOut.setSubtitles(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("zipResources");
		
		if (oCurrIn != null) {
			parseZipResources(oOut, oCurrIn.getNodeValue());
		}
		
		NodeList listValues = nResource.getChildNodes();
		
		for(int i=0; i<listValues.getLength(); i++) {
			Node nCurr = listValues.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				if (nCurr.getNodeName().equals("title")) {
					oOut.setTitle(nCurr.getTextContent());
					break;
				}
			}
		}
		
		return oOut;
	}
	
	/**
	 * Same attribute handling as parseLink. An audio resource that passes the device check is
	 * always returned, even with no attributes or title at all.
	 */
	private audio parseAudio(Node nResource) {
		audio oOut = new audio();
		NamedNodeMap mapAttributes = nResource.getAttributes();
		Node oCurrIn = null;
		
		oCurrIn = mapAttributes.getNamedItem("btbid");
		
		if (oCurrIn != null) {
			oOut.setBtbid(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("device");
		
		if (oCurrIn != null) {
			boolean checkDv = checkDevice(oCurrIn.getTextContent());
			
			if (!checkDv) {
				return null;
			}
			
			oOut.setDevice(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("unitname");
		
		if (oCurrIn != null) {
			oOut.setUnitname(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("plusbook");
		
		if (oCurrIn != null) {
			oOut.setPlusbook(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("poster");
		
		if (oCurrIn != null) {
			oOut.setPoster(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("href");
		
		if (oCurrIn != null) {
			oOut.setHref(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageLabel");
		
		if (oCurrIn != null) {
			oOut.setPageLabel(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageBtbid");
		
		if (oCurrIn != null) {
			oOut.setPageBtbid(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("zipResources");
		
		if (oCurrIn != null) {
			parseZipResources(oOut, oCurrIn.getNodeValue());
		}
		
		NodeList listValues = nResource.getChildNodes();
		
		for(int i=0; i<listValues.getLength(); i++) {
			Node nCurr = listValues.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				if (nCurr.getNodeName().equals("title")) {
					oOut.setTitle(nCurr.getTextContent());
					break;
				}
			}
		}
		
		return oOut;
	}
	
	/**
	 * Never returns null. A missing page becomes the string "0", and the other attributes stay
	 * unset when absent. Nested h2 children are parsed recursively and added in document order.
	 */
	private h1 parseH1(Node nH1) {
		h1 oOut = new h1();
		NamedNodeMap mapAttributes = nH1.getAttributes();
		Node oCurrIn = null;
		
		oCurrIn = mapAttributes.getNamedItem("page");
		oOut.setPage(oCurrIn == null ? "0" : oCurrIn.getNodeValue());
		
		oCurrIn = mapAttributes.getNamedItem("listIndex");
		
		if (oCurrIn != null ) {
			oOut.setListIndex(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageLabel");
		
		if (oCurrIn != null) {
			oOut.setPageLabel(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("plusbook");
		
		if (oCurrIn != null) {
			oOut.setPlusbook(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("unitname");
		
		if (oCurrIn != null) {
			oOut.setUnitname(oCurrIn.getTextContent());
		}
		
		NodeList listValues = nH1.getChildNodes();
		
		// Unlike the resource parsers this loop does not stop at the first title, so each title
		// child calls setTitle, and h2 elements after a title are still collected.
		for(int i=0; i<listValues.getLength(); i++) {
			Node nCurr = listValues.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				String nName = nCurr.getNodeName();
				
				if (nName.equals("title")) {
					oOut.setTitle(nCurr.getTextContent());
				} else if (nName.equals("h2")) {
					oOut.addH2(parseH2(nCurr));
				}
			}
		}
		
		return oOut;
	}
	
	/**
	 * Mirrors parseH1 one level down: page defaults to "0", each h2 is always returned, and each
	 * nested h3 is added in document order.
	 */
	private h2 parseH2(Node nH2) {
		h2 oOut = new h2();
		NamedNodeMap mapAttributes = nH2.getAttributes();
		Node oCurrIn = null;
		
		oCurrIn = mapAttributes.getNamedItem("page");
		oOut.setPage(oCurrIn == null ? "0" : oCurrIn.getNodeValue());
		
		oCurrIn = mapAttributes.getNamedItem("listIndex");
		
		if (oCurrIn != null) {
			oOut.setListIndex(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageLabel");
		
		if (oCurrIn != null) {
			oOut.setPageLabel(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("plusbook");
		
		if (oCurrIn != null) {
			oOut.setPlusbook(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("unitname");
		
		if (oCurrIn != null) {
			oOut.setUnitname(oCurrIn.getTextContent());
		}
		
		NodeList listValues = nH2.getChildNodes();
		
		for(int i=0; i<listValues.getLength(); i++) {
			Node nCurr = listValues.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				String nName = nCurr.getNodeName();
				
				if (nName.equals("title")) {
					oOut.setTitle(nCurr.getTextContent());
				} else if (nName.equals("h3")) {
					oOut.addH3(parseH3(nCurr));
				}
			}
		}
		
		return oOut;
	}
	
	/**
	 * Unlike h1 and h2, a missing page is not replaced with "0"; setPage is simply not called.
	 * There is no deeper level, so only title children are read.
	 */
	private h3 parseH3(Node nH3) {
		h3 oOut = new h3();
		NamedNodeMap mapAttributes = nH3.getAttributes();
		Node oCurrIn = null;
		
		oCurrIn = mapAttributes.getNamedItem("page");
		
		if (oCurrIn != null) {
			oOut.setPage(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("listIndex");
		
		if (oCurrIn != null) {
			oOut.setListIndex(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("pageLabel");
		
		if (oCurrIn != null) {
			oOut.setPageLabel(oCurrIn.getNodeValue());
		}
		
		oCurrIn = mapAttributes.getNamedItem("plusbook");
		
		if (oCurrIn != null) {
			oOut.setPlusbook(oCurrIn.getTextContent());
		}
		
		oCurrIn = mapAttributes.getNamedItem("unitname");
		
		if (oCurrIn != null) {
			oOut.setUnitname(oCurrIn.getTextContent());
		}
		
		NodeList listValues = nH3.getChildNodes();
		
		for(int i=0; i<listValues.getLength(); i++) {
			Node nCurr = listValues.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				if (nCurr.getNodeName().equals("title")) {
					oOut.setTitle(nCurr.getTextContent());
				}
			}
		}
		
		return oOut;
	}
	
	/**
	 * Returns null when no section has an id, otherwise a list of the sections that have both an
	 * id and a title child. The list is created as soon as one section has an id, so a sections
	 * element whose id-bearing sections all lack a title returns an empty list rather than null.
	 * Sections without an id are logged and skipped.
	 */
	private ArrayList<section> parseSections(Node nSections) {
		NodeList listSection = nSections.getChildNodes();
		ArrayList<section> mIndex = null;
		
		for(int i=0; i<listSection.getLength(); i++) {
			Node nCurr = listSection.item(i);
			
			if (nCurr.getNodeType() == Node.ELEMENT_NODE) {
				if (nCurr.getNodeName().equals("section")) {
					section oSection = new section();
					NamedNodeMap aMap = nCurr.getAttributes();
					Node oID = aMap.getNamedItem("id");
					
					if (oID != null) {
						if (mIndex == null) {
							mIndex = new ArrayList<section>();
						}
						
						oSection.setId(oID.getTextContent());
						
						NodeList listTitle = nCurr.getChildNodes();
						
						// A section is added to the list only when a title child is found, and
						// only once, because the break stops at the first title.
						for(int u=0; u<listTitle.getLength(); u++) {
							Node sCurr = listTitle.item(u);
							
							if (sCurr.getNodeType() == Node.ELEMENT_NODE) {
								if (sCurr.getNodeName().equals("title")) {
									oSection.setTitle(sCurr.getTextContent());
									mIndex.add(oSection);
									break;
								}
							}
						}
					} else {
						Log.e("Ho section senza id");
					}
				}
			}
		}
		
		return mIndex;
	}
	
	/**
	 * Returns a new empty list on each call; this parser provides no TOC resources through this
	 * method.
	 */
	@Override
	public ArrayList<Map<String, Object>> getTOCResources() {
		return new ArrayList<Map<String, Object>>();
	}
}
