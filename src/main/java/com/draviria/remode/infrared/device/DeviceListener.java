package com.draviria.remode.infrared.device;

/**
 * Manager-level events about devices being added, connected or changing state.
 */
public interface DeviceListener {

	public abstract void onDeviceAdded (RemoteDevice device);

	public abstract void onDeviceConnected (RemoteDevice device);

	public abstract void onDeviceStateChanged (RemoteDevice device);

	public abstract void onUpdated ();
}
