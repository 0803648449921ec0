/*
 * Manages AnymoteDevice wrappers as a process-wide singleton around one b_2 object. startPairing()
 * asks for coarse location; once that is granted, startScan() wraps each a_2 the scan reports and
 * announces it with notifyDeviceAdded. enableDevice() and disableDevice() give a device a listener
 * that turns its result into notifyDeviceConnected or notifyDeviceStateChanged. connectDevices()
 * drops those pending listeners and gives the IR controller a transmitter over the connected or
 * connecting devices. onConnected() saves each device's toString() under its d() key, and
 * initialize() rebuilds wrappers from those strings through a_2.d(value).
 */
package com.draviria.remode.i.b.anymote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.draviria.R;
import com.draviria.remode.BaseApplication;
import com.draviria.remode.config.IrType;
import com.draviria.remode.infrared.device.RemoteDevice;
import com.draviria.remode.infrared.device.RemoteDeviceListener;
import com.draviria.remode.infrared.device.RemoteDeviceManager;
import com.draviria.remode.ir.transmit.AnymoteTransmitter;
import com.draviria.remode.ir.transmit.IrTransmitter;
import com.draviria.remode.permission.PermissionCallback;
import com.draviria.remode.permission.PermissionManager;
import com.draviria.remode.util.AppUtils;
import com.colortiger.anymotesdk.b_2;
import com.colortiger.anymotesdk.e;

import java.util.ArrayList;
import java.util.List;

public class AnymoteProvider extends RemoteDeviceManager {

    private static AnymoteProvider instance;
    private b_2 sdk;

    private AnymoteProvider(Context context) {
        super(context);
        sdk = b_2.a(context);
    }

    private RemoteDevice createDevice(com.colortiger.anymotesdk.a_2 device) {
        return new AnymoteDevice(device);
    }

    /**
     * The first caller's context builds the instance; contexts passed on later calls are ignored.
     */
    public static RemoteDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnymoteProvider(context);
        }
        return instance;
    }

    @Override
    public List<RemoteDevice> getDevices() {
        // Returns the manager's own list reference, so callers see later additions and removals.
        return devices;
    }

    /**
     * active is set before the SDK call so that release() has something to undo. Each device
     * reported is wrapped and announced one by one. The no-argument callback only calls
     * notifyListenersUpdated().
     */
    private void startScan() {
        active = true;
        sdk.a(new e() {
            @Override
            public void a() {
                notifyListenersUpdated();
            }

            @Override
            public void a(final com.colortiger.anymotesdk.a_2 device) {
                notifyDeviceAdded(createDevice(device));
            }
        });
    }

    /**
     * Returns true whenever devices is non-empty, even if no device passes the filter, because
     * getTransmitter(false) then builds a transmitter from an empty list. That transmitter is
     * handed to the IR controller.
     */
    private boolean attachTransmitter() {
        boolean result = false;
        IrTransmitter transmitter = getTransmitter(false);
        if (transmitter != null) {
            // sdk.b() is the same call release() makes, but active is left set, so a later
            // release() calls it again and notifies listeners. The cast below needs the
            // application context to be a BaseApplication, or a ClassCastException is thrown.
            sdk.b();
            ((BaseApplication) context.getApplicationContext()).getIrController().setExternalDevice(transmitter);
            result = true;
        }
        return result;
    }

    /**
     * Returns null only for an empty devices list. Example: with three devices, one connected, one
     * connecting and one idle, includeAll false gives a two-entry list and includeAll true gives a
     * three-entry list.
     */
    @Override
    public IrTransmitter getTransmitter(boolean includeAll) {
        AnymoteTransmitter transmitter = null;
        if (!devices.isEmpty()) {
            List<com.colortiger.anymotesdk.a_2> list = new ArrayList<com.colortiger.anymotesdk.a_2>();
            // unless includeAll, only connected or connecting devices are used
            for (RemoteDevice device : devices) {
                if (includeAll || device.isConnected() || device.isConnecting()) {
                    // Every entry is cast to AnymoteDevice, so any other RemoteDevice type in the
                    // list throws ClassCastException.
                    list.add(((AnymoteDevice) device).device);
                }
            }
            transmitter = new AnymoteTransmitter(list);
        }
        return transmitter;
    }

    @Override
    public void startPairing(Activity activity) {
        // Pairing starts only after coarse location is granted. 112 is the request code matched in
        // onGranted. A denial only calls notifyListenersUpdated().
        PermissionManager.getInstance().requestPermission(activity, "android.permission.ACCESS_COARSE_LOCATION", 112, new PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                if (112 == requestCode) {
                    startScan();
                }
            }

            @Override
            public void onDenied(int requestCode) {
                notifyListenersUpdated();
            }
        });
    }

    @Override
    protected boolean connectDevices(final List<RemoteDevice> devices) {
        // The loop walks the devices argument, which hides the field, while attachTransmitter()
        // then reads the field. Clearing first means late e() or g() reports from earlier enable
        // or disable calls fire no manager notification.
        for (RemoteDevice device : devices) {
            if (device instanceof AnymoteDevice) {
                ((AnymoteDevice) device).clearCallback();
            }
        }
        return attachTransmitter();
    }

    @Override
    public void onConnected() {
        if (!devices.isEmpty()) {
            SharedPreferences.Editor editor = getPreferences().edit();
            // Every device in the list is saved, not just connected ones. Devices sharing a d()
            // key overwrite each other, leaving one entry.
            for (RemoteDevice device : devices) {
                com.colortiger.anymotesdk.a_2 anymoteDevice = ((AnymoteDevice) device).device;
                editor.putString(anymoteDevice.d(), anymoteDevice.toString());
            }
            editor.commit();
        }
    }

    @Override
    public IrType getType() {
        return IrType.EXTERNAL_ANYMOTE;
    }

    @Override
    public void enableDevice(final RemoteDevice device) {
        if (device != null) {
            // AnymoteDevice routes every a(state) report to g(), so such a report always arrives
            // here as notifyDeviceStateChanged.
            RemoteDeviceListener listener = new RemoteDeviceListener() {
                @Override
                public void onConnected() {
                    notifyDeviceConnected(device);
                }

                @Override
                public void onDisconnected() {
                    notifyDeviceStateChanged(device);
                }
            };
            // AnymoteDevice.connect() ignores an already connected device, and in that case this
            // listener never fires.
            device.connect(listener);
        }
    }

    @Override
    public boolean isAvailable() {
        return AppUtils.getSdkVersion() >= 18;
    }

    @Override
    public void disableDevice(final RemoteDevice device) {
        if (device != null) {
            RemoteDeviceListener listener = new RemoteDeviceListener() {
                @Override
                public void onConnected() {
                    notifyDeviceConnected(device);
                }

                @Override
                public void onDisconnected() {
                    notifyDeviceStateChanged(device);
                }
            };
            // Only a connected device is disconnected; otherwise the listener is dropped unused.
            device.disconnect(listener);
        }
    }

    @Override
    public boolean isReady() {
        return AppUtils.isBluetoothEnabled();
    }

    @Override
    public int getStatus() {
        // Same resource every time, whatever the current Bluetooth state.
        return R.string.external_ir_device_bt_not_available;
    }

    @Override
    public void initialize() {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        for (Object key : preferences.getAll().keySet()) {
            String value = preferences.getString(key.toString(), null);
            // Null or blank values are skipped and stay stored. A value whose restore throws is
            // put back as null, which the Editor treats as removing the key.
            if (value != null && value.trim().length() > 0) {
                try {
                    AnymoteDevice device = new AnymoteDevice(com.colortiger.anymotesdk.a_2.d(value));
                    addDevice(device);
                } catch (Exception e) {
                    // drop entries that can no longer be restored
                    editor.putString(key.toString(), null);
                }
            }
        }
        // One commit covers all removals; it also runs when nothing changed.
        editor.commit();
    }

    @Override
    public void clearSavedDevices() {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Removes every saved entry in getPreferences(); devices already in the in-memory list
        // stay.
        editor.clear();
        editor.commit();
    }

    @Override
    public void release() {
        // The guard runs sdk.b() and notifyListenersUpdated() once per startScan(), so repeated
        // calls are harmless.
        if (active) {
            // Cleared before the calls below, so a release() made again during
            // notifyListenersUpdated() does not repeat sdk.b().
            active = false;
            sdk.b();
            notifyListenersUpdated();
        }
    }
}
