/*
 * Plain data for one queued unit: its format, ids and the resource names to fetch.
 */
package it.dordalix.booktab.downloader;

import java.util.ArrayList;

public class UnitDownload {
    public String volume_format;
    public String unit_id;
    public String unit_btbid;
    public String volume_id;
    public ArrayList<String> resources;
}
