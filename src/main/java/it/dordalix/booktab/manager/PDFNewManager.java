/*
 * Keeps one open Document per file path and returns the cached instance on repeated opens. For
 * protection 1 it opens a decrypted sibling copy, creating it with XORCipher.cipherFile when
 * absent. closePDF drops the cache entry and deletes that copy, so each open should be paired with
 * a close that uses the same protection value.
 */
package it.dordalix.booktab.manager;

import com.radaee.pdf.Document;

import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.XORCipher;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class PDFNewManager {

    private static PDFNewManager mPDFNewManager = null;
    /**
     * Keyed by the absolute path of the file passed in, never that of the decrypted copy.
     */
    private HashMap<String, Document> mPDFs = new HashMap<String, Document>();

    private PDFNewManager() {
    }

    public static PDFNewManager getInstance() {
        if (mPDFNewManager == null) {
            mPDFNewManager = new PDFNewManager();
        }
        return mPDFNewManager;
    }

    public Document openPdf(File pdf, int protection) throws IOException {
        // A cache hit ignores protection, so a later call with a different value still gets the
        // first Document.
        if (mPDFs.containsKey(pdf.getAbsolutePath())) {
            return mPDFs.get(pdf.getAbsolutePath());
        }

        Document mPDF = new Document();
        int ret;
        if (protection == 1) { // crittografata
            // Cerca pdf decrittato
            File original = new File(pdf.getAbsolutePath() + ".x1.x2");

            // An existing copy is reused without decrypting again.
            if (original.exists()) {
                Log.d("ESISTEVA GIA' : " + original.getAbsolutePath());
            }
            else {
                // Non esiste pdf decrittato
                Log.d("NON ESISTEVA : " + original.getAbsolutePath());
                // Decritta
                original = XORCipher.cipherFile(pdf);

                if (original == null) {
                    // Errore decriptazione: non apro il pdf
                    return null;
                }

            }

            ret = mPDF.Open(original.getAbsolutePath(), null);
        }
        else {
            // Non crittografato
            ret = mPDF.Open(pdf.getAbsolutePath(), null);
        }

        // Any nonzero code counts as failure and nothing is cached, so a later call retries.
        if (ret != 0) {
            // Errore apertura: non apro il pdf
            return null;
        }

        mPDFs.put(pdf.getAbsolutePath(), mPDF);

        return mPDF;
    }

    public void closePDF(File pdf, int protection) {
        if (mPDFs.containsKey(pdf.getAbsolutePath())) {
            mPDFs.remove(pdf.getAbsolutePath());
        }

        if (protection == 1) { // crittografata
            // Elimina il pdf decrittato
            File original = new File(pdf.getAbsolutePath() + ".x1.x2");

            if (original.exists()) {
                // The delete result is ignored.
                original.delete();
            }

        }
    }
}
