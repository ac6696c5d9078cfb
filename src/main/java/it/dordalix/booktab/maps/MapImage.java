/*
 * Plain holder pairing a map image's id with its path.
 */
package it.dordalix.booktab.maps;

public class MapImage {
    public String id;
    public String path;
}
