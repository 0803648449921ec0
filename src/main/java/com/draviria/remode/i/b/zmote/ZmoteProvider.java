/*
 * Manages ZmoteDevice wrappers as a singleton whose constructor fetches and initialises the shared
 * ZmoteSdk. startPairing() runs discovery and announces each found device. enableDevice() and
 * disableDevice() give a device a listener that turns its connect or disconnect result into
 * notifyDeviceConnected or notifyDeviceStateChanged. connectDevices() drops those listeners and
 * gives the IR controller a ZmoteTransmitter over the connected or connecting devices.
 * onConnected() saves each device's address under its name, and initialize() rebuilds devices from
 * those name and address pairs.
 */
package com.draviria.remode.i.b.zmote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.draviria.R;
import com.draviria.remode.BaseApplication;
import com.draviria.remode.config.IrType;
import com.draviria.remode.infrared.device.RemoteDevice;
import com.draviria.remode.infrared.device.RemoteDeviceListener;
import com.draviria.remode.infrared.device.RemoteDeviceManager;
import com.draviria.remode.ir.transmit.IrTransmitter;
import com.draviria.remode.ir.transmit.ZmoteTransmitter;
import com.draviria.remode.util.AppUtils;
import com.draviria.zmote.ZmoteDevicesListener;
import com.draviria.zmote.ZmoteSdk;

import java.util.ArrayList;
import java.util.List;

public class ZmoteProvider extends RemoteDeviceManager {

    private static ZmoteProvider instance;
    /**
     * Static, yet set only in the constructor, which getInstance() runs once, so init(context)
     * happens a single time per process.
     */
    private static ZmoteSdk zmoteSdk;

    private ZmoteProvider(Context context) {
        super(context);
        zmoteSdk = ZmoteSdk.getInstance();
        zmoteSdk.init(context);
    }

    private RemoteDevice createDevice(com.draviria.zmote.ZmoteDevice device) {
        return new ZmoteDevice(device);
    }

    /**
     * The first caller's context is kept; contexts passed later are ignored.
     */
    public static RemoteDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ZmoteProvider(context);
        }
        return instance;
    }

    /**
     * Same rule as the Anymote provider: any non-empty devices list yields a transmitter, even if
     * the filtered list is empty, and that transmitter goes to the IR controller.
     */
    private boolean attachTransmitter() {
        boolean result = false;
        // Unlike the Anymote provider, no SDK call is made before the transmitter is handed over.
        IrTransmitter transmitter = getTransmitter(false);
        if (transmitter != null) {
            ((BaseApplication) context.getApplicationContext()).getIrController().setExternalDevice(transmitter);
            result = true;
        }
        return result;
    }

    @Override
    public IrTransmitter getTransmitter(boolean includeAll) {
        // Null only when devices is empty. Example: with one connected and two idle devices,
        // includeAll false passes one device and includeAll true passes three.
        ZmoteTransmitter transmitter = null;
        if (!devices.isEmpty()) {
            List<com.draviria.zmote.ZmoteDevice> list = new ArrayList<com.draviria.zmote.ZmoteDevice>();
            // unless includeAll, only connected or connecting devices are used
            for (RemoteDevice device : devices) {
                if (includeAll || device.isConnected() || device.isConnecting()) {
                    list.add(((ZmoteDevice) device).device);
                }
            }
            transmitter = new ZmoteTransmitter(list, context);
        }
        return transmitter;
    }

    @Override
    public void startPairing(Activity activity) {
        // Each found device is announced separately, then notifyListenersUpdated() ends the search,
        // also for a null or empty result.
        zmoteSdk.discover(new ZmoteDevicesListener() {
            @Override
            public void onDevicesFound(List<com.draviria.zmote.ZmoteDevice> result) {
                if (result != null) {
                    for (com.draviria.zmote.ZmoteDevice device : result) {
                        notifyDeviceAdded(createDevice(device));
                    }
                }
                notifyListenersUpdated();
            }
        });
    }

    @Override
    protected boolean connectDevices(List<RemoteDevice> devices) {
        // Walks the devices argument, which hides the field, while attachTransmitter() reads the
        // field. Clearing listeners first keeps late reports from earlier enable or disable calls
        // from firing notifications.
        for (RemoteDevice device : devices) {
            if (device instanceof ZmoteDevice) {
                ((ZmoteDevice) device).clearCallback();
            }
        }
        return attachTransmitter();
    }

    @Override
    public void clearDevices() {
        super.clearDevices();
        zmoteSdk.stop();
    }

    /**
     * Only forwards the list to zmoteSdk; nothing is wrapped or announced here.
     */
    public void registerDevices(List<com.draviria.zmote.ZmoteDevice> devices) {
        zmoteSdk.registerDevices(devices);
    }

    @Override
    public int getDeviceState(RemoteDevice device) {
        int result = R.string.zmote_state_not_connected;
        if (device != null) {
            // Connecting is checked before connected, so a device that reports both shows the
            // connecting text; a null device shows not connected.
            if (device.isConnecting()) {
                result = R.string.zmote_state_connecting;
            } else if (device.isConnected()) {
                result = R.string.zmote_state_connected;
            }
        }
        return result;
    }

    @Override
    public void onConnected() {
        if (!devices.isEmpty()) {
            SharedPreferences.Editor editor = getPreferences().edit();
            // Every device is saved, connected or not. The name is the key, so devices sharing a
            // name overwrite each other and only the last one's address is kept.
            for (RemoteDevice device : devices) {
                com.draviria.zmote.ZmoteDevice zmoteDevice = ((ZmoteDevice) device).device;
                editor.putString(zmoteDevice.getName(), zmoteDevice.getAddress());
            }
            editor.commit();
        }
    }

    @Override
    public IrType getType() {
        return IrType.EXTERNAL_ZMOTE;
    }

    @Override
    public void enableDevice(final RemoteDevice device) {
        if (device != null) {
            // ZmoteDevice.connect() keeps this listener until the SDK calls back onConnected() or
            // onDisconnected(), and each of these fires it once.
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
            device.connect(listener);
        }

    }

    @Override
    public boolean isAvailable() {
        // No platform check: the provider counts as available on every API level.
        return true;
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
            // ZmoteDevice.disconnect() calls onDisconnected() itself, so for a connected device
            // notifyDeviceStateChanged runs before this returns. An unconnected device is left
            // alone and nothing fires.
            device.disconnect(listener);
        }
    }

    @Override
    public boolean isReady() {
        return AppUtils.isWifiConnected(context);
    }

    @Override
    public int getStatus() {
        // Same resource every time, whatever the Wi-Fi state.
        return R.string.external_ir_device_wifi_not_available;
    }

    @Override
    public void initialize() {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        for (Object key : preferences.getAll().keySet()) {
            String id = key.toString();
            String value = preferences.getString(id, null);
            // Each key is a device name and its value is the address saved by onConnected(). Null
            // or blank values are skipped; a pair whose restore throws has its key removed, since
            // putString with null removes it.
            if (value != null && value.trim().length() > 0) {
                try {
                    ZmoteDevice device = new ZmoteDevice(new com.draviria.zmote.ZmoteDevice(id, value));
                    addDevice(device);
                } catch (Exception e) {
                    // drop entries that can no longer be restored
                    editor.putString(key.toString(), null);
                }
            }
        }
        editor.commit();
    }

    @Override
    public void clearSavedDevices() {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Removes every saved name and address pair; devices already in memory stay.
        editor.clear();
        editor.commit();
    }

    /**
     * Nothing to release here; zmoteSdk.stop() is called only from clearDevices().
     */
    @Override
    public void release() {
    }

    @Override
    public List<RemoteDevice> getDevices() {
        // Returns the manager's own list reference.
        return devices;
    }
}
