/*
 * Base for the download strategies that DownloaderThread drives through setListener, download and
 * start. It also provides a shared check of free space on the destination filesystem.
 */
package it.dordalix.booktab.downloader;

import android.os.Build;
import android.os.StatFs;

import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;

import java.io.File;

public abstract class DownloadInterface {

    abstract void start(DownloadInterfaceListener listener);

    abstract void download(UnitDownload unitDownload);

    abstract void setListener(QueueListener qListener);

    /**
     * Throws NotEnoughSpaceException when free space is below the requirement; the user message
     * includes the shortfall, formatted by FileUtil.
     */
    protected void ensureEnoughSpace(File dest, long required) throws Exception {
        long pathSpace = bytesAvailable(dest);
        Log.d("MAZ ho " + pathSpace + " spazio disponibile ne ho bisogno " + required);
        if (pathSpace < required) {
            long mancante = required - pathSpace;
            String mancanti = FileUtil.humanReadableByteCount(mancante, true);
            throw new NotEnoughSpaceException("Non hai spazio a sufficienza per scaricare e scompattare i file.\n" +
                    "Ti servono altri " + mancanti + ".\n" +
                    "Per liberare spazio, puoi cancellare singoli capitoli o interi libri che non usi più.");
        }
    }

    protected long bytesAvailable(File path) {
        StatFs stat = new StatFs(path.getPath());
        long bytesAvailable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            // Each int is widened before multiplying so the product cannot overflow; for example,
            // 4096-byte blocks times 1,000,000 blocks is 4,096,000,000, which is above the int
            // maximum.
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        return bytesAvailable;
    }

}
