package it.dordalix.booktab.pdf;

/**
 * Area da renderizzare, identificata dalla pagina a cui appartiene.
 */
public class Tile {
    /**
     * Final, so a tile never moves to another page after construction.
     */
    private final int page;

    public Tile(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }
}
