/*
 * Publisher entry with id 1, linkable and with an icon id. Account.isZanichelliUser checks the
 * linked publisher ids against this ID.
 */
package it.dordalix.booktab.editori;

import it.dordalix.booktab.R;

public class Zanichelli extends Editore {

    public final static int ID = 1;

    public Zanichelli() {
        id = ID;
        name = "myZanichelli";
        description = "Zanichelli Editore SpA";
        long_description = "Per accedere alle opere di Zanichelli Editore Spa devi avere un account MyZanichelli.\n" +
                "Vai all'indirizzo account.editore.example per iscriverti ed ottenere i tuoi dati di accesso.\n" +
                "Se disponi già di un account inserisci i tuoi dati.";
        icon_id = R.id.iv_myzanichelli;
    }
}
