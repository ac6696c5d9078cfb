/*
 * Publisher entry with id 2 whose long description tells the user how to get an account. It sets
 * no icon, so getIcon_id returns 0, and it stays linkable.
 */
package it.dordalix.booktab.editori;

public class Loescher extends Editore {

    public final static int ID = 2;

    public Loescher() {
        id = ID;
        name = "Imparo sul web";
        description = "Loescher editore srl";
        long_description = "Per accedere alle opere di Loescher Editore srl devi avere un account \"Imparo sul web\".\n" +
                "Vai all'indirizzo http://www.portale-editore.example/accesso/ per iscriverti ed ottenere i tuoi dati di accesso.\n" +
                "Se disponi già di un account inserisci i tuoi dati.";
    }
}
