/*
 * Number pad that turns taps on digit, pre-channel and teletext keys into commands on the app's
 * shared RemoteController, and lets the user type text and send it. The controller and context
 * come from the one-argument constructor or from onAttach. onCreateView inflates the pad, wires
 * each key to onClick and keeps the text field and the send and clear buttons. refreshEnabledState
 * turns those three views off when the current device is infrared and on otherwise; it is public,
 * so callers can run it again. When a command throws, the pad fetches the controller again from
 * the application.
 */
package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.RemoteController;

public class NumberPadFragment extends Fragment implements View.OnClickListener {

    /**
     * Taken from RemoteApplication, and looked up again after a command throws.
     */
    private RemoteController remote;
    /**
     * Kept from onCreateView so refreshEnabledState can toggle them. They are null until then,
     * which is why that method checks each one.
     */
    private EditText inputField;
    private View clearButton;
    private View sendButton;
    private Context context;

    // empty constructor needed, do not delete!
    public NumberPadFragment() {
        super();
    }

    /**
     * The controller is fetched once here. After the empty constructor, onAttach sets both context
     * and remote.
     */
    public NumberPadFragment(Context context) {
        this.context = context;
        this.remote = ((RemoteApplication) context.getApplicationContext()).getRemoteController();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Also sets both for a pad that the system re-creates through the empty constructor.
        context = activity.getApplicationContext();
        remote = ((RemoteApplication) context).getRemoteController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.num_control_pad, container, false);

        inputField = (EditText) view.findViewById(R.id.smart_edit_text);

        bindKeys(view);
        // The pad's views exist only now, so the IR rule is applied here too.
        if (remote != null) {
            refreshEnabledState();
        }
        return view;
    }

    /**
     * All fourteen views share this fragment as their click listener, and onClick tells them apart
     * by view id. The send and clear buttons are also stored for the enable toggle.
     */
    private void bindKeys(View view) {
        view.findViewById(R.id.channel_key0).setOnClickListener(this);
        view.findViewById(R.id.channel_key1).setOnClickListener(this);
        view.findViewById(R.id.channel_key2).setOnClickListener(this);
        view.findViewById(R.id.channel_key3).setOnClickListener(this);
        view.findViewById(R.id.channel_key4).setOnClickListener(this);
        view.findViewById(R.id.channel_key5).setOnClickListener(this);
        view.findViewById(R.id.channel_key6).setOnClickListener(this);
        view.findViewById(R.id.channel_key7).setOnClickListener(this);
        view.findViewById(R.id.channel_key8).setOnClickListener(this);
        view.findViewById(R.id.channel_key9).setOnClickListener(this);
        view.findViewById(R.id.channel_key_pre_ch).setOnClickListener(this);
        view.findViewById(R.id.channel_key_txt).setOnClickListener(this);
        sendButton = view.findViewById(R.id.button_send_text);
        sendButton.setOnClickListener(this);
        clearButton = view.findViewById(R.id.button_clear_text);
        clearButton.setOnClickListener(this);
    }

    /**
     * Sends only text that TextUtils does not count as empty. If sending throws, the exception is
     * swallowed and the controller is fetched again, so the next tap uses the new instance. The
     * typed text stays in the field either way.
     */
    private void sendText() {
        String text = inputField.getText().toString();
        if(!TextUtils.isEmpty(text)) {
            try {
                remote.sendText(text);
            } catch (Exception e) {
                remote = ((RemoteApplication) context.getApplicationContext()).getRemoteController();
            }
        }
    }

    private void clearText() {
        inputField.setText("");
    }

    /**
     * Maps each view id to one controller call. Digits go through sendDigit with the matching
     * number, so channel_key7 sends 7. Any exception is caught and the controller is fetched
     * again, but only when context is set. The failed press is not retried.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.channel_key0:
                    remote.sendDigit(0);
                    break;
                case R.id.channel_key1:
                    remote.sendDigit(1);
                    break;
                case R.id.channel_key2:
                    remote.sendDigit(2);
                    break;
                case R.id.channel_key3:
                    remote.sendDigit(3);
                    break;
                case R.id.channel_key4:
                    remote.sendDigit(4);
                    break;
                case R.id.channel_key5:
                    remote.sendDigit(5);
                    break;
                case R.id.channel_key6:
                    remote.sendDigit(6);
                    break;
                case R.id.channel_key7:
                    remote.sendDigit(7);
                    break;
                case R.id.channel_key8:
                    remote.sendDigit(8);
                    break;
                case R.id.channel_key9:
                    remote.sendDigit(9);
                    break;
                case R.id.channel_key_txt:
                    remote.sendTtxMix();
                    break;
                case R.id.channel_key_pre_ch:
                    remote.sendPreCh();
                    break;
                case R.id.button_send_text:
                    sendText();
                    break;
                case R.id.button_clear_text:
                    clearText();
            }
        } catch (Exception e) {
            if(context != null) {
                remote = ((RemoteApplication) context.getApplicationContext()).getRemoteController();
            }
        }
    }

    /**
     * True when there is no device or the device is not infrared, so with no device the text views
     * stay enabled. It reads remote, so remote must already be set.
     */
    private boolean isNotInfraRed() {
        RemoteDevice remoteDevice = remote.getDevice();
        return remoteDevice == null || !remoteDevice.isInfraRedDevice();
    }

    /**
     * Each view is enabled exactly when isNotInfraRed holds, so text can only be entered and sent
     * for non-infrared devices. The device is read again for each view.
     */
    public void refreshEnabledState() {
        if (inputField != null) {
            inputField.setEnabled(isNotInfraRed());
        }
        if (sendButton != null) {
            sendButton.setEnabled(isNotInfraRed());
        }
        if (clearButton != null) {
            clearButton.setEnabled(isNotInfraRed());
        }
    }
}
