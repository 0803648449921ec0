/*
 * Base for managers of external infrared devices, and factory for the concrete providers. The
 * active provider's type name is stored in default preferences under "ir_device_manager";
 * loadManager reads it back and createManager maps it to the Anymote or Zmote provider singleton.
 * Each manager keeps its own device and listener lists. addDevice and removeDevice edit the device
 * list and the selection flag, connect initializes the provider and connects the list, and
 * subclasses report progress through the notify methods.
 */
package com.draviria.remode.infrared.device;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draviria.R;
import com.draviria.remode.BaseApplication;
import com.draviria.remode.config.IrType;
import com.draviria.remode.i.b.anymote.AnymoteProvider;
import com.draviria.remode.i.b.zmote.ZmoteProvider;
import com.draviria.remode.ir.transmit.IrTransmitter;

import java.util.ArrayList;
import java.util.List;

public abstract class RemoteDeviceManager {

	protected boolean active;

	protected Context context;

	protected List<DeviceListener> listeners;

	protected List<RemoteDevice> devices;

	protected RemoteDeviceManager (Context context) {
		this.context = context;
		this.listeners = new ArrayList<DeviceListener>();
		this.devices = new ArrayList<RemoteDevice>();
	}

	public abstract boolean isReady ();

	public abstract boolean isAvailable ();

	public abstract List<RemoteDevice> getDevices ();

	public abstract IrType getType ();

	public abstract void onConnected ();

	public abstract IrTransmitter getTransmitter (boolean includeAll);

	public abstract void clearSavedDevices ();

	public abstract void initialize ();

	public abstract void release ();

	public abstract void enableDevice (RemoteDevice device);

	public abstract void disableDevice (RemoteDevice device);

	public abstract void startPairing (Activity activity);

	protected abstract boolean connectDevices (List<RemoteDevice> devices);

	public static RemoteDeviceManager loadManager (Context context) {
		return createManager(context, PreferenceManager.getDefaultSharedPreferences(context).getString("ir_device_manager", ""));
	}

	/**
	 * A name that is not an IrType constant, or any type other than the two external ones, yields
	 * null.
	 */
	public static RemoteDeviceManager createManager (Context context, String managerName) {
		RemoteDeviceManager deviceManager = null;
		try {
			IrType type = IrType.valueOf(managerName);
			switch (type) {
				case EXTERNAL_ANYMOTE:
					deviceManager = AnymoteProvider.getInstance(context);
					break;
				case EXTERNAL_ZMOTE:
					deviceManager = ZmoteProvider.getInstance(context);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			/* ignore, not a valid manager */
		}
		return deviceManager;
	}

	/**
	 * commit writes synchronously, so the stored type is in place when connect or clearDevices
	 * returns.
	 */
	private void saveManagerType (String managerName) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("ir_device_manager", managerName);
		editor.commit();
	}

	/**
	 * Checks the Anymote provider first, then Zmote, so the list keeps that order and holds only
	 * the providers reporting available.
	 */
	public static List<RemoteDeviceManager> getAvailableManagers (Context context) {
		List<RemoteDeviceManager> managers = new ArrayList<RemoteDeviceManager>();
		RemoteDeviceManager manager = AnymoteProvider.getInstance(context);
		if (manager.isAvailable()) {
			managers.add(manager);
		}
		manager = ZmoteProvider.getInstance(context);
		if (manager.isAvailable()) {
			managers.add(manager);
		}
		return managers;
	}

	public static List<RemoteDeviceManager> getAllManagers (Context context) {
		List<RemoteDeviceManager> managers = new ArrayList<RemoteDeviceManager>();
		managers.add(AnymoteProvider.getInstance(context));
		managers.add(ZmoteProvider.getInstance(context));
		return managers;
	}

	/**
	 * Tells the application's IR controller to drop its external device; the application context
	 * must be a BaseApplication or the cast throws.
	 */
	private void clearTransmitter () {
		((BaseApplication) context.getApplicationContext()).getIrController().setExternalDevice(null);
	}

	public void addDevice (RemoteDevice device) {
		// The contains check relies on the device's equals, so a device equal to one already
		// listed is neither added again nor selected.
		if (device != null && !devices.contains(device)) {
			devices.add(device);
			device.setSelected(true);
		}
	}

	public void addListener (DeviceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Initializes first, then connects the list. Only a successful connection stores this
	 * manager's type and calls onConnected, while an empty list clears the stored type and the
	 * transmitter instead. A failed connection with devices present leaves the stored type
	 * untouched.
	 */
	public boolean connect () {
		initialize();
		boolean connected = false;
		if (hasDevices()) {
			connected = connectDevices(devices);
			if (connected) {
				saveManagerType(getType().name());
				onConnected();
			}
		} else {
			saveManagerType("");
			clearTransmitter();
		}
		return connected;
	}

	public void clearDevices () {
		devices.clear();
		saveManagerType("");
		clearTransmitter();
	}

	public void removeDevice (RemoteDevice device) {
		if (device != null) {
			devices.remove(device);
			device.setSelected(false);
		}
	}

	public void removeListener (DeviceListener listener) {
		listeners.remove(listener);
	}

	public abstract int getStatus ();

	/**
	 * Returns a string resource id. A device reporting both connecting and connected shows as
	 * connecting, and a null device shows as not connected.
	 */
	public int getDeviceState (RemoteDevice device) {
		int state = R.string.external_ir_device_state_not_connected;
		if (device != null) {
			if (device.isConnecting()) {
				state = R.string.external_ir_device_state_connecting;
			} else if (device.isConnected()) {
				state = R.string.external_ir_device_state_connected;
			}
		}
		return state;
	}

	private boolean hasDevices () {
		return devices != null && !devices.isEmpty();
	}

	/**
	 * The notify methods call listeners in the order they were added.
	 */
	protected void notifyListenersUpdated () {
		if (listeners != null && !listeners.isEmpty()) {
			for (DeviceListener listener : listeners) {
				listener.onUpdated();
			}
		}
	}

	protected SharedPreferences getPreferences () {
		// Each manager gets its own preferences file named after its type, opened in mode 0, the
		// private mode.
		return context.getSharedPreferences(getType().name(), 0);
	}

	protected void notifyDeviceAdded (RemoteDevice device) {
		if (listeners != null && !listeners.isEmpty()) {
			for (DeviceListener listener : listeners) {
				listener.onDeviceAdded(device);
			}
		}
	}

	protected void notifyDeviceConnected (RemoteDevice device) {
		if (listeners != null && !listeners.isEmpty()) {
			for (DeviceListener listener : listeners) {
				listener.onDeviceConnected(device);
			}
		}
	}

	protected void notifyDeviceStateChanged (RemoteDevice device) {
		if (listeners != null && !listeners.isEmpty()) {
			for (DeviceListener listener : listeners) {
				listener.onDeviceStateChanged(device);
			}
		}
	}
}
