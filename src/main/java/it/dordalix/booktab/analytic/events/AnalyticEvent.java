/*
 * Event subtype whose two constructors defer to Event and then set category to "Analytics", with
 * or without a Context.
 */
package it.dordalix.booktab.analytic.events;

import android.content.Context;

import it.dordalix.booktab.analytic.Event;

/**
 * Classe AnalyticEvent per gli eventi di Analytics
 */
public class AnalyticEvent extends Event {

	public AnalyticEvent(String event, boolean sendWithWifi) {
		super(event, sendWithWifi);
		// Set after super so this category is the value left on the instance.
		category = "Analytics";
	}

	public AnalyticEvent(Context context, String event, boolean sendWithWifi) {
		super(context, event, sendWithWifi);
		category = "Analytics";
	}

}
