/*
 * Central IR setup screen for four device slots: TV, cable box, hi-fi and media player. Each slot
 * has a setup button that shows the chosen manufacturer and model, a power icon, and a delete
 * control. Tapping the power icon toggles the enabled state, and a long press sends a power-off
 * signal. Setup opens IrDeviceSelectionFragment with this fragment as its target; the choice comes
 * back through onDeviceSelected, which starts a download whose DownloadListener callbacks,
 * registered only between onStart and onStop, put the profile into the shared CachedIrStore and
 * refresh the buttons. Confirm either makes IR the active remote device or releases IR, then
 * finishes the activity after an interstitial.
 */
package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdManager;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.config.IrSignal;
import com.draviria.remode.config.payload.CachedIrStore;
import com.draviria.remode.config.payload.DeviceProfile;
import com.draviria.remode.config.payload.IrController;
import com.draviria.remode.data.DownloadListener;
import com.draviria.remode.data.RemoteDataSource;
import com.draviria.remode.device.DeviceType;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.model.DeviceInfo;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.remode.util.DeviceTypeStore;

import java.util.ArrayList;

public class IrSetupFragment extends BannerAdFragment implements View.OnClickListener,
        View.OnLongClickListener, DownloadListener {

    private Context context;
    private Button tvSetupButton;
    private Button cableSetupButton;
    private Button hifiSetupButton;
    private Button playerSetupButton;
    private ImageButton tvPowerButton;
    private ImageButton cablePowerButton;
    private ImageButton hifiPowerButton;
    private ImageButton playerPowerButton;
    private View tvDeleteView;
    private View cableDeleteView;
    private View hifiDeleteView;
    private View playerDeleteView;
    private View configureView;
    private View confirmView;
    private RemoteDataSource dataSource;
    private IrController irController;
    /**
     * This is the same object as irController's provider, and IrKeySetupFragment reads it too.
     */
    private CachedIrStore irStore;
    private TextView downloadCounterView;
    private RemoteController remoteController;

    /**
     * Refreshes every label and power icon from irStore. It runs after the view is built, after a
     * download succeeds and after a delete.
     */
    private void updateAllButtons() {
        updateDeviceLabel(tvSetupButton, DeviceType.TV);
        updateDeviceLabel(cableSetupButton, DeviceType.CABLE_BOX);
        updateDeviceLabel(hifiSetupButton, DeviceType.HIFI);
        updateDeviceLabel(playerSetupButton, DeviceType.MEDIA);
        updatePowerIcon(tvPowerButton, DeviceType.TV);
        updatePowerIcon(cablePowerButton, DeviceType.CABLE_BOX);
        updatePowerIcon(hifiPowerButton, DeviceType.HIFI);
        updatePowerIcon(playerPowerButton, DeviceType.MEDIA);
    }

    private void updateDeviceLabel(Button button, DeviceType deviceType) {
        if (button == null || irStore == null) return;
        final DeviceProfile store = irStore.getStore(deviceType);
        if (store != null) {
            // A profile whose manufacturer is "X" and model is "Y" is shown as "X - Y".
            button.setText(store.getManufacturer() + " - " + store.getModel());
        } else {
            button.setText(R.string.ir_device_no_selection);
        }
    }

    private void updatePowerIcon(ImageButton button, DeviceType deviceType) {
        if (button == null || irStore == null) return;
        final DeviceProfile store = irStore.getStore(deviceType);
        // The icon is online only when a profile exists, is not empty and is enabled. Every other
        // case, including a missing profile, shows offline.
        if (store != null && !store.isEmpty()) {
            button.setImageResource(store.isEnabled() ? R.drawable.shutdown_online
                    : R.drawable.shutdown_offline);
        } else {
            button.setImageResource(R.drawable.shutdown_offline);
        }
    }

    /**
     * Sets temporary text such as "loading" or "no selection" on one slot without touching the
     * store.
     */
    private void setButtonText(DeviceType deviceType, String value) {
        Button button = null;
        switch (deviceType) {
            case TV:
                button = tvSetupButton;
                break;
            case CABLE_BOX:
                button = cableSetupButton;
                break;
            case HIFI:
                button = hifiSetupButton;
                break;
            case MEDIA:
                button = playerSetupButton;
                break;
        }
        if (button != null) button.setText(value);
    }

    private void openDeviceSelection(String deviceType) {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        final Bundle bundle = new Bundle();
        // IrDeviceSelectionFragment reads this key back in onItemClick and returns the value to
        // onDeviceSelected.
        bundle.putString("request_device_type", deviceType);
        // preselects the matching type filter in the selection screen
        bundle.putBoolean(deviceType, true);
        final IrDeviceSelectionFragment fragment = new IrDeviceSelectionFragment();
        // Setting the target is what lets the selection screen reach onDeviceSelected through
        // getTargetFragment.
        fragment.setTargetFragment(this, 0);
        fragment.setArguments(bundle);
        // The transaction is added to the back stack so that popBackStack in the child screen
        // returns here. onCreateView then runs again and refreshes the buttons.
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack("InfraRedDeviceSelectionFragment");
        transaction.commit();
    }

    private void openKeySetup() {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        final IrKeySetupFragment fragment = new IrKeySetupFragment();
        fragment.setTargetFragment(this, 0);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack("InfraredKeySetupFragment");
        transaction.commit();
    }

    /**
     * Does nothing when the type has no profile or the profile is empty. Otherwise it flips both
     * the in-memory profile and the flag in DeviceTypeStore, so the two stay equal. Callers
     * refresh the icon themselves.
     */
    private void togglePower(DeviceType deviceType) {
        final DeviceProfile store = irStore.getStore(deviceType);
        if (store == null || store.isEmpty()) return;
        final boolean status = store.isEnabled();
        store.setEnabled(!status);
        DeviceTypeStore.setEnabled(context, deviceType, !status);
    }

    /**
     * The result of reloadDevice chooses the path. If true, any active non-IR device is
     * disconnected, irStore is installed again as the controller's provider, and the IR device
     * becomes the active device. If false, IR is released when it is the active device. The screen
     * finishes either way.
     */
    private void onConfirm() {
        if (irStore.reloadDevice(context)) {
            disconnectNetworkDevice();
            irController.setProvider(irStore);
            remoteController.setDevice(RemoteDevice.getIRDevice());
        } else {
            releaseInfraRed();
        }
        finishSetup();
    }

    private boolean powerOffDevice(DeviceType deviceType) {
        final DeviceProfile store = irStore.getStore(deviceType);
        if (store == null || store.isEmpty()) return false;
        // Only the first power-off signal is sent. The method returns true whenever such a signal
        // exists, even if sending threw, so the long press counts as handled. On false, Android
        // still delivers the release as a normal click, which toggles power.
        final ArrayList<IrSignal> signals = store.getSignals(RemoteKey.KEY_POWEROFF);
        if (signals != null && signals.size() > 0) {
            try {
                irController.sendSignal(signals.get(0));
            } catch (Exception e) {
                // ignore silently
            }
            return true;
        }
        return false;
    }

    /**
     * Only a non-IR device is disconnected. An active IR device is left as it is, because
     * onConfirm makes IR active next.
     */
    private void disconnectNetworkDevice() {
        final RemoteDevice activeDevice = remoteController.getDevice();
        if (activeDevice != null && !activeDevice.isInfraRedDevice()) {
            remoteController.disconnect();
        }
    }

    /**
     * Removes the profile from the in-memory store and from DeviceTypeStore, then refreshes all
     * slots.
     */
    private void deleteDevice(DeviceType deviceType) {
        irStore.removeStore(deviceType);
        DeviceTypeStore.deleteDevice(context, deviceType);
        updateAllButtons();
    }

    /**
     * Releases the IR controller only while an IR device is the active device.
     */
    private void releaseInfraRed() {
        final RemoteDevice activeDevice = remoteController.getDevice();
        if (activeDevice != null && activeDevice.isInfraRedDevice()) {
            irController.release();
        }
    }

    private void finishSetup() {
        // The interstitial is requested with the application context before the activity finishes.
        AdManager.showInterstitial(context, AdPlacement.CONNECTION_INTERSTITIAL);
        getActivity().finish();
    }

    @Override
    public void onDownloadFailed(DeviceType deviceType) {
        // The isAdded check guards callbacks that arrive after detach, because getString needs an
        // attached fragment.
        if (isAdded()) {
            setButtonText(deviceType, getString(R.string.ir_device_no_selection));
        }
    }

    @Override
    public void onDownloadSucceeded(DeviceType deviceType, DeviceProfile profile) {
        if (isAdded()) {
            // The downloaded profile replaces any existing one for that type. The download count
            // is then incremented under the profile's label.
            irStore.putStore(deviceType, profile);
            updateAllButtons();
            dataSource.incrementIrDownloadCount(profile.getLabel());
        }
    }

    @Override
    public void onDownloadCountChanged(final Integer count) {
        // This callback can arrive off the UI thread, so the view update is posted with
        // runOnUiThread. A count of zero or less hides the counter.
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || !isAdded()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (count > 0) {
                    downloadCounterView.setVisibility(View.VISIBLE);
                    downloadCounterView.setText(String.valueOf(count));
                } else {
                    downloadCounterView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * deviceType must be a DeviceType constant name, or valueOf throws IllegalArgumentException.
     * The slot shows the loading text until onDownloadSucceeded or onDownloadFailed replaces it.
     */
    public void onDeviceSelected(String deviceType, DeviceInfo configHeader) {
        final DeviceType type = DeviceType.valueOf(deviceType);
        setButtonText(type, getString(R.string.ir_device_loading));
        dataSource.downloadIrConfig(type, configHeader, this, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity.getApplicationContext();
        final RemoteApplication application = (RemoteApplication) activity.getApplication();
        dataSource = application.getRemoteDataSource();
        irController = application.getIrController();
        // The provider must be a CachedIrStore. The same instance is given back to setProvider on
        // confirm.
        irStore = (CachedIrStore) irController.getProvider();
        remoteController = application.getRemoteController();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ir_setup_confirm_button:
                onConfirm();
                break;
            case R.id.ir_setup_configure_button:
                openKeySetup();
                break;
            case R.id.ir_device_tv_power:
                togglePower(DeviceType.TV);
                updatePowerIcon(tvPowerButton, DeviceType.TV);
                break;
            case R.id.ir_device_tv_delete:
                deleteDevice(DeviceType.TV);
                break;
            case R.id.ir_device_tv_setup_button:
                openDeviceSelection(DeviceType.TV.name());
                break;
            case R.id.ir_device_cable_box_power:
                togglePower(DeviceType.CABLE_BOX);
                updatePowerIcon(cablePowerButton, DeviceType.CABLE_BOX);
                break;
            case R.id.ir_device_cable_box_delete:
                deleteDevice(DeviceType.CABLE_BOX);
                break;
            case R.id.ir_device_cable_box_setup_button:
                openDeviceSelection(DeviceType.CABLE_BOX.name());
                break;
            case R.id.ir_device_audio_power:
                togglePower(DeviceType.HIFI);
                updatePowerIcon(hifiPowerButton, DeviceType.HIFI);
                break;
            case R.id.ir_device_audio_delete:
                deleteDevice(DeviceType.HIFI);
                break;
            case R.id.ir_device_audio_setup_button:
                openDeviceSelection(DeviceType.HIFI.name());
                break;
            case R.id.ir_device_player_power:
                togglePower(DeviceType.MEDIA);
                updatePowerIcon(playerPowerButton, DeviceType.MEDIA);
                break;
            case R.id.ir_device_player_delete:
                deleteDevice(DeviceType.MEDIA);
                break;
            case R.id.ir_device_player_setup_button:
                openDeviceSelection(DeviceType.MEDIA.toString());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated through a themed clone of the inflater, so its views take the
        // theme_dialog_remote style.
        final ContextThemeWrapper cthw = new ContextThemeWrapper(getActivity(), R.style.theme_dialog_remote);
        final LayoutInflater localInflater = inflater.cloneInContext(cthw);
        final View contentView = localInflater.inflate(R.layout.ir_setup_fragment, container, false);
        loadBanner(contentView, AdPlacement.IR_SETUP_BANNER);
        tvSetupButton = (Button) contentView.findViewById(R.id.ir_device_tv_setup_button);
        tvSetupButton.setOnClickListener(this);
        cableSetupButton = (Button) contentView.findViewById(R.id.ir_device_cable_box_setup_button);
        cableSetupButton.setOnClickListener(this);
        hifiSetupButton = (Button) contentView.findViewById(R.id.ir_device_audio_setup_button);
        hifiSetupButton.setOnClickListener(this);
        playerSetupButton = (Button) contentView.findViewById(R.id.ir_device_player_setup_button);
        playerSetupButton.setOnClickListener(this);
        tvPowerButton = (ImageButton) contentView.findViewById(R.id.ir_device_tv_power);
        // Power buttons take both listeners: a tap toggles the enabled state and a long press
        // sends power-off.
        tvPowerButton.setOnLongClickListener(this);
        tvPowerButton.setOnClickListener(this);
        cablePowerButton = (ImageButton) contentView.findViewById(R.id.ir_device_cable_box_power);
        cablePowerButton.setOnLongClickListener(this);
        cablePowerButton.setOnClickListener(this);
        hifiPowerButton = (ImageButton) contentView.findViewById(R.id.ir_device_audio_power);
        hifiPowerButton.setOnLongClickListener(this);
        hifiPowerButton.setOnClickListener(this);
        playerPowerButton = (ImageButton) contentView.findViewById(R.id.ir_device_player_power);
        playerPowerButton.setOnLongClickListener(this);
        playerPowerButton.setOnClickListener(this);
        tvDeleteView = contentView.findViewById(R.id.ir_device_tv_delete);
        tvDeleteView.setOnClickListener(this);
        cableDeleteView = contentView.findViewById(R.id.ir_device_cable_box_delete);
        cableDeleteView.setOnClickListener(this);
        hifiDeleteView = contentView.findViewById(R.id.ir_device_audio_delete);
        hifiDeleteView.setOnClickListener(this);
        playerDeleteView = contentView.findViewById(R.id.ir_device_player_delete);
        playerDeleteView.setOnClickListener(this);
        configureView = contentView.findViewById(R.id.ir_setup_configure_button);
        configureView.setOnClickListener(this);
        confirmView = contentView.findViewById(R.id.ir_setup_confirm_button);
        confirmView.setOnClickListener(this);
        downloadCounterView = (TextView) contentView.findViewById(R.id.configuration_download_counter);
        updateAllButtons();
        return contentView;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.ir_device_tv_power:
                return powerOffDevice(DeviceType.TV);
            case R.id.ir_device_cable_box_power:
                return powerOffDevice(DeviceType.CABLE_BOX);
            case R.id.ir_device_audio_power:
                return powerOffDevice(DeviceType.HIFI);
            case R.id.ir_device_player_power:
                return powerOffDevice(DeviceType.MEDIA);
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((FragmentScreenActivity) getActivity()).setBackPressLocked(true);
        // Downloads that finish while this fragment is stopped are not delivered here, because
        // onStop removes the listener.
        dataSource.addDownloadListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        dataSource.removeDownloadListener(this);
    }
}
