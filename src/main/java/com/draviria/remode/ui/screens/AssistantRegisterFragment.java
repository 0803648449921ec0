/*
 * Drives a dialog screen that registers the device with the assistant's custom skill, or removes
 * it, through the application's AssistantController. A click on the function button calls
 * startRegistration or unregisterUser with the id from AppUtils.getOrCreateAppId and disables both
 * buttons. The controller answers through the DeviceRegistrationListener callbacks, which redraw
 * the buttons and status text and set the registered flag. The listener is attached only between
 * onStart and onStop, so onCreateView must already have set registrationManager and the views. The
 * confirm button detaches the listener and finishes the activity.
 */
package com.draviria.remode.ui.screens;

import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.assistant.AssistantController;
import com.draviria.remode.assistant.DeviceRegistrationListener;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.remode.util.AppUtils;

/**
 * Fragment used to register or un-register the device for the assistant's custom skill.
 */
public class AssistantRegisterFragment extends BannerAdFragment implements View.OnClickListener, DeviceRegistrationListener {
    /**
     * Its label and its action follow registered: a click registers when the flag is false and
     * unregisters when it is true.
     */
    private Button functionButton;
    /**
     * Closes the screen; onRegistrationStarted relabels it as cancel while a registration code is
     * shown.
     */
    private Button confirmButton;
    private TextSwitcher statusSwitcher;

    /**
     * Changed only by showRegistered and showNotRegistered. It starts false, so before any
     * callback the function button starts a registration.
     */
    private boolean registered = false;

    /**
     * Set in onCreateView from the application, before onStart attaches this fragment as a
     * listener.
     */
    private AssistantController registrationManager;

    /**
     * Enables or disables the "function" button and the "confirm" button.
     *
     * @param enabled {@link Boolean} indicating if the buttons should be enabled or disabled.
     */
    private void setButtonsEnabled(boolean enabled) {
        functionButton.setEnabled(enabled);
        confirmButton.setEnabled(enabled);
    }

    /**
     * Displays the "not registered" state.
     */
    private void showNotRegistered() {
        setButtonsEnabled(true);
        functionButton.setText(R.string.assistant_register_button);
        confirmButton.setText(R.string.assistant_confirm_button);
        this.registered = false;
        statusSwitcher.setText(Html.fromHtml(getString(R.string.assistant_status_text_device_not_registered)));
    }

    /**
     * Displays the "registered" state.
     */
    private void showRegistered() {
        setButtonsEnabled(true);
        functionButton.setText(R.string.assistant_unregister_button);
        confirmButton.setText(R.string.assistant_confirm_button);
        this.registered = true;
        statusSwitcher.setText(Html.fromHtml(getString(R.string.assistant_status_text_registered)));
    }

    @Override
    public void onDeviceRegistered() {
        showRegistered();
    }

    @Override
    public void onRegistrationStarted(String registrationCode) {
        // The registration code is formatted into the hint text. Only the confirm button, now
        // labelled cancel, stays usable until onDeviceRegistered or onDeviceUnregistered redraws
        // the state.
        statusSwitcher.setText(Html.fromHtml(getString(R.string.assistant_status_text_register_device_hint, registrationCode)));
        confirmButton.setEnabled(true);
        confirmButton.setText(R.string.assistant_cancel_button);
        functionButton.setEnabled(false);
    }

    @Override
    public void onDeviceUnregistered() {
        showNotRegistered();
    }

    /* listeners */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_button:
                // The listener is removed first, so later results no longer reach this fragment
                // while the activity finishes.
                registrationManager.removeDeviceListener(this, AppUtils.getOrCreateAppId(getActivity()));
                // Unregister if not registered
                if (!registered) {
                    // registered is still false while a registration is in progress, so cancelling
                    // at that point also calls unregisterUser.
                    registrationManager.unregisterUser(AppUtils.getOrCreateAppId(getActivity()));
                }
                getActivity().finish();
                break;

            case R.id.function_button:
                if (registered) {
                    // Unregister the device
                    registrationManager.unregisterUser(AppUtils.getOrCreateAppId(getActivity()));
                } else {
                    // Register the device
                    registrationManager.startRegistration(AppUtils.getOrCreateAppId(getActivity()));
                }
                // Both buttons stay disabled until a controller callback reports the result and
                // enables them again.
                setButtonsEnabled(false);
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through the cloned inflater styles the views with theme_dialog_remote instead
        // of the host activity's theme.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.theme_dialog_remote));

        View v = inflater.inflate(R.layout.assistant_register_fragment, container, false);

        functionButton = (Button) v.findViewById(R.id.function_button);
        functionButton.setOnClickListener(this);

        confirmButton = (Button) v.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);

        statusSwitcher = (TextSwitcher) v.findViewById(R.id.status_text);

        loadBanner(v, AdPlacement.ASSISTANT_BANNER);
        registrationManager = ((RemoteApplication) getActivity().getApplication()).getAssistantController();

        // Buttons start disabled; only the state callbacks enable them.
        setButtonsEnabled(false);

        ((TextView) v.findViewById(R.id.dialog_title)).setText(R.string.assistant_register_custom_skill_title);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Lock the back press depending on the network availability
        FragmentScreenActivity fragmentActivity = (FragmentScreenActivity) getActivity();
        // The back press is locked while a network is available and left unlocked when offline.
        fragmentActivity.setBackPressLocked(AppUtils.isNetworkAvailable(fragmentActivity));
        // The listener is keyed by the app id and paired with the removal in onStop.
        registrationManager.addDeviceListener(this, AppUtils.getOrCreateAppId(getActivity()));
    }

    @Override
    public void onStop() {
        super.onStop();

        registrationManager.removeDeviceListener(this, AppUtils.getOrCreateAppId(getActivity()));
    }
}
