/*
 * Base event tagged "StopApp", built without a Context and with no payload set here.
 */
package it.dordalix.booktab.analytic.events.base;

import it.dordalix.booktab.analytic.events.BaseEvent;

/**
 * Classe StopAppEvent
 */
public class StopAppEvent extends BaseEvent {

	public StopAppEvent(String event, boolean sendWithWifi) {
		super(event, sendWithWifi);
		event_id = "StopApp";
	}

}
