/*
 * Base for the external IR device screens. It holds the activity, manager key, manager, adapter,
 * device list and buttons that subclasses fill in during onCreateView. initDeviceManager builds
 * the manager from the EXTRA_EXTERNAL_DEVICE_MANAGER argument and subscribes the fragment. Connect
 * and state-change callbacks only redraw the adapter. onAttach creates a fresh empty device list,
 * and onDetach unsubscribes and releases the manager.
 */
package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.draviria.remode.infrared.device.DeviceListener;
import com.draviria.remode.infrared.device.RemoteDevice;
import com.draviria.remode.infrared.device.RemoteDeviceManager;

import java.util.ArrayList;

public abstract class ExternalDeviceListFragment extends BannerAdFragment implements AdapterView.OnItemClickListener, DeviceListener {

    protected Activity activity;
    protected String managerKey;
    protected RemoteDeviceManager deviceManager;
    protected ArrayAdapter adapter;
    protected ArrayList<RemoteDevice> devices;
    protected Button scanButton;
    protected Button confirmButton;

    /**
     * Returns null when no arguments were set or the key is absent.
     */
    private String getArgument(String key){
        String argument = null;
        Bundle bundle = getArguments();
        if(bundle != null){
            argument = bundle.getString(key);
        }
        return argument;
    }

    protected void initDeviceManager(){
        managerKey = getArgument("EXTRA_EXTERNAL_DEVICE_MANAGER");
        deviceManager = RemoteDeviceManager.createManager(activity, managerKey);
        if(deviceManager != null) {
            deviceManager.addListener(this);
        }
    }

    @Override
    public void onDeviceConnected(RemoteDevice device) {
        // Skipped once detached, because activity is null after onDetach and refreshList would
        // fail.
        if(isAdded()){
            refreshList();
        }
    }

    /**
     * The redraw is posted to the UI thread so callbacks can call it from any thread. A null
     * adapter means onCreateView has not created it yet.
     */
    protected void refreshList(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceStateChanged(RemoteDevice device) {
        if(isAdded()){
            refreshList();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // A new list on each attach, so devices from an earlier attach are not carried over.
        devices = new ArrayList<RemoteDevice>();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        if(deviceManager != null) {
            deviceManager.removeListener(this);
            // After release, this fragment no longer uses the manager. A reattached fragment gets
            // a new one only if initDeviceManager runs again.
            deviceManager.release();
        }
    }

    /**
     * The device is read from the adapter at the tapped position.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RemoteDevice device = (RemoteDevice)adapter.getItem(position);
        if(device != null){
            // A tap toggles the device: one that reports isConnected is disabled, any other is
            // enabled.
            if(device.isConnected()){
                deviceManager.disableDevice(device);
            }else{
                deviceManager.enableDevice(device);
            }
            adapter.notifyDataSetChanged();
        }
    }
}
