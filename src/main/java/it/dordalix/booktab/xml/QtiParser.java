/*
 * Fills a QtiExercise from a node of the book description and, unless told to skip it, from the
 * separate QTI XML file that the node references. parse first reads the attributes: btbid and href
 * are required, and noSolution, noCorrection or noReset set to true turn off the matching feature.
 * It then loads the referenced file with DOM and builds a Sheet for each bottom, top, left or
 * right child element. Last, it hands the QTI root to qtiExercisefromXML, which assembles an
 * AssessmentItem from the known child elements and stores it on the exercise.
 */
package it.dordalix.booktab.xml;

import android.content.Context;

import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.qti.AssessmentItem;
import it.dordalix.booktab.element.qti.ItemBody;
import it.dordalix.booktab.element.qti.ModalFeedback;
import it.dordalix.booktab.element.qti.OutcomeDeclaration;
import it.dordalix.booktab.element.qti.QtiExercise;
import it.dordalix.booktab.element.qti.ResponseDeclaration;
import it.dordalix.booktab.element.qti.ResponseProcessing;
import it.dordalix.booktab.exception.QtiException;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QtiParser {

	/**
	 * Overload that always loads the QTI file.
	 */
	public static void parse(Unit unit,String path, Context context, Node qtiNode,QtiExercise qtiex) throws FileNotFoundException, QtiException {
		parse(unit,path, context, qtiNode,qtiex,false);
	}
	/**
	 * noqti true skips only the file load: href must still be present and the side sheets are
	 * still parsed, but no AssessmentItem is set.
	 */
	public static void parse(Unit unit,String path, Context context, Node qtiNode,QtiExercise qtiex, boolean noqti) throws FileNotFoundException, QtiException {
		NamedNodeMap map = qtiNode.getAttributes();
		Node btbid=map.getNamedItem("btbid");
		if (btbid==null) {
			throw new QtiException("Btbid non presente");
		} else qtiex.setBtbid(btbid.getNodeValue());
		Node sol=map.getNamedItem("noSolution");
		// If the attribute is absent or has any value other than true (case ignored), the
		// exercise's current flag is left untouched.
		if (sol!=null && sol.getNodeValue().equalsIgnoreCase("true")) {
			qtiex.setHasSolution(false);
		}
		Node cor=map.getNamedItem("noCorrection");
		if (cor!=null && cor.getNodeValue().equalsIgnoreCase("true")) {
			qtiex.setHasVerify(false);
		}
		Node rst=map.getNamedItem("noReset");
		if (rst!=null && rst.getNodeValue().equalsIgnoreCase("true")) {
			qtiex.setHasReset(false);
		}
		Node v=map.getNamedItem("href");
		Element qtiRoot = null;
		String href= v!=null ? v.getNodeValue() : null;
		if (href==null) {
			throw new QtiException("QTI non ha href");
		} else if (!noqti) {
			// When the unit reports mapped file names, href is translated through the unit's file
			// map before being resolved under path.
			String mhref=unit.isObfuscated() ? unit.getEntryFileMap(href) : href;
			String fpath = path + File.separator + mhref; 
			File qti = new File(fpath);
			// A missing file throws before any sheet is parsed, so the exercise keeps only the
			// flags set from the attributes.
			if (!qti.exists()) {
				Log.e("BOOKTAB", "File " + fpath + " NON found");
				throw new FileNotFoundException();
			} else {
				Log.e("BOOKTAB", "File " + fpath + " found");
				
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder;
					builder = factory.newDocumentBuilder();
					Document doc = builder.parse(qti);
					doc.getDocumentElement().normalize();
					qtiRoot=doc.getDocumentElement();
				} catch (Exception e) {
					throw new QtiException(e.getMessage());
				}
			}
		}
		
        NodeList qtics= qtiNode.getChildNodes();
        for (int q2=0;q2<qtics.getLength();q2++) {
        	Node qtic2 = qtics.item(q2);
        	if (qtic2.getNodeType()==Node.ELEMENT_NODE) {
        		String name = qtic2.getNodeName();
				// Only element children are checked here; any other name is ignored, and each
				// sheet receives the unit's file map to resolve its own paths.
				if (name.equals("bottom") || name.equals("top") || name.equals("left") || name.equals("right")) {
					Sheet s = new Sheet(context,unit);
					s.fromXML(qtic2, path, unit.getFilesMap());
					if (name.equals("bottom")) qtiex.setBottom(s);
					else if (name.equals("top")) qtiex.setTop(s);
					else if (name.equals("left")) qtiex.setLeft(s);
					else if (name.equals("right")) qtiex.setRight(s);
				}
			}
        }
        
        if (qtiRoot!=null)
        	qtiExercisefromXML(qtiRoot, qtiex);
        
    }
	
	
	private static void qtiExercisefromXML(Node qtiNode,QtiExercise qtiex) {
		AssessmentItem ai = new AssessmentItem();
		NamedNodeMap map = qtiNode.getAttributes();
		Node t = map.getNamedItem("title");
		if (t!=null) ai.setTitle(t.getNodeValue());
		Node id = map.getNamedItem("identifier");
		if (id!=null) ai.setIdentifier(id.getNodeValue());
		
		NodeList nodes = qtiNode.getChildNodes();
        for (int q1=0;q1<nodes.getLength();q1++) {
        	Node qtic = nodes.item(q1);
			// Node types are not filtered in this loop, but text and comment nodes have names such
			// as #text, which match none of the cases.
			String name = qtic.getNodeName();
			if (name.equals("responseDeclaration")) {
				ResponseDeclaration r = new ResponseDeclaration();
				r.parseResponseDeclaration(qtic);
				ai.addResponseDeclaration(r);
			}
			else if (name.equals("responseProcessing")) {
				ResponseProcessing rp = new ResponseProcessing();
				rp.parse(qtic);
				ai.addResponseProcessing(rp);
			}
			else if (name.equals("outcomeDeclaration")) {
				// Its content is not read: each such element adds a fresh, unparsed
				// OutcomeDeclaration.
				ai.addOutcomeDeclaration(new OutcomeDeclaration());
			}
			else if (name.equals("itemBody")) {
				ItemBody ib = new ItemBody();
				// The item body keeps the DOM node itself rather than parsing it here.
				ib.setContent(qtic);
				ai.setItemBody(ib);
			}
			else if (name.equals("modalFeedback")) {
				ModalFeedback mf = new ModalFeedback();
				mf.parseModalFeedback(qtic);
				ai.addmodalFeedback(mf);
			}
		}
		// The exercise gets a new AssessmentItem on every call, even when the file has no
		// recognized children.
		qtiex.setAssessmentItem(ai);
	}

}
