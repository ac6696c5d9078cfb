/*
 * Publisher entry with id 3. Unlike the other two shown, it is not linkable; it has an empty long
 * description and its own icon id.
 */
package it.dordalix.booktab.editori;

import it.dordalix.booktab.R;

public class ZainoDigitale extends Editore {

    public final static int ID = 3;

    public ZainoDigitale() {
        id = ID;
        name = "Zaino Digitale";
        description = "Zaino Digitale";
        long_description = "";
        linkable = false;
        icon_id = R.id.iv_zainodigitale;
    }
}
