/*
 * Drives a dialog screen where a user registers an e-mail with the assistant's smart home skill,
 * or removes the registration, through the application's AssistantController. When not registered,
 * the function button submits the e-mail through register. When registered, it calls
 * unregisterDevice. Either way the buttons are disabled until the controller answers through
 * UserRegistrationListener callbacks, which set the registered flag, the buttons, the status text
 * and the e-mail field. A TextWatcher enables the function button whenever the field has text and
 * disables it when the field is empty. Callbacks arrive only between onStart and onStop. The
 * confirm button detaches the listener and finishes the activity.
 */
package com.draviria.remode.ui.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.assistant.AssistantController;
import com.draviria.remode.assistant.UserRegistrationListener;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.remode.util.AppUtils;

/**
 * Fragment used to register or un-register the user for the assistant's smart home skill.
 */
public class RegisterUserFragment extends Fragment implements TextWatcher, View.OnClickListener, UserRegistrationListener {
    /**
     * A click submits the typed e-mail or unregisters, depending on registered.
     */
    private Button functionButton;
    private Button confirmButton;
    private TextSwitcher statusSwitcher;
    /**
     * Holds the e-mail to register. It is hidden once registered and locked while a registration
     * is running.
     */
    private EditText emailField;

    /**
     * Set only by showUserRegistered and showUserNotRegistered. It stays false until a callback
     * arrives, so the function button first submits the e-mail.
     */
    private boolean registered = false;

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
     * Hides the keyboard and registers the entered e-mail, if any.
     */
    private void submitEmail() {
        // The keyboard is hidden even when the field is empty; in that case nothing is sent and
        // the buttons keep their state.
        AppUtils.hideKeyboard(getActivity(), emailField);
        String email = emailField.getText().toString();

        if (!TextUtils.isEmpty(email)) {

            // Lock the email field while registering
            emailField.setEnabled(false);

            // Register the email
            registrationManager.register(email, AppUtils.getOrCreateAppId(getActivity()));
            // Both buttons stay disabled until onUserRegistrationStarted or another callback
            // redraws the state.
            setButtonsEnabled(false);
        }
    }

    /**
     * Displays the "not registered" state.
     */
    private void showUserNotRegistered() {
        confirmButton.setEnabled(true);
        // The function button is disabled here even if the field still holds text; typing enables
        // it again through afterTextChanged.
        functionButton.setEnabled(false);
        functionButton.setText(R.string.assistant_register_button);
        confirmButton.setText(R.string.assistant_confirm_button);
        this.registered = false;
        statusSwitcher.setText(Html.fromHtml(getString(R.string.assistant_status_text_user_not_registered)));
        emailField.setVisibility(View.VISIBLE);
        emailField.setEnabled(true);
    }

    /**
     * Displays the "registered" state.
     */
    private void showUserRegistered() {
        setButtonsEnabled(true);
        functionButton.setText(R.string.assistant_unregister_button);
        confirmButton.setText(R.string.assistant_confirm_button);
        this.registered = true;
        statusSwitcher.setText(Html.fromHtml(getString(R.string.assistant_status_text_registered)));
        // INVISIBLE, unlike GONE, keeps the field's space in the layout.
        emailField.setVisibility(View.INVISIBLE);
        emailField.setEnabled(true);
    }

    /* listeners */

    @Override
    public void afterTextChanged(Editable s) {
        // TextUtils.isEmpty is true for null and zero length. An empty field disables the function
        // button and any text enables it, whatever the value of registered.
        functionButton.setEnabled(!TextUtils.isEmpty(s));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_button:
                // The listener is removed first, so later results no longer reach these views
                // while the activity finishes.
                registrationManager.removeUserListener(this, AppUtils.getOrCreateAppId(getActivity()));
                // Unregister the user if not registered
                if (!registered) {
                    // While not registered, including during a registration in progress, confirm
                    // also calls unregisterDevice with the app id.
                    registrationManager.unregisterDevice(AppUtils.getOrCreateAppId(getActivity()));
                }
                getActivity().finish();
                break;

            case R.id.function_button:
                if (registered) {
                    // Unregister the user
                    registrationManager.unregisterDevice(AppUtils.getOrCreateAppId(getActivity()));
                    // The buttons stay disabled until a controller callback enables them again.
                    setButtonsEnabled(false);
                } else {
                    // submitEmail disables the buttons only when the field holds text.
                    submitEmail();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.theme_dialog_remote));

        View v = inflater.inflate(R.layout.assistant_register_user_fragment, container, false);

        functionButton = (Button) v.findViewById(R.id.function_button);
        functionButton.setOnClickListener(this);

        confirmButton = (Button) v.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);

        emailField = (EditText) v.findViewById(R.id.register_user_email);
        emailField.addTextChangedListener(this);
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Next action only hides the keyboard and consumes the event; submitting still
                // needs the function button.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    AppUtils.hideKeyboard(getActivity(), emailField);
                    return true;
                }

                // Other actions return false, so the editor's default handling applies.
                return false;
            }
        });

        statusSwitcher = (TextSwitcher) v.findViewById(R.id.status_text);
        registrationManager = ((RemoteApplication) getActivity().getApplication()).getAssistantController();

        // Both buttons start disabled; the state callbacks and the text watcher enable them.
        setButtonsEnabled(false);

        ((TextView) v.findViewById(R.id.dialog_title)).setText(R.string.assistant_register_smart_home_skill_title);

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
        registrationManager.addUserListener(this, AppUtils.getOrCreateAppId(getActivity()));
    }

    @Override
    public void onStop() {
        super.onStop();

        registrationManager.removeUserListener(this, AppUtils.getOrCreateAppId(getActivity()));
    }

    /**
     * Displays the "registration started" layout.
     */
    @Override
    public void onUserRegistrationStarted() {
        // Turns confirm into cancel and locks the function button and the e-mail field. The field
        // stays visible with the submitted address until a registered or unregistered callback
        // arrives.
        statusSwitcher.setText(Html.fromHtml(getString(R.string.assistant_status_text_register_user_hint)));
        confirmButton.setEnabled(true);
        confirmButton.setText(R.string.assistant_cancel_button);
        functionButton.setEnabled(false);
        emailField.setEnabled(false);
        emailField.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUserRegistered() {
        showUserRegistered();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    @Override
    public void onUserUnregistered() {
        showUserNotRegistered();
    }
}
