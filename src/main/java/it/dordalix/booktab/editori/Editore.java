/*
 * Abstract base for publisher descriptions. Subclasses fill the protected fields in their
 * constructors, and callers read them through the getters. linkable defaults to true, and icon_id
 * stays 0 when a subclass sets none.
 */
package it.dordalix.booktab.editori;

public abstract class Editore {
	
    protected int id;
    protected String name;
    protected String description;
    protected String long_description;
    protected boolean linkable = true;
    protected int icon_id;

    public int getIcon_id() {
        return icon_id;
    }

    public Editore() {
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLongDescription() {
        return long_description;
    }

    public int getId() {
        return id;
    }

	public boolean isLinkable() {
		return linkable;
	}
}
