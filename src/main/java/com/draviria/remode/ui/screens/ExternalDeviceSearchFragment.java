/*
 * Scans for external IR devices through the manager and lists the results. Tapping an unconnected
 * device adds it to the manager and enables it, and tapping a connected one disables it.
 * onCreateView builds the list and then either scans at once when the manager is ready or shows
 * the manager's status text in the empty view. During a scan the progress bar shows and the scan
 * button is disabled. onDeviceAdded merges each found device into the list, and onUpdated ends the
 * scanning state. Confirm swaps in ExternalDeviceConfigFragment with the same manager key.
 */
package com.draviria.remode.ui.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.infrared.device.RemoteDevice;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.ExternalIrDeviceListAdapter;

import java.util.Collections;

public class ExternalDeviceSearchFragment extends ExternalDeviceListFragment implements View.OnClickListener {

    private ProgressBar progressBar;
    private TextView emptyView;

    /**
     * Unlike the base toggle, enabling here first calls addDevice, so the manager holds the device
     * before it is enabled.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RemoteDevice device = (RemoteDevice)adapter.getItem(position);
        if(device != null){
            if(device.isConnected()){
                deviceManager.disableDevice(device);
            }else{
                deviceManager.addDevice(device);
                deviceManager.enableDevice(device);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A scan press goes through scanIfReady, so an unready manager shows its status instead of
     * scanning.
     */
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.external_ir_device_scan_button:
                scanIfReady();
                break;
            case R.id.external_ir_device_confirm_button:
                openConfigurationScreen();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.external_ir_device_setup_fragment, container, false);
        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        title.setText(R.string.external_ir_device_scan_title);
        scanButton = (Button) view.findViewById(R.id.external_ir_device_scan_button);
        scanButton.setOnClickListener(this);
        confirmButton = (Button) view.findViewById(R.id.external_ir_device_confirm_button);
        confirmButton.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
        emptyView = (TextView) view.findViewById(R.id.external_ir_emptyView);
        ListView listView = (ListView) view.findViewById(R.id.external_ir_device_list);
        listView.setOnItemClickListener(this);
        // The ListView shows emptyView whenever the adapter has no rows.
        listView.setEmptyView(emptyView);

        initDeviceManager();
        adapter = new ExternalIrDeviceListAdapter(activity, devices, deviceManager);
        listView.setAdapter(adapter);
        loadBanner(view, AdPlacement.EXTERNAL_DEVICE_SEARCH_BANNER);
        // A scan, or the status text, is triggered as soon as the view is built.
        scanIfReady();

        return view;
    }

    /**
     * Treated as the end of a scan: the results state returns and scanning is allowed again. The
     * no-device message replaces the empty view's text only when nothing was found. Otherwise the
     * earlier text is kept, though the view is not shown while rows exist.
     */
    public void onUpdated() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showResults();
                scanButton.setEnabled(true);
                if (devices.isEmpty()) {
                    emptyView.setText(R.string.external_ir_device_no_device_found);
                }
            }
        });
    }
    /**
     * If the manager is not ready, its status string resource is shown instead of scanning. Without
     * a manager nothing is scanned.
     */
    private void scanIfReady(){
        if(deviceManager == null){
            return;
        }
        if(deviceManager.isReady()){
            startScan();
        }else{
            showStatusText(deviceManager.getStatus());
        }
    }

    private void openConfigurationScreen(){
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = new ExternalDeviceConfigFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_EXTERNAL_DEVICE_MANAGER", managerKey);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    /**
     * Order matters here. Old results are cleared and redrawn before pairing starts, so only
     * devices from this scan appear. The scan button stays disabled until onUpdated re-enables it.
     */
    private void startScan(){
        emptyView.setVisibility(View.INVISIBLE);
        devices.clear();
        adapter.notifyDataSetChanged();
        deviceManager.startPairing(getActivity());
        showProgress();
        scanButton.setEnabled(false);
    }

    /**
     * A device equal to a listed one replaces it in place; others are appended. Example: [A, B]
     * plus B' equal to B gives [A, B']. Scans report on their own thread, so the adapter's list is
     * changed on the UI thread.
     */
    public void onDeviceAdded(final RemoteDevice device) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(devices.contains(device)){
                    for(RemoteDevice listDevice : devices){
                        if(listDevice.equals(device)){
                            // replaceAll swaps the new instance in for each element equal to
                            // listDevice, keeping its position. The break ends the search after
                            // the first match.
                            Collections.replaceAll(devices, listDevice, device);
                            break;
                        }
                    }
                }else{
                    devices.add(device);
                }
                // Moves the view out of the progress state as soon as any device arrives.
                showResults();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceConnected(RemoteDevice device) {
        if(isAdded()){
            refreshList();
        }
    }

    @Override
    public void onDeviceStateChanged(RemoteDevice device) {
        if(isAdded()){
            refreshList();
        }
    }

    /**
     * This helper and the two below post only while the fragment is added and activity is set, so
     * late calls after detach do nothing.
     */
    private void showProgress(){
        if(isAdded() && activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
    private void showResults(){
        if(isAdded() && activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    emptyView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    /**
     * resourceID is a string resource id, here the manager's getStatus value.
     */
    private void showStatusText(final int resourceID){
        if(isAdded() && activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    emptyView.setText(resourceID);
                    emptyView.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
