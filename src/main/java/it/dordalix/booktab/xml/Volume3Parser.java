/*
 * Turns each "unit" element under a DOM "units" node into one or more Volume.UnitV entries placed
 * in the volume at computed positions. For each unit it reads attributes and the features list,
 * uses parsePlusbook to decide whether the unit belongs to the current plusbook, then picks a
 * title and thumbnail. It adds either one entry or, when a pagegroup feature and a pageGroups
 * element exist, one entry per group with its own thumbnail and only the downloads tagged for that
 * group. parseResources gathers tablet downloads into Resource objects. Positions of units to drop
 * are recorded during the loop and removed from the volume only after the loop ends.
 */
package it.dordalix.booktab.xml;

import android.content.Context;

import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PlusBookUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Volume3Parser {

	public static final String TAG = "BOOKTAB.VP3";
	
	/**
	 * Gates most diagnostic logging; error logs and the page group thumbnail log are written
	 * regardless.
	 */
	static boolean DEBUG = false;
	
	/**
	 * newcount counts the entries added so far and is the fallback position. orderGroup counts the
	 * extra positions taken by page groups beyond each unit's first, so later explicit orders
	 * shift. Example: unit A with order 3 and three groups lands at 3, 4 and 5, leaving orderGroup
	 * at 2, so a following unit with order 4 lands at 6.
	 */
	public static void parseUnits3( Context ctx, Volume volume, boolean isPlus, String plusbookISBN, String plusbookCode, Node units) {
		
		Element elUnits = (Element)units;
		NodeList listUnits = elUnits.getElementsByTagName("unit");

		int newcount = 0;
		int orderGroup = 0;
		
		ArrayList<Integer> todelete = new ArrayList<Integer>();
		
		// Used only by parsePlusbook, to look up a plusbook already recorded for a unit.
		UnitManager unitManager = new UnitManager(ctx);
				
		for (int i = 0; i < listUnits.getLength(); i++) {
			
			Node unitNode = listUnits.item(i);
			
			Volume.UnitV unit = volume.new UnitV();
			
			NamedNodeMap unitAttributes = unitNode.getAttributes();
			// btbid is read before the id check, but a unit without an id is skipped entirely and
			// takes no position, because newcount is not incremented.
			Node newNode = unitAttributes.getNamedItem("btbid");
			if (newNode!=null) {
				unit.setBtbid(newNode.getNodeValue());				
			}
			
			newNode = unitAttributes.getNamedItem("id");
			if (newNode == null) {
				Log.e(TAG, "nodo unit senza id, skippo");
				continue;
			}
						
			String unitID = newNode.getNodeValue();

			if (DEBUG)
				Log.d(TAG, "Unit: "+unitID);
			
			unit.setId(unitID);
			
			boolean ok = true;
			boolean unsupported = false;
			int pageGroup=0;
			
			// Features are comma-separated name:value pairs. For example,
			// "pagegroup:2,fallback_flash" sets pageGroup to 2 and ignores fallback_flash. Any
			// other name marks the unit unsupported and stops the scan. A pagegroup value must be
			// an integer, otherwise parseInt throws.
			newNode = unitAttributes.getNamedItem("features");
			if (newNode!=null) {
				
				String features = newNode.getNodeValue();
				if (!features.trim().equals("")) {
					String[] feat = features.split(",");
					for (int k = 0; k < feat.length; k++) {
						String[] s = feat[k].split(":");
						if (s[0].equals("pagegroup")) {
							pageGroup = Integer.parseInt(s[1]);
							unit.setPageGroup(pageGroup);
						} else if (!s[0].equals("fallback_flash")) {
							//feature non gestita: unit da scartare
							ok = false;
							unsupported = true;
							break;
						}
					}
				}
			}
						
			if (ok) {
				// pageGroup has already been parsed, so a page-grouped unit can come out not ok
				// without being unsupported.
				if (isPlus) {
					newNode = unitAttributes.getNamedItem("plusbook");
					
					ok = parsePlusbook(volume, unit,
							newNode!=null?newNode.getNodeValue():"", 
							plusbookISBN, 
							plusbookCode, 
							"", "", unitManager);
				}
				
				NodeList unittitle = ((Element)unitNode).getElementsByTagName("unittitle");
				if (unittitle.getLength()>0) {
					Node node = unittitle.item(0);
				
					unit.setTitle(node.getTextContent());
				}
				
				// Set after unittitle, so displaytitle wins when both are present.
				NodeList displaytitle = ((Element)unitNode).getElementsByTagName("displaytitle");
				if (displaytitle.getLength()>0) {
					Node node = displaytitle.item(0);
				
					unit.setTitle(node.getTextContent());
				}
				
			}

			// -1 means no unitorder element. Because of the order>0 checks, both -1 and 0 fall
			// back to newcount for the position.
			int order = -1;
			NodeList unitorder = ((Element)unitNode).getElementsByTagName("unitorder");
			if (unitorder.getLength()>0) {
				Node node = unitorder.item(0);
			
				order = Integer.parseInt(node.getFirstChild().getNodeValue().trim());
			}
			
			
			
			if (!ok) {
			
				// A unit that is valid but not active gets the default thumb of plusbook "" unless
				// plusUnit is "hidden". Unsupported units get no thumb here.
				if (!unsupported && !volume.getPlusUnit().equals("hidden")) {
					//è valida, ma non attiva
					
					unit.setThumb(volume.getPlusBook("").getDefaultThumb());
					
				}
				
				
				
			} else {
			
				NodeList nlthumb = ((Element)unitNode).getElementsByTagName("thumb");
				if (nlthumb.getLength()>0) {
					Node n = nlthumb.item(0);

					String thumb = n.getTextContent();
					int png = thumb.indexOf(".png");
					if (png >= 0)
						thumb = thumb.substring(0, png).concat("@2x.png");
					unit.setThumb(thumb);
				}
			}
			
			
			// A unit is expanded only when pageGroup > 0 and a pageGroups element exists. With a
			// positive pageGroup but no pageGroups element, the unit is not added at all and
			// newcount does not move.
			if (pageGroup > 0) {
				NodeList pagegroupnodes = ((Element)unitNode).getElementsByTagName("pageGroups");
				
				if (pagegroupnodes.getLength()>0) {
					
					String thumb = unit.getThumb();
					String thumbSuffix="";
					String thumbPrefix="";

										
					if (ok) {
						thumbSuffix = thumb.substring(thumb.lastIndexOf("."));						
						thumbPrefix = thumb.substring(0,thumb.lastIndexOf("."));
						
						if (thumbPrefix.lastIndexOf("@2x")>0)
							thumbPrefix = thumbPrefix.substring(0,thumbPrefix.lastIndexOf("@2x"));
						
					}
					
										
					Node pagegroup =  pagegroupnodes.item(0);
					NodeList groups = ((Element)pagegroup).getElementsByTagName("group");
					if (groups.getLength()>0) {
						
						for (int j = 0; j < groups.getLength(); j++) {
							
							Node group = groups.item(j);
							int numgroup=-1;						
							
							// Each group gets its own slot: the explicit order plus the groups
							// already consumed, or the running count when there is no order.
							int order2 = order>0?order+orderGroup:newcount;
							
							Volume.UnitV unit2 = volume.new UnitV();
							
							NamedNodeMap grpatttes = group.getAttributes();
							
							
							// Every group entry is still added at the addUnit call below.
							// Unsupported groups, and inactive ones when plusUnit is "hidden", are
							// only queued for removal after the loop.
							if (!ok) {
								
								if (unsupported) {
									todelete.add(order2);
								} else {
									if (DEBUG)
										Log.d(TAG, "Unit "+unitID+" non della mia plusbook ["+plusbookISBN+"]");
									
									if (!volume.getPlusUnit().equals("hidden")) {
										if (DEBUG)
											Log.d(TAG, "Aggiunta unit "+unitID+" ma non attiva per questo plusbook");
										unit2.setNeedAnotherPlus("");
									} else {
										if (DEBUG)
											Log.d(TAG, "Skippo unit "+unitID+" perchè non attiva in questo plusbook (order "+order2+")");
										todelete.add(order2);
										
									}
									
									newNode = grpatttes.getNamedItem("unitname");
									if (newNode!=null)
										unit2.setId(newNode.getNodeValue());
									
									// On an attribute node getTextContent returns its value, so
									// the title equals the id here.
									if (newNode!=null)
										unit2.setTitle(newNode.getTextContent());
									
									
								}
								
							} else {
							
							
								unit2.setBase(unit.isBase());
								
								String th = thumbPrefix+"_"+(j+1)+"@2x"+thumbSuffix;
								
								Log.d("XXX page group thumb:"+th);
								
								unit2.setThumb(th);
								
								Node unitName = grpatttes.getNamedItem("unitname");
								if (unitName!=null)
									unit2.setId(unitName.getNodeValue());
								
								// num selects which downloads belong to this group. If it is
								// missing, numgroup stays -1 and only downloads tagged
								// pagegroup_num -1 match.
								newNode = grpatttes.getNamedItem("num");
								if (newNode!=null) {
									numgroup = Integer.parseInt(newNode.getNodeValue());
								}
								
								if (unitName!=null)
									unit2.setTitle(unitName.getTextContent());
								
								unit2.setBtbid(unit.getBtbid());
								
								// Resources come from the parent unit element and are filtered per
								// group through checkFeatures and numgroup.
								NodeList unitResources = ((Element)unitNode).getElementsByTagName("resources");
								if (unitResources.getLength()>0) {
									parseResources(volume.getIsbn(), unitResources, unit2,  isPlus, plusbookCode, plusbookISBN, true, numgroup);
								}
							}		
							
							if (DEBUG)
								Log.d(TAG, "[DOPPIOLIVELLO] Aggiunta unit "+unit2.getId() + " "+unit2.getTitle() + " thumb " + unit2.getThumb() + " posizione "+order2);
							
							volume.addUnit(order2, unit2);
							
							
							
							newcount++;
							// orderGroup is skipped on the last group, so a unit with n groups
							// reserves exactly n consecutive positions starting at its order.
							if (j<groups.getLength()-1)
								orderGroup++;
							
						}
					}
				}
			} else {
				
			
				int order2 = order>0?order+orderGroup:newcount;
				
				if (!ok) {
	
					if (DEBUG)
						Log.d("BOOKTAB", "Unit "+unitID+" non della mia plusbook ["+plusbookISBN+"]");
					
					if (unsupported) {
						//skip
						todelete.add(order2);
					} else if (!volume.getPlusUnit().equals("hidden")) {
						if (DEBUG)
							Log.d(TAG, "Aggiunta unit "+unitID+" ma non attiva per questo plusbook");
						// The inactive unit is kept, flagged as needing another plusbook, and has
						// no resources parsed.
						unit.setNeedAnotherPlus("");
					} else {
						if (DEBUG)
							Log.d(TAG, "[DOPPIOLIVELLO] Skippo unit "+unitID+" perchè non attiva in questo plusbook (order "+order2+")");
						todelete.add(order2);
					} 
					
				} else {
				
					NodeList unitResources = ((Element)unitNode).getElementsByTagName("resources");
					if (unitResources.getLength()>0) {
						parseResources(volume.getIsbn(), unitResources, unit,  isPlus, plusbookCode, plusbookISBN, false, -1);
					}
				}
				
				volume.addUnit(order2, unit);
				
				if (DEBUG)					
					Log.d(TAG, " [DOPPIOLIVELLO] Aggiunta unit "+unit.getId()+" "+unit.getTitle() + " thumb " + unit.getThumb() +" posizione "+order2);
				newcount++;
				
			}
			
		}
		
		// Deletions run after every unit has been added, in the order they were recorded.
		if (todelete.size()>0) {
			Iterator<Integer> itcounter = todelete.iterator();
			while(itcounter.hasNext()) {
				Integer integer = itcounter.next();
				volume.removeUnit(integer);
			}
		}
	}
	
	
	/**
	 * Reads only the first resources element. A resource is dropped if its device is not "tablet"
	 * or, in plus mode, its plusbook attribute fails validation. It is kept only if at least one
	 * download survives. The unit's resources are set only when the list is non-empty.
	 */
	private static void parseResources(String isbn, NodeList unitResources, Volume.UnitV unit, boolean isPlus, 
			String plusbookCode, String plusbookISBN,
			boolean checkFeatures, int num) {
		
		ArrayList<Resource> resources = new ArrayList<Resource>();
		
		NodeList resourceNodes = ((Element)unitResources.item(0)).getElementsByTagName("resource");
		for (int j = 0; j < resourceNodes.getLength(); j++) {
			 
			Node rsrc_xml = resourceNodes.item(j);
			
			
			if (rsrc_xml.getNodeName().equals("resource")) {
				
				Resource resource = new Resource();
				
				NamedNodeMap resourceNodeAttributes = rsrc_xml.getAttributes();
				
				Node newNode = resourceNodeAttributes.getNamedItem("device");
				if (newNode!=null) {
					if (!newNode.getNodeValue().equals("tablet"))
						continue;
				}
				
				String _plusbook = null;
				if (isPlus) {
					newNode = resourceNodeAttributes.getNamedItem("plusbook");
					if (newNode!=null) {
						
						_plusbook = newNode.getNodeValue();
						if (!PlusBookUtil.isElementValid(_plusbook, plusbookCode))
							continue;
					}
				}
				
				newNode = resourceNodeAttributes.getNamedItem("type");
				if (newNode!=null) {
					resource.setType(newNode.getNodeValue());
				}
				
				newNode = resourceNodeAttributes.getNamedItem("dependencies");
				if (newNode!=null) {
					 
					String fileString = newNode.getNodeValue();
					
					String[] files = fileString.split(",");
					
					for (int k = 0;k  < files.length; k++) {
						resource.addDependence(files[k]);
					}
				}
				
				
				// Only direct children are examined, and text and whitespace nodes are skipped.
				NodeList fileNodes = rsrc_xml.getChildNodes();
				
				for (int h = 0 ; h< fileNodes.getLength(); h++) {
				
					Node file = fileNodes.item(h);
					
					if (file.getNodeType() != Node.ELEMENT_NODE) 
						continue;
					
					boolean valid = true;
					
					if (file.getNodeName().equals("label")) {
						resource.setLabel(file.getTextContent());
					}
					
					if (file.getNodeName().equals("download")) {
						
						String file_text = file.getTextContent();
						
						String base = null;
						
						// In page-group mode a download must carry pagegroup_num equal to num. A
						// missing attribute logs an error and makes the download invalid.
						if (checkFeatures) {
							//mi occupo solo dei dwl di questo gruppo di pagine
							NamedNodeMap att = file.getAttributes();
							
							newNode = att.getNamedItem("pagegroup_num");
							if (newNode!=null) {
								
								// The Integer is unboxed, so this is a numeric comparison with
								// num.
								if (Integer.valueOf(newNode.getNodeValue())!=num) {
									valid = false;
									if (DEBUG)
										Log.d(TAG, "Skippo download ["+file_text+"] perchè non mio");
									continue;
								}
								
								
							} else {
								Log.e(TAG, "download SENZA pagegroup_num");
								valid = false;
							}
						}
						
						// In plus mode the base is plusbookISBN. It falls back to the volume isbn
						// only when neither the resource nor the download carries a plusbook
						// attribute.
						if (valid) {
							if (isPlus) {
								base = plusbookISBN;
								
								newNode = file.getAttributes().getNamedItem("plusbook");
								
								if (newNode!=null) {
									valid = PlusBookUtil.isElementValid(newNode.getNodeValue(), plusbookCode);
								} else {
									if (_plusbook==null) {
										base = isbn;
									}
								}
							} else {
								base = isbn;
							}
						}
						
						// The device filter applies to downloads in every mode.
						newNode = file.getAttributes().getNamedItem("device");
						if (newNode!=null) {
							if (!newNode.getNodeValue().equals("tablet"))
								valid = false;
						}
						
						
						if (valid) {
							resource.addDownload(base, file_text);
						}
						
						
					}
				}
				
				if (resource.getDownloads().size()>0)
					resources.add(resource);
			}
			
			
		}
		if (resources.size()>0) {
			unit.setResources(resources);
		}
		
	}
		
		
	/**
	 * plusbooksID is a comma list of plusbook codes, and an empty list marks the unit as base and
	 * valid. Each code's plusbook ISBN is compared with plusbookISBN, and the first match returns
	 * true. A code equal to plusbookCode marks the unit as base, but only for codes checked up to
	 * that match. Example: with "A,B" and plusbookISBN equal to B's ISBN, A sets flag false, then
	 * B sets it true.
	 */
	private static boolean parsePlusbook(Volume b, Volume.UnitV unit, 
			String plusbooksID, String plusbookISBN, String plusbookCode, String appVersionTarget, String appOsTarget, UnitManager unitManager) {

		boolean flag = true;
		
		if (plusbooksID.equals("")) {
			unit.setBase(true);
		} else {
			String[] plusbooks = plusbooksID.split(","); 
			
			String base = "";
			for (int j = 0; j < plusbooks.length; j++) {

				String plusbook_check = b.getPlusBook(plusbooks[j]).getIsbn();

				if (j==0) {
					base = plusbooks[j];
				}
				
				if (plusbooks[j].equals(plusbookCode))
					unit.setBase(true);
				
				if (plusbook_check.equals(plusbookISBN)) {
					flag = true;
					break;
				}
				flag = false;
			}
			
			if (!flag) {
				//se per questa unit risulta gia' una plusbook attiva, la considero valida
				String pb = unitManager.getPlusbook(b.getIsbn(), unit.getId());
				if (pb!=null && !"".equals(pb))
					flag = true;
 				
				return flag;
			}
		}
		
		return flag;
	}
}
