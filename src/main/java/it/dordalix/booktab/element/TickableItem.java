/*
 * Plain holder that pairs a btbid with a Checkbox and a Trigger; all three start null until
 * callers set them.
 */
package it.dordalix.booktab.element;

public class TickableItem {
	
	private String btbid;

	private Checkbox checkbox;
	private Trigger trigger;
	
	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public String getBtbid() {
		return btbid;
	}
	
	public Trigger getTrigger() {
		return trigger;
	}

	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}

	public Checkbox getCheckbox() {
		return checkbox;
	}
	
	public void setCheckbox(Checkbox checkbox) {
		this.checkbox = checkbox;
	}
}
