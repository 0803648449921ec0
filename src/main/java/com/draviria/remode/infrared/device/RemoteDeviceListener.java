/*
 * Callbacks a device reports to when it connects or disconnects.
 */
package com.draviria.remode.infrared.device;

public interface RemoteDeviceListener {

	public abstract void onConnected();
	
	public abstract void onDisconnected();
}
