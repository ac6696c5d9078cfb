/*
 * Audio resource type; resourceBase shows it in an embedded player fragment.
 */
package it.dordalix.booktab.toc;

public class audio extends resourceBase {

}
