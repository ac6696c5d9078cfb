/*
 * Runnable that takes one UnitDownload from a shared blocking queue, waiting until one arrives,
 * and runs it with a KitabooDownload. The downloader's end callbacks set mFinished and notify the
 * QueueListener. An interrupted wait sets mInError and reports a runner error instead.
 */
package it.dordalix.booktab.downloader;

import it.dordalix.booktab.util.Log;

import java.util.concurrent.BlockingQueue;

public class DownloaderThread implements Runnable {
    private final BlockingQueue<UnitDownload> mQueue;

    private DownloadInterface mDownloader;

    private boolean mInError = false;
    private boolean mFinished = false;

    private QueueListener mQueueListener;

    DownloaderThread(QueueListener queueListener, BlockingQueue<UnitDownload> queue) {
        mQueueListener = queueListener;
        mQueue = queue;
    }

    @Override
    public void run() {
        // Each run handles a single queued item, so further items need further runs.
        take();
    }

    boolean isInError() {
        return mInError;
    }

    boolean hasFinished() {
        return mFinished;
    }

    private void consume(UnitDownload dl) {
        // Only the "kitaboo" format is handled; any other format throws an unchecked exception out
        // of run.
        if (!dl.volume_format.equals("kitaboo")) {
            throw new RuntimeException("Format " + dl.volume_format + " not yet implemented");
        }
        // The order matters: setListener builds the managers that start uses, and download stores
        // the unit before start reads it.
        mDownloader = new KitabooDownload();
        mDownloader.setListener(mQueueListener);
        mDownloader.download(dl);
        mDownloader.start(new DownloadInterfaceListener() {
            @Override
            public void onError() {
                mFinished = true;
                mQueueListener.onRunnerComplete();
            }

            @Override
            public void onComplete() {
                mFinished = true;
                mQueueListener.onRunnerComplete();
            }
        });
    }

    private void take() {
        long id = Thread.currentThread().getId();
        Log.d("MAZ in take() " + id);
        try {
            UnitDownload dl = mQueue.take();
            Log.d("MAZ consuming " + dl.volume_id + " " + dl.unit_id + " " + id);
            consume(dl);
        } catch (InterruptedException e) {
            mInError = true;
            mQueueListener.onRunnerError();
        }
    }
}
