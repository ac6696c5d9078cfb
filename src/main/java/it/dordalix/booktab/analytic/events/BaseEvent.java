/*
 * Event subtype whose two constructors defer to Event and then set category to "Base", with or
 * without a Context.
 */
package it.dordalix.booktab.analytic.events;

import android.content.Context;

import it.dordalix.booktab.analytic.Event;

/**
 * Classe BaseEvent per gli eventi di base
 */
public class BaseEvent extends Event {

	public BaseEvent(String event, boolean sendWithWifi) {
		super(event, sendWithWifi);
		category = "Base";
	}

	public BaseEvent(Context context, String event, boolean sendWithWifi) {
		super(context, event, sendWithWifi);
		category = "Base";
	}

}
