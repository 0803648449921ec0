package com.draviria.remode.i.b.zmote;

import android.text.TextUtils;

import com.draviria.R;
import com.draviria.remode.infrared.device.RemoteDevice;
import com.draviria.remode.infrared.device.RemoteDeviceListener;
import com.draviria.zmote.ZmoteCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps one Zmote SDK device. name is trimmed and may be null or empty. isConnected() is true once the
 * device has a non-empty connection id.
 */
public class ZmoteDevice extends RemoteDevice implements ZmoteCallback {
    private String name;
    private AtomicBoolean connecting;
    private RemoteDeviceListener callback;

    com.draviria.zmote.ZmoteDevice device;

    ZmoteDevice(com.draviria.zmote.ZmoteDevice device) {
        this.device = device;
        this.name = device.getName();
        if (!TextUtils.isEmpty(this.name)) {
            this.name = this.name.trim();
        }
        connecting = new AtomicBoolean(false);
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public void connect(RemoteDeviceListener callback) {
        // The callback is registered before connect() so the first report comes back here. The
        // device counts as connecting, and the listener waits, until onConnected() or onDisconnected().
        if (device != null) {
            connecting.set(true);
            this.callback = callback;
            this.device.setCallback(this);
            device.connect();
        }
    }

    @Override
    public int getIconResId() {
        return R.drawable.zmote;
    }

    @Override
    public boolean isConnected() {
        return device != null && !TextUtils.isEmpty(device.getConnectionId());
    }

    @Override
    public boolean isConnecting() {
        return connecting.get();
    }

    @Override
    public void onConnected() {
        // One-shot: the listener gets onConnected once and is then dropped.
        connecting.set(false);
        if (callback != null) {
            callback.onConnected();
            callback = null;
        }
    }

    @Override
    public void disconnect(RemoteDeviceListener callback) {
        // Only a connected device is torn down. onDisconnected() runs right after close(), so
        // the listener is notified at once. Any later SDK report finds callback already null.
        if (device != null && device.isConnected()) {
            this.callback = callback;
            device.disconnect();
            device.close();
            onDisconnected();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ZmoteDevice that = (ZmoteDevice) o;

        if (device != null ? !device.equals(that.device) : that.device != null) {
            return false;
        }

        return true;
    }

    @Override
    public void onDisconnected() {
        // One-shot: the listener gets onDisconnected once and is then dropped.
        connecting.set(false);
        if (callback != null) {
            callback.onDisconnected();
            callback = null;
        }
    }

    @Override
    public int hashCode() {
        // A null device hashes to 0, which matches equals treating two null devices as equal.
        return device != null ? device.hashCode() : 0;
    }

    protected void clearCallback() {
        callback = null;
    }
}
