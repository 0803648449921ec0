/*
 * Second page of the connection screen: manual entry of a TV's IP address. ConnectionFragment
 * forwards its function-button click here, and the typed text is checked against
 * Patterns.IP_ADDRESS. A valid address disables the parent's button and is passed to the parent's
 * connectToHost. An invalid one leaves the button enabled and shows ErrorDialog.
 */
package com.draviria.remode.ui.screens;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draviria.remode.phone.R;

/**
 * Fragment for manual discovery
 */
public class ManualSearchFragment extends Fragment implements View.OnClickListener {

    /**
     * Bound in onCreateView and read afresh on every submit.
     */
    private EditText ipEdit;

    public ManualSearchFragment() {
    }

    private void showErrorDialog() {
        ErrorDialog errorDialog = new ErrorDialog();
        // Shown with the fragment manager this page belongs to, under the tag "ERROR_DIALOG".
        errorDialog.show(getFragmentManager(), "ERROR_DIALOG");
    }

    private boolean isValidIpAddress(String input) {
        return Patterns.IP_ADDRESS.matcher(input).matches();
    }

    private void submitAddress() {
        // The text is not trimmed, so leading or trailing spaces make the check fail.
        String ipAddress = ipEdit.getText().toString();
        if (isValidIpAddress(ipAddress)) {
            // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
            ((ConnectionFragment) getParentFragment()).setButtonEnabled(false);
            ((ConnectionFragment) getParentFragment()).connectToHost(ipAddress);
        } else {
            // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
            ((ConnectionFragment) getParentFragment()).setButtonEnabled(true);
            // The button stays enabled so the user can correct the address and try again.
            showErrorDialog();
        }
    }

    @Override
    public void onClick(View buttonView) {
        switch (buttonView.getId()) {
            // Only the shared function button is handled; it reaches this page through
            // ConnectionFragment.onClick.
            case R.id.tv_connection_function_button:
                submitAddress();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tv_discovery_manual_search_fragment, container, false);
        ipEdit = (EditText) view.findViewById(R.id.tv_connection_manual_serach_ip_edit_text);

        return view;
    }

    /**
     * Fixed-text error dialog with a single OK button that just closes it.
     */
    public static class ErrorDialog extends DialogFragment {
        public ErrorDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_layout, null);

            TextView headlineText = (TextView) view.findViewById(R.id.dialog_title);
            headlineText.setText(R.string.tv_connection_manual_error_dialog_title);

            TextView messageText = (TextView) view.findViewById(R.id.dialog_message);
            messageText.setText(R.string.tv_connection_manual_error_dialog_text);

            Button cancelButton = (Button) view.findViewById(R.id.dialog_cancel_button);
            // GONE removes the cancel button from the layout, so only the confirm button remains.
            cancelButton.setVisibility(View.GONE);

            Button okButton = (Button) view.findViewById(R.id.dialog_confirm_button);
            okButton.setText(R.string.tv_connection_manual_error_dialog_button);
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View buttonView) {
                    dialog.cancel();
                }
            });

            dialog.setContentView(view);
            return dialog;
        }
    }
}
