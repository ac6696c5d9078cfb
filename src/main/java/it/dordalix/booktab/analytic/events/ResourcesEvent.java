package it.dordalix.booktab.analytic.events;

import it.dordalix.booktab.analytic.Event;

/**
 * Classe ResourcesEvent per gli eventi di uso delle risorse
 */
public class ResourcesEvent extends Event {

	/**
	 * Events of this type fall under the "Resources" category.
	 */
	public ResourcesEvent(String event, boolean sendWithWifi) {
		super(event, sendWithWifi);
		category = "Resources";
	}

}
