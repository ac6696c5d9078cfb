/*
 * Public mutable fields for a list entry: a name, a code and two icon int values.
 */
package it.dordalix.booktab.core;

public class ListItem {
    public String name;
    public String code;
    public int icon_off;
    public int icon_on;
}
