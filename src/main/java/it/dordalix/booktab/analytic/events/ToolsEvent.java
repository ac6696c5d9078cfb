package it.dordalix.booktab.analytic.events;

import it.dordalix.booktab.analytic.Event;

/**
 * Classe ToolsEvent per gli eventi di uso degli strumenti
 */
public class ToolsEvent extends Event {

    /**
     * Events of this type fall under the "Tools" category.
     */
    public ToolsEvent(String event, boolean sendWithWifi) {
        super(event, sendWithWifi);
        category = "Tools";
    }

}
