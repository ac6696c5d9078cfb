/*
 * Declares one callback that deletes a map model, given its position as well.
 */
package it.dordalix.booktab.interfaces;

import it.dordalix.booktab.maps.MapModel;

public interface ManageMapsInterface {
	void doDeleteMappa(MapModel mappa, int pos);
}
