/*
 * Wraps an a_2 object as a RemoteDevice, holding its trimmed label, a connecting flag and at most
 * one pending listener. connect() and disconnect() store the listener and start the wrapped
 * object's work. The object reports back through e() or a(state) and g(); each of these clears the
 * flag, fires the listener once and then drops it. Equality and hash go by the wrapped object.
 */
package com.draviria.remode.i.b.anymote;

import android.text.TextUtils;

import com.draviria.R;
import com.draviria.remode.infrared.device.RemoteDevice;
import com.draviria.remode.infrared.device.RemoteDeviceListener;
import com.colortiger.anymotesdk.c_2;

import java.util.concurrent.atomic.AtomicBoolean;

public class AnymoteDevice extends RemoteDevice implements c_2 {
    private String name;
    private AtomicBoolean connecting;
    private RemoteDeviceListener callback;

    com.colortiger.anymotesdk.a_2 device;

    AnymoteDevice(com.colortiger.anymotesdk.a_2 device) {
        this.device = device;
        // The label may be null, and TextUtils.isEmpty accepts null, so a null or empty name is
        // kept as is.
        this.name = device.e();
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
        // Acts only when isConnected() is false; on an already connected device the listener is
        // not stored and never fires.
        if (device != null && !device.b()) {
            connecting.set(true);
            this.callback = callback;
            device.a(this);
            device.a();
        }
    }

    @Override
    public void a(c_2.a state) {
        // The state argument is not read: every report here ends in g(), so the pending listener
        // always gets onDisconnected().
        g();
    }

    @Override
    public int getIconResId() {
        return R.drawable.anymote;
    }

    @Override
    public void disconnect(RemoteDeviceListener callback) {
        if (device != null && device.b()) {
            this.callback = callback;
            device.c();
        }
    }

    @Override
    public boolean isConnected() {
        return device != null && device.b();
    }

    @Override
    public boolean isConnecting() {
        return connecting.get();
    }

    // SDK callback, reported once per pending listener
    @Override
    public void e() {
        connecting.set(false);
        if (callback != null) {
            callback.onConnected();
            callback = null;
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
        AnymoteDevice that = (AnymoteDevice) o;
        return device.equals(that.device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    protected void clearCallback() {
        callback = null;
    }

    // SDK callback, reported once per pending listener
    @Override
    public void g() {
        connecting.set(false);
        if (callback != null) {
            callback.onDisconnected();
            callback = null;
        }
    }
}
