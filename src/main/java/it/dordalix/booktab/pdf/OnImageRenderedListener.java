package it.dordalix.booktab.pdf;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Interfaccia tra renderer e consumer.
 *
 */
public interface OnImageRenderedListener {

    /**
     * Tutte le pagine sono state renderizzate.
     * In genere risponde ad una chiamata di setVisibleTiles.
     */
    void onImagesCompleteRendered(int pages);

    /**
     * Una serie di tile sono state renderizzate.
     * In genere risponde ad una chiamata di setVisibleTiles.
     *
     * @param imagesRendered : le immagini renderizzate
     */
    void onImagesRendered(Map<Tile, Bitmap> imagesRendered);

    /**
     * Si è verificata un'eccezione durante il rendering.
     */
    void onRenderingException(RenderingException exception);
}
