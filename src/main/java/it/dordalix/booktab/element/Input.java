/*
 * A text input element: its box geometry, font size, background colour, border thickness and a
 * list of accepted answers. fromXML reads these from XML attributes, splitting the solutions
 * attribute on the bar character into separate answers. isSolution then compares an answer against
 * each one after removing spaces and newlines, with case sensitivity taken from the caller unless
 * the element's own attribute overrides it.
 */
package it.dordalix.booktab.element;

import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Input {
	private String btbid;
	private int x;
	private int y;
	private int w;
	private int h;
	private int fontSize;
	private String backgroundColor;
	private int borderThickness;
	/**
	 * Stays null until a solution is added or set; isSolution and getFirstSolution treat null as
	 * having no answers.
	 */
	private ArrayList<String> solutions;
	private boolean caseSensitive = false;

	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public String getBtbid() {
		return btbid;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getW() {
		return w;
	}

	public void setW(int w) {
		this.w = w;
	}

	public int getH() {
		return h;
	}

	public void setH(int h) {
		this.h = h;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getBorderThickness() {
		return borderThickness;
	}

	public void setBorderThickness(int borderThickness) {
		this.borderThickness = borderThickness;
	}

	public void addSolutions(String solutions) {
		// The bar is a regex metacharacter, hence the escape. Example: a|b|c adds three answers,
		// while a|b| adds two because split drops trailing empty strings.
		String[] splittedSolutions = solutions.split("\\|");
		int modulo = splittedSolutions.length;
		for (int count = 0; count < modulo; count++) {
			addSolution(splittedSolutions[count]);
		}
	}

	/**
	 * Replaces the list reference itself, so later additions go into the list passed in.
	 */
	public void setSolutions(ArrayList<String> solutions) {
		this.solutions = solutions;
	}

	public void addSolutions(ArrayList<String> nuoveSoluzioni) {
		if (this.solutions == null) {
			// When no list exists yet, the given list is adopted as is, so later additions also
			// change the caller's list.
			this.solutions = nuoveSoluzioni;
		} else {
			this.solutions.addAll(nuoveSoluzioni);
		}
	}

	public void addSolution(String scolta) {
		if (solutions == null) {
			solutions = new ArrayList<String>();
		}
		
		solutions.add(scolta);
	}

	public boolean isSolution(String soluzioneDaVerificare) {
		if (solutions == null) {
			return false;
		}
		
		// Every space and newline is removed from both sides before comparing, so New York matches
		// newyork when case-insensitive; tabs and other whitespace are kept.
		soluzioneDaVerificare = soluzioneDaVerificare.replaceAll(" ", "").replaceAll("\n", "");
		for (String s : solutions) {
			s = s.replaceAll(" ", "").replaceAll("\n", "");
			
			boolean corretta;
			if (caseSensitive) corretta = s.equals(soluzioneDaVerificare);
			else corretta = s.equalsIgnoreCase(soluzioneDaVerificare);
			
			Log.d("BOOKTAB", "Verifico " + soluzioneDaVerificare + " vs " + s + " = " + corretta);
			if (corretta) return true;
		}
		return false;
	}

    /**
     * Returns the first answer as stored, with its spaces intact, or null when there are none.
     */
    public String getFirstSolution() {
        if (solutions != null && solutions.size() > 0) {
            return solutions.get(0);
        }

        return null;
    }

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	/**
	 * The caller's caseSensitive is applied first so the element's own attribute, read later, can
	 * override it.
	 */
	public static Input fromXML(boolean caseSensitive, Node n) {
    	String value;
    	
    	Input i = new Input();
    	i.setCaseSensitive(caseSensitive);
    	
    	NamedNodeMap attributi = n.getAttributes();
    	Node attributo;
    	
    	//estrazione btbid
    	attributo = attributi.getNamedItem("btbid");
    	if (attributo != null) {
    		value = attributo.getNodeValue();
    		i.setBtbid(value);
    	}
    	
		//estrazione x
		attributo = attributi.getNamedItem("x");
		if (attributo != null) {
			value = attributo.getNodeValue();
			i.setX(Integer.parseInt(value.trim()));
		}
		
		//estrazione y
		attributo = attributi.getNamedItem("y");
		if (attributo != null) {
			value = attributo.getNodeValue();
			i.setY(Integer.parseInt(value.trim()));
		}
		
		//estrazione width
		attributo = attributi.getNamedItem("width");
		if (attributo != null) {
			value = attributo.getNodeValue();
			i.setW(Integer.parseInt(value.trim()));
		}
		
		//estrazione height
		attributo = attributi.getNamedItem("height");
		if (attributo != null) {
			value = attributo.getNodeValue();
			i.setH(Integer.parseInt(value.trim()));
		}
		
		//estrazione backgroundColor
		attributo = attributi.getNamedItem("backgroundColor");
		if (attributo != null) {
			value = attributo.getNodeValue();
			i.setBackgroundColor(value);
		}
		
		//estrazione borderThickness
		attributo = attributi.getNamedItem("borderThickness");
		if (attributo != null) {
			value = attributo.getNodeValue();
			i.setBorderThickness(Integer.parseInt(value.trim()));
		}
		
		//estrazione caseSensitive, se esiste sovrascrive il valore passato come parametro
		attributo = attributi.getNamedItem("caseSensitive");
		if (attributo != null) {
			value = attributo.getNodeValue();
			i.setCaseSensitive(value.equalsIgnoreCase("true"));
		}
		
		//estrazione fontSize
		attributo = attributi.getNamedItem("androidFontSize");
		// Font size comes from the androidFontSize attribute and, unlike the other numbers, is
		// parsed without trimming.
		if (attributo != null) {
			value = attributo.getNodeValue();
			i.setFontSize(Integer.parseInt(value));
		}
		
    	//estrazione stringa soluzioni
    	attributo = attributi.getNamedItem("solutions");
		if (attributo != null) {
			value = attributo.getNodeValue();
			//tolgo gli eventuali caratteri di escape dall'xml
			value = value.replaceAll("\\\\n", "\n");
			i.addSolutions(value);
		}
    	
		return i;
	}
	
	public static Input fromXML(Node n) {
		// Matching is case-insensitive unless the element's caseSensitive attribute says
		// otherwise.
		return fromXML(false, n);
	}
}
