/*
 * Holds a path together with the name shown for it.
 */
package it.dordalix.booktab.util;

public class MountPoint {

    public MountPoint (String path, String nameDisplayed) {
        this.path = path;
        this.nameDisplayed = nameDisplayed;
    }
    public String path;
    public String nameDisplayed;
}
