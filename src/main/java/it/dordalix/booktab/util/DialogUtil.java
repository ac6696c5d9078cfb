/*
 * Shows an AlertDialog and reports the user's button choice through dialogCallback. Every overload
 * fills in defaults and calls the nine-argument builder, which sets the optional view, message and
 * title, adds buttons, then creates and shows the dialog. The defaults are "Annulla"/"Conferma"
 * texts, two-button mode, cancelable and no custom view. Closing a cancelable dialog with back or
 * an outside touch calls neither callback method.
 */
package it.dordalix.booktab.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class DialogUtil {

    public static void dialogBuilder(Context context, String title, String message, dialogCallback callback){
        dialogBuilder(context, title, message, callback, false, true);
    }

    public static void dialogBuilder(Context context, String title, String message, dialogCallback callback, boolean singleButton, boolean cancelable){
        dialogBuilder(context, title, message, "Annulla", "Conferma", callback, singleButton, cancelable, null);
    }

    public static void dialogBuilder(Context context, String title, String message, dialogCallback callback, boolean singleButton, boolean cancelable, View view){
        dialogBuilder(context, title, message, "Annulla", "Conferma", callback, singleButton, cancelable, view);
    }

    public static void dialogBuilder(Context context, String title, String message, String negativeText, String positiveText, dialogCallback callback, boolean cancelable) {
        dialogBuilder(context, title, message, negativeText, positiveText, callback, false, cancelable, null);
    }

    public static void dialogBuilder(Context context, String title, String message, String negativeText, String positiveText, final dialogCallback callback, boolean singleButton, boolean cancelable, View v) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        if(v != null)
            dialogBuilder.setView(v);
        if(message != null)
        dialogBuilder.setMessage(message);
        if(title != null)
        dialogBuilder.setTitle(title);
        dialogBuilder.setCancelable(cancelable);
        // Single-button mode adds only a neutral "Ok" that dismisses the dialog and, if a callback
        // was given, calls onOkPressed; onNegativePressed is never called here.
        if(singleButton) {
            dialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(callback != null) callback.onOkPressed();
                }
            });
        }
        else {
            // In two-button mode a null callback means no buttons are added at all. Such a dialog
            // can then be closed only if it is cancelable, or through the custom view.
            if (callback != null) {
                dialogBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onNegativePressed();
                    }
                })
                        .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onOkPressed();
                            }
                        });
            }
        }
        // Any exception from create or show is caught and discarded, so a dialog that fails to
        // appear gives the caller no sign and triggers no callback.
        try {
            AlertDialog alert = dialogBuilder.create();

            alert.show();
        }
        catch (Exception ignore) {}
    }

    /**
     * Receives the outcome of the dialog. onOkPressed serves both the positive and the neutral
     * button, and onNegativePressed serves only the negative one.
     */
    public interface dialogCallback {
        void onOkPressed();
        void onNegativePressed();
    }
}
