/*
 * Hosts the network TV connection screen. It has a status line, two tabs (automatic search and
 * manual IP entry) backed by a ViewPager, a cancel button and a shared function button. The
 * function button disconnects when the controller is connected; otherwise the click is forwarded
 * to the current tab's fragment. Those pages call back into setButtonEnabled, connectToDevice and
 * connectToHost, which open ConnectionDialog. There the user picks a model series, and the dialog
 * wraps the device, hands it to the controller and marks the state as connecting. Controller
 * events then update the label, colour and button, and save network devices. The fragment
 * registers as a listener in onCreateView and unregisters in onDestroyView or closeDialog.
 */
package com.draviria.remode.ui.screens;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdManager;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.model.BSeriesRemote;
import com.draviria.remode.model.CSeriesRemote;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.model.RemoteDevice.DeviceType;
import com.draviria.remode.model.SamsungRemote;
import com.draviria.remode.model.SamsungTvDevice;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.service.TvEventListener;
import com.draviria.remode.ui.FragmentListPagerAdapter;
import com.draviria.remode.ui.StringSpinnerAdapter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment representing TV discovery part
 */
public class ConnectionFragment extends BannerAdFragment implements View.OnClickListener, TvEventListener {
    /**
     * Kept in step with tabLayout in both directions: a page-change listener moves the tab and a
     * tab listener moves the page.
     */
    private ViewPager pager;
    private TextView stateText;
    /**
     * Shared RemoteController from the application; its events drive the status text and the
     * button state.
     */
    private RemoteController deviceService;
    private TabLayout tabLayout;
    /**
     * onClick casts the page at the selected tab to View.OnClickListener, so every page added here
     * must implement it.
     */
    private android.support.v4.app.FragmentStatePagerAdapter pagerAdapter;
    /**
     * Its label is one of manual, automatic or disconnect. Pages disable it while a search or
     * connection is pending, and controller events re-enable it.
     */
    private Button functionButton;

    public ConnectionFragment() {
    }

    private void showManualButtonLabel() {
        functionButton.setText(R.string.tv_connection_fragment_function_button_manual);
    }

    private void showAutomaticButtonLabel() {
        functionButton.setText(R.string.tv_connection_fragment_function_button_automatic);
    }

    private void showDisconnectButtonLabel() {
        functionButton.setText(R.string.tv_connection_fragment_function_button_disconnect);
    }

    /**
     * Red-or-green style state line. When connected, the host name is included if present; an
     * empty or null name gives the plain connected text. When not connected, the not-connected
     * colour set as the default is kept.
     */
    private void updateConnectionState() {
        if (isAdded()) {
            String messageString;
            int color = R.color.tv_connection_device_not_connected;
            if (deviceService.isConnected()) {
                RemoteDevice device = deviceService.getDevice();
                String deviceName = device.getHostName();
                if (TextUtils.isEmpty(deviceName)) {
                    messageString = getString(R.string.tv_connection_fragment_state_connected);
                } else {
                    // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
                    messageString = getString(R.string.tv_connection_fragment_state_connected_with_device, deviceName);
                }
                color = R.color.tv_connection_device_connected;
            } else {
                messageString = getString(R.string.tv_connection_fragment_state_not_connected);
            }

            // ContextCompat.getColor turns the colour resource id into a colour value for the
            // chosen state.
            stateText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), color));
            stateText.setText(messageString);
        }
    }

    /**
     * Only network devices are saved. An infra-red device, or no device at all, leaves the
     * controller untouched.
     */
    private void saveNetworkDevice() {
        RemoteDevice device = deviceService.getDevice();
        if (device != null && !device.isInfraRedDevice()) {
            deviceService.saveConnectedDevice();
        }
    }

    private void disconnect() {
        deviceService.disconnect();
    }

    /**
     * The listener is removed first so no controller event reaches the fragment while it is being
     * removed. Popping "TVDiscoveryFragment" inclusively drops that entry and everything above it
     * before the activity finishes.
     */
    private void closeDialog() {
        deviceService.removeListener(this);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().remove(this).commit();
        fragmentManager.popBackStack("TVDiscoveryFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getActivity().finish();
    }

    @Override
    public void onDeviceConnected(RemoteDevice device) {
        // Re-enables the button a page disabled, offers disconnect, refreshes the status line and
        // stores the device if it is a network device.
        setButtonEnabled(true);
        showDisconnectButtonLabel();
        updateConnectionState();
        saveNetworkDevice();
    }

    /**
     * Called by the manual page with an already validated IP string. An UnknownHostException is
     * swallowed, so in that case no dialog opens.
     */
    void connectToHost(String host) {
        try {
            AnalyticsTracker.logNetworkManual();
            // Only the address is set here; the dialog later wraps this device in the class for
            // the chosen series.
            RemoteDevice device = new SamsungTvDevice();
            device.setIpAddress(InetAddress.getByName(host));
            showConnectionDialog(device);
        } catch (UnknownHostException ignored) {
            // IGNORED
        }
    }

    @Override
    public void onDevicesFound(List<RemoteDevice> devices) {
        // Re-enables the button the automatic page disabled when it started the search.
        setButtonEnabled(true);
    }

    void setButtonEnabled(boolean enabled) {
        functionButton.setEnabled(enabled);
    }

    @Override
    public void onSearchStarted() {
        updateConnectionState();
        // Position 0 is the automatic tab and 1 the manual one, matching the order tabs and pages
        // are added in onCreateView.
        if (tabLayout.getSelectedTabPosition() == 0) {
            showAutomaticButtonLabel();
        } else {
            showManualButtonLabel();
        }
    }

    void connectToDevice(RemoteDevice device) {
        AnalyticsTracker.logNetworkAutomatic();
        showConnectionDialog(device);
    }

    @Override
    public void onDisconnected() {
        updateConnectionState();
        setButtonEnabled(true);
        if (tabLayout.getSelectedTabPosition() == 0) {
            showAutomaticButtonLabel();
        } else {
            showManualButtonLabel();
        }
        // Polling is stopped once the controller reports the disconnection.
        deviceService.stopPolling();
    }

    /**
     * Called by ConnectionDialog after it hands the device to the controller. The connecting state
     * lasts until onDeviceConnected or onDisconnected rewrites the line.
     */
    void showConnecting() {
        stateText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.tv_connection_device_connecting));
        stateText.setText(R.string.tv_connection_fragment_state_connecting);
    }

    public void showConnectionDialog(RemoteDevice device) {
        ConnectionDialog fragment = new ConnectionDialog();
        fragment.setDevice(device);
        // The target fragment is how the dialog reaches back to call showConnecting.
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(), "CONNECTION_DIALOG");
    }

    @Override
    public void onClick(View buttonView) {
        switch (buttonView.getId()) {
            case R.id.tv_connection_fragment_cancel_button:
                // Cancel keeps a connected network device saved before the screen closes.
                saveNetworkDevice();
                closeDialog();
                break;
            case R.id.tv_connection_function_button:
                // When connected, the button means disconnect, whichever tab is showing.
                if (deviceService.isConnected()) {
                    disconnect();
                } else {
                    ((View.OnClickListener) pagerAdapter.getItem(tabLayout.getSelectedTabPosition())).onClick(buttonView);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tv_discovery_fragment, container, false);
        TextView dialogTitle = (TextView) view.findViewById(R.id.dialog_title);
        dialogTitle.setText(R.string.tv_connection_fragment_selection_network);
        deviceService = ((RemoteApplication) getActivity().getApplicationContext()).getRemoteController();
        deviceService.addListener(this);
        stateText = (TextView) view.findViewById(R.id.tv_connection_current_state);

        // Setup the tab layout
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tv_connection_automatical_discovery));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tv_connection_manual_discovery));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Setup view pager with fragments and adapter
        List<Fragment> viewPagersFragments = new ArrayList<>();

        AutomaticSearchFragment automaticSearchFragment = new AutomaticSearchFragment();
        // Each page reaches this fragment through getParentFragment() to call setButtonEnabled,
        // connectToHost and connectToDevice.
        viewPagersFragments.add(automaticSearchFragment);

        ManualSearchFragment manualSearchFragment = new ManualSearchFragment();
        viewPagersFragments.add(manualSearchFragment);

        // The pages are nested fragments, so they belong to the child fragment manager; this is
        // what makes getParentFragment return this fragment in them.
        pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), viewPagersFragments);
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                pager.setCurrentItem(position);
                // A live connection takes precedence over the tab when choosing the label.
                if (deviceService.isConnected()) {
                    showDisconnectButtonLabel();
                } else if (position == 0) {
                    showAutomaticButtonLabel();
                } else {
                    showManualButtonLabel();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.tv_connection_fragment_cancel_button);
        cancelButton.setOnClickListener(this);
        functionButton = (Button) view.findViewById(R.id.tv_connection_function_button);
        functionButton.setOnClickListener(this);

        // The first tab is selected at start, so the not-connected label is the automatic one.
        if (deviceService.isConnected()) {
            showDisconnectButtonLabel();
        } else {
            showAutomaticButtonLabel();
        }

        updateConnectionState();

        loadBanner(view, AdPlacement.TV_DISCOVERY_SCREEN_BANNER);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        deviceService.removeListener(this);
        // The interstitial is requested when the view goes away, together with the listener
        // removal.
        AdManager.showInterstitial(getActivity(), AdPlacement.CONNECTION_INTERSTITIAL);
    }

    /**
     * Lets the user pick the model series before connecting. setDevice keeps the device in a field
     * and what the dialog needs of it in the arguments.
     */
    public static class ConnectionDialog extends DialogFragment {
        /**
         * Null after the system re-creates the dialog; onCreateDialog then rebuilds it from the
         * arguments.
         */
        private RemoteDevice device;

        public ConnectionDialog() {
        }

        /**
         * Keeps the order of deviceTypes, so spinner position i corresponds to deviceTypes.get(i)
         * in the confirm handler.
         */
        private String[] getDeviceTypeNames(List<DeviceType> deviceTypes) {
            List<String> names = new ArrayList<>(deviceTypes.size());
            for (DeviceType type : deviceTypes) {
                names.add(type.getDescription());
            }
            return names.toArray(new String[]{});
        }

        /**
         * Must be called before show. The field serves the current instance, and the arguments
         * survive re-creation; InetAddress and the enum DeviceType are stored as Serializable.
         */
        public void setDevice(RemoteDevice device) {
            this.device = device;
            Bundle args = new Bundle();
            args.putString("host_name", device.getHostName());
            args.putSerializable("address", device.getIpAddress());
            args.putString("mac_address", device.getMacAddress());
            args.putSerializable("key_mapping_type", device.getKeyMappingType());
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (device == null) {
                // Re-created by the system through the empty constructor: the device is built
                // again from the arguments, as discovery builds one.
                Bundle args = getArguments();
                device = new CSeriesRemote();
                device.setHostName(args.getString("host_name"));
                device.setIpAddress((InetAddress) args.getSerializable("address"));
                device.setMacAddress(args.getString("mac_address"));
                device.setKeyMappingType((DeviceType) args.getSerializable("key_mapping_type"));
            }
            final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.confirm_connection_fragment, null);

            TextView confirmText = (TextView) view.findViewById(R.id.device_name_text);
            confirmText.setText(device.getHostName());

            final List<DeviceType> deviceTypes = RemoteDevice.getNetworkDeviceTypes();
            String[] remoteNames = getDeviceTypeNames(deviceTypes);

            final Spinner modelSpinner = (Spinner) view.findViewById(R.id.tv_model_spinner);
            ArrayAdapter<String> adapter = new StringSpinnerAdapter(getActivity(), 0, remoteNames);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            modelSpinner.setAdapter(adapter);
            // Preselects the series stored on the device. indexOf returns -1 when it is null or
            // not a network type, and the spinner then keeps its first entry.
            int selectedPosition = deviceTypes.indexOf(device.getKeyMappingType());
            if (selectedPosition != -1) {
                modelSpinner.setSelection(selectedPosition);
            }

            Button confirmButton = (Button) view.findViewById(R.id.dialog_confirm_button);
            confirmButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View buttonView) {
                    RemoteController deviceService = ((RemoteApplication) getActivity().getApplicationContext()).getRemoteController();
                    // Maps the spinner position back to a type. Example: choosing K_SERIES yields
                    // SamsungRemote(device, K_SERIES), B_SERIES yields BSeriesRemote, and any
                    // other type wraps the device in CSeriesRemote.
                    DeviceType deviceType = deviceTypes.get(modelSpinner.getSelectedItemPosition());
                    switch (deviceType) {
                        case B_SERIES:
                            device = new BSeriesRemote(device);
                            break;
                        case M_SERIES:
                        case K_SERIES:
                            device = new SamsungRemote(device, deviceType);
                            break;
                        default:
                            device = new CSeriesRemote(device);
                            break;
                    }
                    if (device != null) {
                        // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
                        device.setKeyMappingType(deviceType);
                        // The controller now owns the wrapped device; the connection result comes
                        // back through the listener callbacks of ConnectionFragment.
                        deviceService.setDevice(device);
                        // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
                        ((ConnectionFragment) getTargetFragment()).showConnecting();
                    }
                    // The dialog closes after every confirm click.
                    dialog.cancel();
                }
            });

            dialog.setContentView(view);
            return dialog;
        }
    }
}
