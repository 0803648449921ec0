/*
 * Shows the devices the manager named in the fragment arguments already holds, as a grid where the
 * user can toggle them, remove them or go scan for more, and then confirm the setup. onCreateView
 * subscribes the fragment to the manager and copies the manager's devices into the shared list
 * that the grid adapter displays. A tap uses the inherited toggle, and a long tap removes the
 * device from both the manager and the list. Scan swaps in the search screen with the same manager
 * key. Confirm tries to connect, logs the outcome, and either moves on to the IR setup screen or
 * finishes the activity after an interstitial.
 */
package com.draviria.remode.ui.screens;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.ads.AdManager;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.infrared.device.DeviceListener;
import com.draviria.remode.infrared.device.RemoteDevice;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.ExternalIrDeviceGridAdapter;
import com.draviria.remode.ui.FragmentScreenActivity;

public class ExternalDeviceConfigFragment extends ExternalDeviceListFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DeviceListener {

    /**
     * Dispatches by view id. Clicks from any view other than the two buttons are ignored.
     */
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.external_ir_device_scan_button:
                openSearchScreen();
                break;
            case R.id.external_ir_device_confirm_button:
                confirmSelection();
                break;
        }
    }

    private void confirmSelection(){
        // Without a manager there is nothing to connect, so the screen closes as after a failed
        // connect.
        if(deviceManager == null){
            showInterstitialAndFinish();
            return;
        }
        // The fragment stops receiving this manager's callbacks before connecting, on both the
        // success and the failure path.
        deviceManager.removeListener(this);
        boolean success = deviceManager.connect();
        // The type's display name is resolved once and reused by whichever analytics event
        // follows.
        String type = getString(deviceManager.getType().getNameRes());
        if(success){
            AnalyticsTracker.logExternalIrSetupDone(type);
            openConfigurationScreen();
        }else {
            AnalyticsTracker.logExternalIrSetupAborted(type);
            // On a failed connect the devices the manager holds are cleared before the activity
            // closes.
            deviceManager.clearDevices();
            showInterstitialAndFinish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.external_ir_device_configuration_fragment, container, false);
        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        title.setText(R.string.external_ir_device_config_title);
        scanButton = (Button) view.findViewById(R.id.external_ir_device_scan_button);
        scanButton.setOnClickListener(this);
        confirmButton = (Button) view.findViewById(R.id.external_ir_device_confirm_button);
        confirmButton.setOnClickListener(this);
        GridView gridView = (GridView)view.findViewById(R.id.external_ir_device_grid);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        // initDeviceManager reads the key and sets deviceManager. If createManager returns null,
        // the grid starts empty and no setup start is logged.
        initDeviceManager();
        if(deviceManager != null){
            deviceManager.addListener(this);
            devices.addAll(deviceManager.getDevices());
            AnalyticsTracker.logExternalIrSetupStarted(getString(deviceManager.getType().getNameRes()));
        }
        // The adapter wraps the same devices list, so later edits to devices followed by
        // notifyDataSetChanged appear in the grid.
        adapter = new ExternalIrDeviceGridAdapter(activity, devices, deviceManager);
        gridView.setAdapter(adapter);
        loadBanner(view, AdPlacement.EXTERNAL_DEVICE_SETUP_BANNER);
        return view;
    }

    /**
     * Returning true consumes the long press, so no ordinary item click follows it. The device is
     * removed from the manager first, then from the shown list.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        RemoteDevice device = devices.get(position);
        if(device != null){
            deviceManager.removeDevice(device);
            devices.remove(device);
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Replaces whatever is in fragment_container with IrSetupFragment, passing no arguments and
     * not adding the transaction to the back stack.
     */
    private void openConfigurationScreen(){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        IrSetupFragment fragment = new IrSetupFragment();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    /**
     * The search screen gets the same manager key under EXTRA_EXTERNAL_DEVICE_MANAGER, which is
     * the argument initDeviceManager reads.
     */
    private void openSearchScreen(){
        FragmentManager fragmentManager = getFragmentManager();
        ExternalDeviceSearchFragment fragment = new ExternalDeviceSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_EXTERNAL_DEVICE_MANAGER", managerKey);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    public void onDeviceAdded(RemoteDevice device) {
        // Empty on purpose
    }

    public void onUpdated() {
        // Empty on purpose
    }

    /**
     * The cast requires the host to be a FragmentScreenActivity, or a ClassCastException is
     * thrown. Back presses stay locked while this screen is in use.
     */
    public void onStart(){
        super.onStart();
        ((FragmentScreenActivity)getActivity()).setBackPressLocked(true);
    }

    /**
     * The interstitial is requested before the host activity is finished.
     */
    private void showInterstitialAndFinish(){
        AdManager.showInterstitial(activity, AdPlacement.CONNECTION_INTERSTITIAL);
        getActivity().finish();
    }
}
