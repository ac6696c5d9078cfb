/*
 * Public-field holder for one event record, with no behaviour.
 */
package it.dordalix.booktab.analytic;

public class EventRow {

    public String id;
    public String category;
    public String event;
	public String payload;
	public String status;
	public long created;

}
