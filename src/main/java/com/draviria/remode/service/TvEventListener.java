/*
 * Callbacks for the start of a device search, the devices found, a device connecting, and
 * disconnection.
 */
package com.draviria.remode.service;

import com.draviria.remode.model.RemoteDevice;

import java.util.List;

public interface TvEventListener {
    void onSearchStarted();

    void onDevicesFound(List<RemoteDevice> devices);

    void onDeviceConnected(RemoteDevice device);

    void onDisconnected();
}
