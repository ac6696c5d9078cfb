/*
 * Collects a feedback message and a screenshot choice in a dialog and hands them to the host
 * activity, which must implement UserFeedbackDialogListener. onAttach captures the host as the
 * listener. onCreateDialog builds the view and checks the input on each send click, shows at most
 * one warning, and dismisses the dialog only after a valid message has been handed over.
 */
package it.dordalix.booktab.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;

public class UserFeedbackDialog extends DialogFragment {

    public static final String TAG = "UserFeedbackDialog";

    /**
     * Set in onAttach and used by the send button; the host activity itself is the listener.
     */
    private UserFeedbackDialogListener mListener;

    public interface UserFeedbackDialogListener {
        void onSendFeedbackButtonClicked(String message, boolean addScreenshot);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Casting at attach time makes a host without the interface fail as soon as the dialog
            // is attached, rather than on the first send.
            mListener = (UserFeedbackDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement UserFeedbackDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get Layoutinflater object.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View fragmentView = inflater.inflate(R.layout.fragment_user_feedback, null);

        final TextInputEditText userMessageInputField = (TextInputEditText) fragmentView.findViewById(R.id.feedback_message_input_field);
        final TextView emptyInputWarningTextView = (TextView) fragmentView.findViewById(R.id.empty_input_warning_text);
        final TextView deviceOfflineWarningTextView = (TextView) fragmentView.findViewById(R.id.device_offline_warning_text);
        final CheckBox includeScreenshotCheckbox = (CheckBox) fragmentView.findViewById(R.id.include_feedback_screenshot_checkbox);
        // The send button is part of the inflated layout, not a dialog button, so a click does not
        // close the dialog; the dialog closes only through dismiss() below.
        Button sendFeedbackButton = (Button) fragmentView.findViewById(R.id.send_user_feedback_button);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.feedback_fragment_header_text))
                .setMessage(getString(R.string.feedback_fragment_description_text))
                .setView(fragmentView);

        // Override button onClickListener.
        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BooktabApplication usedApp = (BooktabApplication) getActivity().getApplication();
                // The input is trimmed, so whitespace-only input counts as empty and the message
                // sent has no leading or trailing spaces.
                String inputMessage = userMessageInputField.getText().toString().trim();

                // Empty input is checked before connectivity. Each branch hides the other warning,
                // so only the latest reason shows; for example, an empty click followed by an
                // offline click leaves only the offline warning visible.
                if (inputMessage.isEmpty()) {
                    deviceOfflineWarningTextView.setVisibility(View.GONE);
                    emptyInputWarningTextView.setVisibility(View.VISIBLE);
                } else if (!usedApp.getInternetHelper().checkConnectivity()) {
                    emptyInputWarningTextView.setVisibility(View.GONE);
                    deviceOfflineWarningTextView.setVisibility(View.VISIBLE);
                } else {
                    mListener.onSendFeedbackButtonClicked(inputMessage, includeScreenshotCheckbox.isChecked());
                    dismiss();
                }
            }
        });

        // Focus on message input field.
        userMessageInputField.requestFocus();

        return builder.create();
    }

}
