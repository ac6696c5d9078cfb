/*
 * Shows a text segment in a dialog where the user selects passages, highlights each one and
 * collects it as a node, then sends the collected nodes to UnitNewActivity. newInstance stores the
 * text in a static field, and onCreateDialog copies that field into the EditText, so newInstance
 * must run before the dialog is created. Three buttons share nodesForMap and the EditText's spans:
 * one adds the current selection, one clears the highlights and the list, and one hands the list
 * to the activity and closes the dialog.
 */
package it.dordalix.booktab.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.UnitNewActivity;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

public class InteractiveDialog extends DialogFragment {

    public static final String INTERACTIVE_DIALOG_FRAGMENT_TAG = "InteractiveDialogFragment";
    /**
     * Static, so it holds the text from the latest newInstance call for every instance of the
     * dialog.
     */
    private static String mEntireText = "";
    private Button mBtnAnnullaNodi;
    private Button mBtnInviaNodi;
    /**
     * Selected passages in the order they were added, with duplicates kept; it is recreated on
     * each onCreateDialog, so a rebuilt dialog starts empty.
     */
    ArrayList<String> nodesForMap;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_interactive, null);
        final EditText et = (EditText) v.findViewById(R.id.editext_text_selection);

        nodesForMap = new ArrayList<>();

        et.setText(mEntireText);

        /*
           Svuota il menu contestuale della selezione di testo, così al long press
           si può solo selezionare.
        */
        et.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning true lets selection mode start, so the selection handles still appear
                // even though the menu is emptied below.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                menu.clear();
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The menu is cleared before it is shown, so no item can reach this method.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        mBtnAnnullaNodi = (Button) v.findViewById(R.id.bt_annullanodi);
        mBtnAnnullaNodi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only BackgroundColorSpan highlights are removed; any other spans in the text
                // stay.
                SpannableStringBuilder textInEt = (SpannableStringBuilder) et.getText();
                BackgroundColorSpan[] spans = textInEt.getSpans(0,textInEt.length(),BackgroundColorSpan.class);
                for(int i = 0; i<spans.length; i++) {
                    textInEt.removeSpan(spans[i]); //rimuovo span evidenziati
                }
                et.setText(textInEt); //cosi mi rimuove direttamente l'evidenziatura

                // Disabilita i due pulsanti.
                mBtnAnnullaNodi.setEnabled(false);
                mBtnInviaNodi.setEnabled(false);
                // Clearing highlights also empties nodesForMap, so nodes added earlier are not
                // sent if the buttons are re-enabled by a new selection.
                nodesForMap.clear();
            }
        });

        v.findViewById(R.id.bt_crea_nodo_da_selezione).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ends are ordered with min and max because a backward drag gives a start
                // greater than the end; for example, start 12 and end 4 become 4..12.
                int selectionStart = Math.min(et.getSelectionStart(), et.getSelectionEnd());
                int selectionEnd = Math.max(et.getSelectionStart(), et.getSelectionEnd());

                // Both zero means the cursor sits at the start with nothing selected. A bare
                // cursor elsewhere, for example at 5, gives an empty range that the blank check
                // below rejects.
                if(selectionStart==0 && selectionEnd==0){
                    return;
                }
                Log.d("BOOKTAB", "selectionStart: " + selectionStart + "selectionEnd: " + selectionEnd);

                SpannableStringBuilder textInEt = (SpannableStringBuilder) et.getText();

                char[] targetChars = new char[selectionEnd-selectionStart];
                Log.d("BOOKTAB", "lunghezza stringa selezionata: " + targetChars.length);
                textInEt.getChars(selectionStart, selectionEnd, targetChars, 0);
                String selectionText = new String(targetChars);

                // Whitespace-only selections are neither highlighted nor added.
                if(selectionText.trim().equals("")) return;

                nodesForMap.add(selectionText);

                int whatColor = BooktabApplication.QTI_YELLOW;

                // Overlapping selections add further spans, and the cancel button removes all of
                // them together.
                textInEt.setSpan(new BackgroundColorSpan(whatColor), selectionStart, selectionEnd, Spannable
                        .SPAN_INCLUSIVE_INCLUSIVE);

                // Abilita i due pulsanti quando viene effettuata una selezione.
                mBtnAnnullaNodi.setEnabled(true);
                // mBtnInviaNodi is assigned after this listener is registered, but it is read only
                // on click, and by then onCreateDialog has set it.
                mBtnInviaNodi.setEnabled(true);
                et.clearFocus(); //Tolgo il focus dall'editext, così le selezioni non mi vengono evidenziate

            }
        });

        mBtnInviaNodi = (Button) v.findViewById(R.id.bt_invia_nodi_alla_mappa);
        mBtnInviaNodi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is read before dismiss(), because afterwards getActivity() may return
                // null. The slide menu is handled before the node list is passed on.
                UnitNewActivity callbackActivity = (UnitNewActivity) getActivity();
                dismiss();
                callbackActivity.handleSlideMenuLeft();
                callbackActivity.onOpenMapsDetailFragment(nodesForMap);
            }
        });

        builder.setView(v);

        return builder.create();
    }

    /**
     * Checks the activity type and stores the text in a static field before creating the
     * fragment; a non-UnitNewActivity caller gets a ClassCastException.
     */
    public static InteractiveDialog newInstance(final Activity activity, final String testoSegmento) {

        try {
            UnitNewActivity callbackActivity = (UnitNewActivity) activity;
            // The text reaches onCreateDialog only through this static field.
            mEntireText = testoSegmento;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ZanichellitShapeInfoDialogListener");
        }

        return new InteractiveDialog();

    }

}
