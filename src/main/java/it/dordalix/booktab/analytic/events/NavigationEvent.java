package it.dordalix.booktab.analytic.events;

import it.dordalix.booktab.analytic.Event;

/**
 * Classe NavigationEvent per gli eventi di uso della navigazione
 */
public class NavigationEvent extends Event {

	/**
	 * Events of this type fall under the "Navigation" category.
	 */
	public NavigationEvent(String event, boolean sendWithWifi) {
		super(event, sendWithWifi);
		category = "Navigation";
	}

}
