/*
 * Base for TV backends: connect and disconnect wrap the subclass hooks and track the current
 * device, which subclasses read.
 */
package com.draviria.remode.service.backend;

import android.content.Context;

import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.model.RemoteDevice;

import java.io.IOException;

public abstract class TvBackend {

    protected Context context;
    protected RemoteDevice device;

    protected abstract void openConnection(RemoteDevice device) throws IOException;
    public abstract void sendText(String text) throws IOException;
    public abstract void sendKey(RemoteKey key) throws IOException;
    public abstract boolean isAvailable();
    public abstract boolean isConnected();
    protected abstract void closeConnection();

    public TvBackend(Context context) {
        this.context = context;
    }

    public void connect(RemoteDevice device) throws IOException {
        openConnection(device);
        // Set only after openConnection succeeds, so an open that throws leaves the previous
        // device recorded.
        this.device = device;
    }

    public RemoteDevice getDevice() {
        return device;
    }

    public void disconnect() {
        closeConnection();
        // Cleared after closeConnection so that hook can still use the device.
        device = null;
    }
}
