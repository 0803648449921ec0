/*
 * Callbacks for device-side registration changes, including the pairing phrase.
 */
package com.draviria.remode.assistant;

public interface DeviceRegistrationListener {
    void onRegistrationStarted(String phrase);

    void onDeviceRegistered();

    void onDeviceUnregistered();
}
