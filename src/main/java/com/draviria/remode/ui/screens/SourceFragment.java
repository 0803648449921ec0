/*
 * Input-source picker. Each of eight buttons switches the TV to one HDMI port or input source
 * through the shared RemoteController, a list button sends the generic source command, and after a
 * tap on any of them the hosting activity is finished. Button labels come from the default
 * SharedPreferences, keyed by the button's view id, with the resource string as the fallback. A
 * long press opens SourceButtonConfigDialog, which stores a new label and also writes it straight
 * onto the button, so the screen shows it without a reload. A banner ad is loaded into the view
 * during onCreateView.
 */
package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.HdmiPort;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.service.SourceInput;

public class SourceFragment extends BannerAdFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Fetched in onCreateView rather than in a constructor, so it is set on every view creation.
     */
    private RemoteController remote;
    /**
     * Set by the one-argument constructor and replaced with the application context in onAttach.
     * onCreateView and bindSourceButtons depend on it.
     */
    private Context context;

    // empty constructor needed, do not delete!
    public SourceFragment() {
        super();
    }

    public SourceFragment(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.source_fragment, container, false);

        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.main_control_panel_source);

        // Relies on context, which onAttach has set by now because a fragment is attached before
        // its view is created.
        remote = ((RemoteApplication) context.getApplicationContext()).getRemoteController();

        bindSourceButtons(view);
        view.findViewById(R.id.source_list_button).setOnClickListener(this);
        loadBanner(view, AdPlacement.SOURCE_SCREEN_BANNER);
        return view;
    }

    // custom button labels are stored under the button's view id
    private void bindSourceButtons(View view) {
        // Every button follows one pattern. Click and long press go to this fragment. The text is
        // the saved label or the default string. The tag keeps the default string. The key is the
        // view id turned into a string with "" +, so an id of 42 gives the key "42".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Button hdmi1Button = (Button) view.findViewById(R.id.source_hdmi1);
        hdmi1Button.setOnClickListener(this);
        hdmi1Button.setOnLongClickListener(this);
        hdmi1Button.setText(prefs.getString("" + R.id.source_hdmi1, getString(R.string.source_hdmi1)));
        // The tag holds the default name rather than the custom one, so the config dialog is
        // titled with the default name even after a rename.
        hdmi1Button.setTag(getString(R.string.source_hdmi1));

        Button hdmi2Button = (Button) view.findViewById(R.id.source_hdmi2);
        hdmi2Button.setOnClickListener(this);
        hdmi2Button.setOnLongClickListener(this);
        hdmi2Button.setText(prefs.getString("" + R.id.source_hdmi2, getString(R.string.source_hdmi2)));
        hdmi2Button.setTag(getString(R.string.source_hdmi2));

        Button hdmi3Button = (Button) view.findViewById(R.id.source_hdmi3);
        hdmi3Button.setOnClickListener(this);
        hdmi3Button.setOnLongClickListener(this);
        hdmi3Button.setText(prefs.getString("" + R.id.source_hdmi3, getString(R.string.source_hdmi3)));
        hdmi3Button.setTag(getString(R.string.source_hdmi3));

        Button hdmi4Button = (Button) view.findViewById(R.id.source_hdmi4);
        hdmi4Button.setOnClickListener(this);
        hdmi4Button.setOnLongClickListener(this);
        hdmi4Button.setText(prefs.getString("" + R.id.source_hdmi4, getString(R.string.source_hdmi4)));
        hdmi4Button.setTag(getString(R.string.source_hdmi4));

        Button tvButton = (Button) view.findViewById(R.id.source_tv);
        tvButton.setOnClickListener(this);
        tvButton.setOnLongClickListener(this);
        tvButton.setText(prefs.getString("" + R.id.source_tv, getString(R.string.source_tv)));
        tvButton.setTag(getString(R.string.source_tv));

        Button pcButton = (Button) view.findViewById(R.id.source_pc);
        pcButton.setOnClickListener(this);
        pcButton.setOnLongClickListener(this);
        pcButton.setText(prefs.getString("" + R.id.source_pc, getString(R.string.source_pc)));
        pcButton.setTag(getString(R.string.source_pc));

        Button compButton = (Button) view.findViewById(R.id.source_comp);
        compButton.setOnClickListener(this);
        compButton.setOnLongClickListener(this);
        compButton.setText(prefs.getString("" + R.id.source_comp, getString(R.string.source_comp)));
        compButton.setTag(getString(R.string.source_comp));

        Button extButton = (Button) view.findViewById(R.id.source_ext);
        extButton.setOnClickListener(this);
        extButton.setOnLongClickListener(this);
        extButton.setText(prefs.getString("" + R.id.source_ext, getString(R.string.source_ext)));
        extButton.setTag(getString(R.string.source_ext));
    }

    /**
     * HDMI buttons go through sendHdmi and the others through sendInputSource; source_ext sends
     * EXT1. The finish after the switch runs for every click this listener receives, so the screen
     * closes even for an id that matches no case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.source_hdmi1:
                remote.sendHdmi(HdmiPort.HDMI1);
                break;
            case R.id.source_hdmi2:
                remote.sendHdmi(HdmiPort.HDMI2);
                break;
            case R.id.source_hdmi3:
                remote.sendHdmi(HdmiPort.HDMI3);
                break;
            case R.id.source_hdmi4:
                remote.sendHdmi(HdmiPort.HDMI4);
                break;
            case R.id.source_tv:
                remote.sendInputSource(SourceInput.TV);
                break;
            case R.id.source_pc:
                remote.sendInputSource(SourceInput.PC);
                break;
            case R.id.source_comp:
                remote.sendInputSource(SourceInput.COMPONENT);
                break;
            case R.id.source_ext:
                remote.sendInputSource(SourceInput.EXT1);
                break;
            case R.id.source_list_button:
                remote.sendSource();
                break;
        }
        getActivity().finish();
    }

    /**
     * Returning true consumes the long press, so no normal click follows it. The screen therefore
     * stays open while the dialog is shown.
     */
    @Override
    public boolean onLongClick(View v) {
        showConfigDialog((Button) v);
        return true;
    }

    /**
     * The dialog gets the live button so it can read its tag and text and write the new label
     * back. The tag string names the dialog in the fragment manager.
     */
    private void showConfigDialog(Button button) {
        DialogFragment configDialog = new SourceButtonConfigDialog(button);
        configDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
        configDialog.show(getFragmentManager(), "SOURCE_BUTTON_CONFIG_DIALOG");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context replaces any context given to the constructor. The preference
        // lookups and the controller lookup only need the application.
        this.context = activity.getApplicationContext();
    }

    /**
     * Dialog that edits one source button's label. onCreateView fills the title from the button's
     * tag and the field from its current text. Confirm saves the text and dismisses the dialog;
     * reject only dismisses it.
     */
    public static class SourceButtonConfigDialog extends DialogFragment implements View.OnClickListener {

        /**
         * The button being relabeled. When the dialog is re-created, onCreateView finds it again
         * by the id saved in the arguments.
         */
        private Button button;
        private EditText textField;

        /**
         * Only the one-argument constructor sets button, which onCreateView reads for the tag and
         * text. It also keeps the button's id in the arguments, by which a dialog that the system
         * re-creates finds the re-created button.
         */
        public SourceButtonConfigDialog() {}

        public SourceButtonConfigDialog(Button button) {
            this.button = button;
            Bundle args = new Bundle();
            args.putInt("button_id", button.getId());
            setArguments(args);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Null here means the dialog came from the empty constructor. The button is then found
            // in the activity's views by the saved id, which requires the source screen's view to
            // exist again.
            if (button == null) {
                button = (Button) getActivity().findViewById(getArguments().getInt("button_id"));
            }
            View view = inflater.inflate(R.layout.source_button_config_fragment, container, false);

            ((TextView) view.findViewById(R.id.dialog_title)).setText((String) button.getTag());

            textField = (EditText) view.findViewById(R.id.source_button_text);
            // The field starts with the label shown now, whether custom or default.
            textField.setText(button.getText());

            view.findViewById(R.id.source_button_config_confirm_button).setOnClickListener(this);
            view.findViewById(R.id.source_button_config_reject_button).setOnClickListener(this);

            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // A dim amount of 0.6 darkens what is behind the dialog by that fraction, and it only
            // applies with FLAG_DIM_BEHIND set. getDialog is already available here because
            // DialogFragment builds the dialog before the view.
            getDialog().getWindow().getAttributes().dimAmount = 0.6f;
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.source_button_config_confirm_button:
                    saveButtonText();
                    break;
                case R.id.source_button_config_reject_button:
                    dismiss();
                    break;
            }
        }

        /**
         * Stores the text under the same id key that bindSourceButtons reads, shows it on the
         * button at once, then closes. An empty text is stored as well, so the button then shows
         * no label rather than the default. commit writes synchronously before dismiss.
         */
        private void saveButtonText() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            String text = textField.getText().toString();
            editor.putString("" + button.getId(), text);
            button.setText(text);
            editor.commit();
            dismiss();
        }
    }
}
