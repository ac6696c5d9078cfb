package it.dordalix.booktab.toc;

/**
 * A web resource: a remote URL or a local HTML page. The webapp value ("karaoke") picks the
 * karaoke browser and icon; it is null until set.
 */
public class browser extends resourceBase {

	/**
	 * Stays null unless set; nothing else is added to resourceBase.
	 */
	private String webapp;

	public String getWebapp() {
		return webapp;
	}

	public void setWebapp(String webapp) {
		this.webapp = webapp;
	}
}
