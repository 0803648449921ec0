/*
 * First page of the connection screen: automatic discovery of devices on the network.
 * ConnectionFragment forwards its function-button click here. If Wi-Fi is on, the list is cleared,
 * the progress bar is shown and the shared RemoteController is asked to load devices. Found
 * devices arrive through onDevicesFound and are shown with a DeviceListAdapter. Tapping one hands
 * it to the parent's connectToDevice. The fragment registers as a controller listener in
 * onCreateView and unregisters in onDestroy.
 */
package com.draviria.remode.ui.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.service.TvEventListener;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.ui.DeviceListAdapter;
import com.draviria.remode.util.AppUtils;

import java.util.List;

/**
 * Fragment for automatic discovery
 */
public class AutomaticSearchFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, TvEventListener {

    /**
     * Application-wide controller, fetched in onCreateView; the listener added there is removed in
     * onDestroy.
     */
    private RemoteController deviceService;
    /**
     * Serves as the list's empty view and also carries the Wi-Fi error and the no-devices text.
     */
    private TextView emptyView;
    private ListView deviceList;
    private ProgressBar progressBar;

    public AutomaticSearchFragment() {

    }

    /**
     * Before the first search the list has no adapter, so there is nothing to clear.
     */
    private void clearDeviceList() {
        ArrayAdapter<RemoteDevice> listAdapter = (ArrayAdapter<RemoteDevice>) deviceList.getAdapter();
        if (listAdapter != null) {
            listAdapter.clear();
        }
    }

    /**
     * The list is cleared and the progress bar shown before loadDeviceList. A result that arrives
     * right away is then not wiped or hidden by these steps.
     */
    private void resetSearch() {
        clearDeviceList();
        showProgress();
        deviceService.loadDeviceList();
    }

    /**
     * Hides the empty text so it does not show under the spinner while a search runs.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
    }

    private void showEmptyState() {
        progressBar.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Only swaps the text and shows it; the progress bar keeps its current visibility.
     * onDevicesFound later restores the no-devices text.
     */
    private void showWifiOffError() {
        emptyView.setText(R.string.tv_connection_fragment_wifi_off_error);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeviceConnected(RemoteDevice device) {

    }

    @Override
    public void onDevicesFound(List<RemoteDevice> devices) {
        // Controller callbacks can arrive when the fragment is not attached, when getActivity and
        // resources are unavailable.
        if (isAdded()) {
            showEmptyState();
            // Each result replaces the adapter with a new one. With an empty list, the ListView
            // falls back to emptyView, which is why its text is set just after.
            deviceList.setAdapter(new DeviceListAdapter(getActivity(), 0, devices));
            emptyView.setText(R.string.tv_connection_search_list_empty_view_text);
        }
    }

    @Override
    public void onSearchStarted() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onClick(View buttonView) {
        switch (buttonView.getId()) {
            case R.id.tv_connection_function_button:
                // With Wi-Fi on, the parent's button stays disabled until the parent's
                // onDevicesFound re-enables it. With Wi-Fi off, it stays enabled so the user can
                // retry.
                if (AppUtils.isWifiConnected(getActivity())) {
                    resetSearch();
                    ((ConnectionFragment) getParentFragment()).setButtonEnabled(false);
                } else {
                    // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
                    ((ConnectionFragment) getParentFragment()).setButtonEnabled(true);
                    showWifiOffError();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tv_discovery_automatic_search_fragment, container, false);
        // Same controller instance the parent uses, taken from the application object.
        deviceService = ((RemoteApplication) getActivity().getApplicationContext()).getRemoteController();
        deviceService.addListener(this);
        deviceList = (ListView) view.findViewById(R.id.tv_connection_device_list);
        emptyView = (TextView) view.findViewById(R.id.tv_connection_emptyView);
        // The ListView shows emptyView whenever the adapter is missing or has no items.
        deviceList.setEmptyView(emptyView);
        deviceList.setOnItemClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.tv_connection_device_discovery_progress);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deviceService.removeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> listview, View itemView, int position, long itemID) {
        // The item is read from the adapter currently shown, so the position matches the last
        // onDevicesFound list.
        RemoteDevice selectedDevice = (RemoteDevice) deviceList.getAdapter().getItem(position);
        // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
        ((ConnectionFragment) getParentFragment()).connectToDevice(selectedDevice);
    }
}
