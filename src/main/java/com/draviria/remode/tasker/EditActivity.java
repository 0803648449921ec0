/*
 * Editing screen for the automation plug-in. Three radio buttons choose a channel number, an input
 * source or a remote command, and OK returns the chosen TvCommand bundle plus a readable blurb.
 * The spinners index into TvCommand by position: source entries map straight to the first
 * ordinals, and command entries are offset by the number of source entries. On first creation an
 * incoming bundle restores the matching mode and selection, and onClick keeps the mode field and
 * the enabled widgets in step.
 */
package com.draviria.remode.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.draviria.R;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.ui.StringSpinnerAdapter;

public final class EditActivity extends Activity implements View.OnClickListener {

    private enum Mode {
        MODE_CHANNEL,
        MODE_SOURCE,
        MODE_COMMAND;
    }

    /**
     * Starts as MODE_CHANNEL in onCreate and changes only through setMode; buildResultBundle,
     * getPrefix and getInputText all switch on it.
     */
    private Mode mode;
    private RadioButton channelRadio;
    private RadioButton commandRadio;
    private RadioButton sourceRadio;
    private EditText channelText;
    private Spinner commandSpinner;
    private Spinner sourceSpinner;

    private Bundle buildResultBundle() {
        Bundle bundle = new Bundle();
        switch (mode) {
            case MODE_CHANNEL:
                bundle = CommandBundles.createBundle(this, TvCommand.TV_COMMAND_CHANNEL, getInputText());
                break;
            case MODE_COMMAND:
                // Command spinner entries follow the source entries in TvCommand order, so the
                // position is offset by the source count; with eight source entries, position 0
                // maps to ordinal 8, TV_COMMAND_TURN_OFF_TV.
                TvCommand command = TvCommand.values()[commandSpinner.getSelectedItemPosition()
                        + sourceSpinner.getAdapter().getCount()];
                bundle = CommandBundles.createBundle(this, command, null);
                break;
            case MODE_SOURCE:
                // Source entries start at ordinal 0, so the spinner position is the ordinal;
                // position 4 gives TV_COMMAND_SOURCE_TV.
                TvCommand sourceCommand = TvCommand.values()[sourceSpinner.getSelectedItemPosition()];
                bundle = CommandBundles.createBundle(this, sourceCommand, null);
                break;
            default:
                break;
        }
        return bundle;
    }

    private void setMode(Mode mode) {
        this.mode = mode;
    }

    private boolean isSourceIndex(int index) {
        // Ordinals below the source spinner's entry count are treated as sources.
        return (index < sourceSpinner.getAdapter().getCount());
    }

    private String getPrefix() {
        String prefix = null;
        switch (mode) {
            case MODE_CHANNEL:
                prefix = getString(R.string.tasker_plugin_prefix_channel);
                break;
            case MODE_COMMAND:
                prefix = getString(R.string.tasker_plugin_prefix_command);
                break;
            case MODE_SOURCE:
                prefix = getString(R.string.tasker_plugin_prefix_source);
                break;
            default:
                break;
        }
        return prefix;
    }

    private String getInputText() {
        String inputText = null;
        switch (mode) {
            case MODE_CHANNEL:
                // In channel mode the raw text becomes the bundle data; in the other modes the
                // selected label only feeds the blurb.
                inputText = channelText.getText().toString();
                break;
            case MODE_COMMAND:
                inputText = (String) commandSpinner.getSelectedItem();
                break;
            case MODE_SOURCE:
                inputText = (String) sourceSpinner.getSelectedItem();
                break;
            default:
                break;
        }
        return inputText;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tasker_plugin_channel_radio_button) {
            setMode(Mode.MODE_CHANNEL);
            commandSpinner.setEnabled(false);
            sourceSpinner.setEnabled(false);
            channelText.setEnabled(true);
        } else if (id == R.id.tasker_plugin_source_radio_button) {
            setMode(Mode.MODE_SOURCE);
            commandSpinner.setEnabled(false);
            sourceSpinner.setEnabled(true);
            channelText.setEnabled(false);
        } else if (id == R.id.tasker_plugin_command_radio_button) {
            setMode(Mode.MODE_COMMAND);
            commandSpinner.setEnabled(true);
            sourceSpinner.setEnabled(false);
            channelText.setEnabled(false);
        } else if (id == R.id.tasker_plugin_cancel_button) {
            // Cancel returns an empty intent with RESULT_CANCELED and builds no bundle.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else if (id == R.id.tasker_plugin_ok_button) {
            Intent result = new Intent();
            // Returns the command bundle under the host's bundle key, plus a summary made of the
            // prefix, a space and the input text, for example the channel prefix followed by 12.
            result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", buildResultBundle());
            result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getPrefix()
                    + " " + getInputText());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra may be absent; hasCommand below rejects a null bundle.
        Bundle originalBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        setContentView(R.layout.tasker_edit_plugin_layout);
        channelRadio = findViewById(R.id.tasker_plugin_channel_radio_button);
        // Channel mode is the default until an incoming bundle selects another mode.
        setMode(Mode.MODE_CHANNEL);
        channelRadio.setOnClickListener(this);
        channelText = findViewById(R.id.tasker_plugin_channel_textfield);
        commandRadio = findViewById(R.id.tasker_plugin_command_radio_button);
        commandRadio.setOnClickListener(this);
        commandSpinner = findViewById(R.id.tasker_plugin_command_spinner);

        ArrayAdapter<String> adapter = new StringSpinnerAdapter(this,
                0, getResources().getStringArray(R.array.tasker_commands));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        commandSpinner.setAdapter(adapter);
        // Both spinners start disabled because channel mode is the default; onClick enables the
        // one for the chosen mode.
        commandSpinner.setEnabled(false);
        sourceRadio = findViewById(R.id.tasker_plugin_source_radio_button);
        sourceRadio.setOnClickListener(this);
        sourceSpinner = findViewById(R.id.tasker_plugin_source_spinner);
        adapter = new StringSpinnerAdapter(this, 0,
                getResources().getStringArray(R.array.tasker_sources));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sourceSpinner.setAdapter(adapter);
        sourceSpinner.setEnabled(false);
        View cancelButton = findViewById(R.id.tasker_plugin_cancel_button);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        View okButton = findViewById(R.id.tasker_plugin_ok_button);
        if (okButton != null) {
            okButton.setOnClickListener(this);
        }
        // Restores from the incoming bundle only on first creation, so a recreated activity keeps
        // the view state Android restored.
        if (savedInstanceState == null) {
            if (CommandBundles.hasCommand(originalBundle)) {
                int commandId = originalBundle.getInt("com.draviria.remode.extra.COMMAND_ID");
                // A channel command keeps channel mode and only restores the text; hasCommand has
                // already made sure the data key exists.
                if (TvCommand.TV_COMMAND_CHANNEL.ordinal() == commandId) {
                    channelText.setText(originalBundle.getString("com.draviria.remode.extra.COMMAND_DATA"));
                } else if (isSourceIndex(commandId)) {
                    setMode(Mode.MODE_SOURCE);
                    sourceRadio.setChecked(true);
                    commandSpinner.setEnabled(false);
                    sourceSpinner.setEnabled(true);
                    channelText.setEnabled(false);
                    // For sources the ordinal is the spinner position, the reverse of
                    // buildResultBundle.
                    sourceSpinner.setSelection(commandId);
                } else {
                    setMode(Mode.MODE_COMMAND);
                    commandSpinner.setEnabled(true);
                    sourceSpinner.setEnabled(false);
                    channelText.setEnabled(false);
                    commandRadio.setChecked(true);
                    // Subtracts the source count to undo the offset in buildResultBundle; with
                    // eight sources, ordinal 12 selects position 4.
                    commandSpinner.setSelection(commandId - sourceSpinner.getAdapter().getCount());
                }
            }
        }
        // Logged on every creation, including recreation.
        AnalyticsTracker.logTaskerPlugIn();
    }
}
