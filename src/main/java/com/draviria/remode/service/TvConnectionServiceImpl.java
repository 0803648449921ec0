/*
 * Bound Android service that implements TvController by passing every call to one TvBackend chosen
 * per device. Clients bind through LocalBinder to reach the instance. On first use, connect picks
 * a backend: infrared for INFRA_RED devices and network for all others. It keeps that backend
 * until disconnect clears it. Unbinding disconnects, so the next connect chooses a backend again.
 */
package com.draviria.remode.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.service.backend.InfraRedBackend;
import com.draviria.remode.service.backend.NetworkBackend;
import com.draviria.remode.service.backend.TvBackend;

import java.io.IOException;

@SuppressLint("Registered")
public class TvConnectionServiceImpl extends Service implements TvController {

    private final IBinder binder = new LocalBinder();
    /**
     * Null until connect or selectBackend runs, and set back to null by disconnect; every method
     * that forwards a call checks it first.
     */
    private TvBackend backend;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public boolean supports(RemoteDevice device) {
        // Reports only whether the current backend can be used; the device argument is not read,
        // so this returns false before any backend is chosen.
        return backend != null && backend.isAvailable();
    }

    @Override
    public void connect(RemoteDevice device) throws IOException {
        if (backend == null) {
            selectBackend(device);
        }
        // When a backend is already set it is reused without choosing again; connect failures
        // propagate as IOException.
        backend.connect(device);
    }

    @Override
    public boolean isConnected() {
        return backend != null && backend.isConnected();
    }

    @Override
    public void disconnect() {
        if (backend != null) {
            backend.disconnect();
            backend = null;
        }
    }

    @Override
    public RemoteDevice getDevice() {
        return backend != null ? backend.getDevice() : null;
    }

    @Override
    public void sendText(String input) throws IOException {
        if (backend != null) {
            backend.sendText(input);
        }
    }

    @Override
    public void sendKey(RemoteKey key) throws IOException {
        if (backend != null) {
            backend.sendKey(key);
            key.setMappingType(null);
        }
    }

    @Override
    public void selectBackend(RemoteDevice device) {
        switch (device.getTVDeviceType()) {
            case INFRA_RED:
                backend = new InfraRedBackend(this);
                break;
            default:
                backend = new NetworkBackend(this);
                break;
        }
    }

    public class LocalBinder extends Binder {
        TvConnectionServiceImpl getService() {
            return TvConnectionServiceImpl.this;
        }
    }
}
