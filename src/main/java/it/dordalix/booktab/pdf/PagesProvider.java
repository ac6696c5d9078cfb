package it.dordalix.booktab.pdf;

import android.graphics.Bitmap;

import java.util.Collection;

/**
 * L'implementazione specifica del renderer
 *
 */
public abstract class PagesProvider {

    /**
     * Restituisce il numero di pagine del book
     */
    public abstract int getPageCount();

    /**
     * La dimensione di ogni pagina. Il sottoprovider è responsabile di mettere
     * a disposizione in un array l'altezza e la larghezza di ogni pagina del
     * libro.
     *
     * @return un array di interi [W][H] in cui l'indice è il numero di pagina.
     */
    public abstract int[][] getPageSizes();

    /**
     * Start rendering anything around the given area NOW.
     *
     * Va a sovrascrivere tutti i rendering della precedente chiamata di
     * setVisibleTiles. Nel caso precedente erano visibili delle pagine e altre
     * non visibili (testo precarito) come indicato dal getRenderAhead.
     *
     * @param visibleTiles
     *            tiles visibili
     */
    public abstract void setVisibleTiles(Collection<Tile> visibleTiles);


    /**
     * Restituisce l'immagine renderizzata da un tile, solitamente contenuta
     * nella cache.
     *
     */
    public abstract Bitmap getPageBitmap(Tile tile);

    /**
     * Dice al provider di renderizzare n aree della view anche se non visibili.
     *
     * e.g. 2.0 significa renderizza 2 screen visibili sopra, sotto, dx, sx.
     */
    public abstract float getRenderAhead();

    /**
     * Pensato per permettere di ascoltare eventi dal provider e reagire di
     * conseguenza. I provider passivi ignorano questa interfaccia. In genere
     * viene chiamata dalla View per sapere quando disegnare o aprire chiudere
     * schermate.
     *
     * @param onImageRenderedListener
     *            the OnImageRenderedListener
     */
    public void setOnImageRenderedListener(OnImageRenderedListener onImageRenderedListener) {
    }
}
