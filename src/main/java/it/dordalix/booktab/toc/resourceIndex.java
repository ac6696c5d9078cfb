package it.dordalix.booktab.toc;

import java.util.ArrayList;

/**
 * A group of resources of one unit (videos, audios, maps...) under a label. The resources list
 * stays null until the first addResource, so callers check it for null.
 */
public class resourceIndex {
	private String type;
	private String label;
	/**
	 * device, unitname and plusbook have setters only and are stored as given.
	 */
	private String device;
	private String unitname;
	private String plusbook;
	/**
	 * Kind of the first resource added ("audio", "video", "pdf", "map", "link", "browser" or
	 * "karaoke"), which picks the icon of the group.
	 */
	private String resourceType;
	private ArrayList<resourceBase> resources;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setDevice(String device) {
		this.device = device;
	}
	public void setUnitname(String unitname) {
		this.unitname = unitname;
	}
	public void setPlusbook(String plusbook) {
		this.plusbook = plusbook;
	}
	public String getResourceType() {
		return resourceType;
	}
	/**
	 * Set by the caller. addResource does not fill it in, so it must be kept in step with the
	 * first resource by hand.
	 */
	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}
	public ArrayList<resourceBase> getResources() {
		return resources;
	}
	/**
	 * Null and duplicates are added as given, and the order of adding is kept.
	 */
	public void addResource(resourceBase resource) {
		if(resources == null)
			resources = new ArrayList<resourceBase>();
		resources.add(resource);
	}
}
