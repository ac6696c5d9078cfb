/*
 * Parses an inputable exercise. It reads btbid and a caseSensitive flag, then turns every input
 * descendant into an Input through Input.fromXML, passing the same flag to each.
 */
package it.dordalix.booktab.exercise;

import it.dordalix.booktab.element.Input;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InputableExercise {
	private String btbid;
	private ArrayList<Input> inputs;
	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}
	public String getBtbid() {
		return btbid;
	}
	public ArrayList<Input> getInputs() {
		return inputs;
	}
	/**
	 * Replaces the list with the given one rather than appending to it.
	 */
	public void addInputs(ArrayList<Input> inputs) {
		this.inputs = inputs;
	}
	public void addInput(Input input) {
		// The list is created on the first addInput, so getInputs returns null when there are no
		// inputs.
		if(this.inputs == null)
			inputs = new ArrayList<Input>();
		inputs.add(input);
	}
	public static InputableExercise fromXML(Node xmlExercise){
		InputableExercise inputableExercise = new InputableExercise();
		NamedNodeMap nnm = xmlExercise.getAttributes();
		Node qibtbid = nnm.getNamedItem("btbid");
		if (qibtbid != null)
			inputableExercise.setBtbid(qibtbid.getNodeValue());
		Node caseSensitiveNode = nnm.getNamedItem("caseSensitive");
		// Defaults to false, and only "true" in any letter case turns it on. The flag is read once
		// and shared by all inputs.
		boolean caseSensitive = false;
		if(caseSensitiveNode != null)
			caseSensitive = caseSensitiveNode.getNodeValue().equalsIgnoreCase("true");
		
		Element element = (Element)xmlExercise;
		// getElementsByTagName includes inputs nested at any depth, in document order.
		NodeList inputs = element.getElementsByTagName("input");
		for(int i=0;i<inputs.getLength();i++){
			inputableExercise.addInput(Input.fromXML(caseSensitive, inputs.item(i)));
		}
		return inputableExercise;
	}
}
