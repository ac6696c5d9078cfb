package it.dordalix.booktab.analytic.events;

import it.dordalix.booktab.analytic.Event;

/**
 * Classe UserInterfaceEvent per gli eventi di uso dell'interfaccia utente
 */
public class UserInterfaceEvent extends Event {

	/**
	 * Events of this type fall under the "UserInterface" category.
	 */
	public UserInterfaceEvent(String event, boolean sendWithWifi) {
		super(event, sendWithWifi);
		category = "UserInterface";
	}

}
