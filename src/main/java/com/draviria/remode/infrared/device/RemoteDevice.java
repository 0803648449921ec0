/*
 * Base for an external infrared device that a manager can connect and list; subclasses supply
 * connection and display details, and this class holds a selected flag.
 */
package com.draviria.remode.infrared.device;

public abstract class RemoteDevice {

	private boolean selected;

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public abstract void connect (RemoteDeviceListener listener);

	public abstract void disconnect (RemoteDeviceListener listener);

	public abstract boolean isConnecting ();

	public abstract String getLabel();

	public abstract boolean isConnected();

	public abstract int getIconResId ();
}
