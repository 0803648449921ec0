/*
 * TvBackend that hands work to the RemoteDevice itself over the network; it is available only
 * while Wi-Fi is connected.
 */
package com.draviria.remode.service.backend;

import android.content.Context;

import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.util.AppUtils;

import java.io.IOException;

public class NetworkBackend extends TvBackend {

    public NetworkBackend(Context context) {
        super(context);
    }

    @Override
    public void openConnection(RemoteDevice newDevice) throws IOException {
        // Drops the previous device's link before connecting the new one; TvBackend.connect
        // records the new device only after this returns.
        if (isConnected()) {
            device.disconnect();
        }
        newDevice.connect(context);
    }

    @Override
    public void sendKey(RemoteKey key) throws IOException {
        if (isConnected()) {
            device.sendKey(key);
        }
    }

    @Override
    public void sendText(String text) throws IOException {
        if (isConnected()) {
            device.sendText(text);
        }
    }

    @Override
    public boolean isConnected() {
        // Any recorded device counts as connected, so sends are skipped only before connect or
        // after disconnect.
        return device != null;
    }

    @Override
    public void closeConnection() {
        if (isConnected()) {
            device.disconnect();
        }
    }

    @Override
    public boolean isAvailable() {
        return AppUtils.isWifiConnected(context);
    }
}
