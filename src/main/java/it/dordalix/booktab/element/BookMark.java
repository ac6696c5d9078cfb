/*
 * Plain record of a saved position: the volume, unit and page it points to, each by id, with a
 * title or btbid alongside.
 */
package it.dordalix.booktab.element;

public class BookMark
{
    public String volume_id;
    public String volume_title;

    public String unit_id;
    public String unit_title;

    public int page_id;
    public String page_btbid;
}
