/*
 * Link resource type, opened through OpenLinkActivity when it has no href.
 */
package it.dordalix.booktab.toc;

public class link extends resourceBase {
}
