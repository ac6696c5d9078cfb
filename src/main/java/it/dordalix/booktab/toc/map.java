/*
 * Map resource type; resourceBase opens it in MapsActivity.
 */
package it.dordalix.booktab.toc;

public class map extends resourceBase {

}
