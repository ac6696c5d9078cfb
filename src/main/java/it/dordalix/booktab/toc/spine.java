/*
 * Root of a parsed table of contents, holding the volume title, a float version, and ordered lists
 * of sections and units. Both lists start null and are created by addSection or addUnit on first
 * use, or replaced wholesale by their setters. The getters therefore return null for a spine with
 * nothing added, and return the live lists otherwise.
 */
package it.dordalix.booktab.toc;

import java.util.ArrayList;

public class spine {
	private ArrayList<section> sections;
	private ArrayList<unit> units;
	private String volumetitle;
	private float version;
		
	public ArrayList<section> getSections() {
		return sections;
	}
	
	public String getVolumetitle() {
		return volumetitle;
	}

	public void setVolumetitle(String volumetitle) {
		this.volumetitle = volumetitle;
	}
	public float getVersion() {
		return version;
	}
	public void setVersion(float version) {
		this.version = version;
	}
	
	public ArrayList<unit> getUnits() {
		return units;
	}
	public void setUnits(ArrayList<unit> units) {
		this.units = units;
	}
	
	public void setSections(ArrayList<section> sections) {
		this.sections = sections;
	}
	
	public void addUnit(unit unit) {
		if(units == null)
			units = new ArrayList<unit>();
		units.add(unit);
	}
	
	public void addSection(section section) {
		if(sections == null)
			sections = new ArrayList<section>();
		sections.add(section);
	}
	
}
