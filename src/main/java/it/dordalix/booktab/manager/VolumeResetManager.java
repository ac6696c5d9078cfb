/*
 * Deletes a locally stored book, identified by its isbn, after walking the user through modal
 * dialogs, and reports the outcome through OnVolumeReset. onReset checks connectivity to choose
 * between an offline warning and a plain confirmation. On yes it clears the application cache and
 * hands over to doReset, which asks whether annotations go too and passes that answer as the
 * boolean to VolumeManager.deleteVolume. resetWithoutConfirmationAndKeepAnnotations asks nothing:
 * offline it only shows a notice and reports a cancel, online it deletes with false. Every
 * deletion runs on a new thread behind a non-cancelable wait dialog, and the callback, which may
 * be null, is called from that thread.
 */
package it.dordalix.booktab.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;

public class VolumeResetManager {
    /**
     * Contract for reporting a reset; no caller in this class reads the boolean returned by
     * onResetComplete.
     */
    public interface OnVolumeReset {
        boolean onResetComplete();
        void onResetCanceled();
    }

    /**
     * Forced path with no user choice: annotations are always kept, and offline the book is never
     * deleted.
     */
    public static void resetWithoutConfirmationAndKeepAnnotations(final Context context, final String isbn, final OnVolumeReset callback) {
        final BooktabApplication app = (BooktabApplication) context.getApplicationContext();

        // Offline nothing is deleted; the only possible outcome is onResetCanceled once OK is
        // pressed.
        if(!app.getInternetHelper().checkConnectivity()) {
            // Because the dialog is not cancelable, back cannot dismiss it, so the OK button is
            // its only exit and the cancel callback always fires.
            final AlertDialog offlineReset = new AlertDialog.Builder(context)
                    .setTitle("Attenzione")
                    .setMessage(context.getResources().getString(R.string.book_format_version_changed_offline_warning_text))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (callback != null)
                                callback.onResetCanceled();
                        }
                    })
                    .show();
        }
        else {
            // Shown before the worker starts and not cancelable, so the user cannot act on the
            // screen while the volume is removed.
            final AlertDialog deletionInProgressDialog = new AlertDialog.Builder(context)
                            .setTitle("ATTENDERE")
                            .setMessage("Cancellazione del libro in corso.")
                            .setCancelable(false)
                            .show();

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Here the cache is cleared on the worker thread, whereas onReset clears it in
                    // the click handler before doReset runs.
                    app.clearCache();
                    // false is the same value doReset passes when the user keeps bookmarks,
                    // highlights, notes and exercises.
                    new VolumeManager(context).deleteVolume(isbn, false);

                    if(callback != null)
                        callback.onResetComplete();

                    // Dismissed only after the callback returns, so the wait dialog stays up while
                    // the callback runs.
                    deletionInProgressDialog.cancel();
                }
            });
            t.start();
        }
    }

    /**
     * Interactive reset made of two questions: first whether to delete at all, then, in doReset,
     * whether annotations go too.
     */
    public static void onReset(final Context context, final String isbn, final OnVolumeReset callback) {
        final BooktabApplication app = (BooktabApplication) context.getApplicationContext();

        if(!app.getInternetHelper().checkConnectivity()) {
            // This dialog is cancelable, so leaving it with back or an outside touch triggers
            // neither button and neither callback method is called.
            final AlertDialog confirmOfflineReset = new AlertDialog.Builder(context)
                .setTitle("Attenzione")
                .setMessage("Non sei connesso alla rete. Se cancelli il libro adesso, questo non ricomparirà " +
                            "nella libreria finché non ti ricolleghi. Vuoi proseguire?")
                .setCancelable(true)
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The cache is cleared before the second question, so it is gone even if
                        // the user then dismisses the doReset dialog without answering.
                        app.clearCache();
                        doReset(context, isbn, callback);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback != null)
                            callback.onResetCanceled();
                    }
                })
                .show();
        }
        else {
            // Same yes and no handling as the offline branch; only the message differs.
            final AlertDialog confirm = new AlertDialog.Builder(context)
                    .setTitle("Attenzione")
                    .setMessage("Sei sicuro di voler cancellare il libro dal tuo dispositivo?")
                    .setCancelable(true)
                    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            app.clearCache();
                            doReset(context, isbn, callback);
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (callback != null)
                                callback.onResetCanceled();
                        }
                    })
                    .show();
        }
    }

    /**
     * Both answers delete the volume and differ only in the flag given to deleteVolume; dismissing
     * the dialog deletes nothing and calls no callback.
     */
    private static void doReset(final Context context, final String isbn, final OnVolumeReset callback) {
        new AlertDialog.Builder(context)
            .setTitle("Attenzione")
            .setMessage("Vuoi cancellare anche segnalibri, tratti, appunti e esercizi associati a questo libro?")
            .setCancelable(true)
            .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    final AlertDialog deletionInProgressDialog = new AlertDialog.Builder(context)
                            .setTitle("ATTENDERE")
                            .setMessage("Cancellazione del libro in corso.")
                            .setCancelable(false)
                            .show();

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // true is passed because the user agreed to delete the book's
                            // annotations as well.
                            new VolumeManager(context).deleteVolume(isbn, true);

                            if(callback != null)
                                callback.onResetComplete();

                            deletionInProgressDialog.cancel();
                        }
                    });
                    t.start();
                }
            })
            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    final AlertDialog deletionInProgressDialog = new AlertDialog.Builder(context)
                            .setTitle("ATTENDERE")
                            .setMessage("Cancellazione del libro in corso.")
                            .setCancelable(false)
                            .show();

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // false keeps the annotations while the volume itself is still
                            // deleted.
                            new VolumeManager(context).deleteVolume(isbn, false);

                            if(callback != null)
                                callback.onResetComplete();

                            deletionInProgressDialog.cancel();
                        }
                    });
                    t.start();
                }
            })
            .show();
    }
}
