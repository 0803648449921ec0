/*
 * TvBackend that drives an infrared blaster through the application's shared IrController. Opening
 * a connection connects the blaster if needed and reloads the cached IR store. It fails with
 * IOException when the controller is missing or the reload fails. It counts as connected only
 * while a device is set and the controller has a blaster and a ready provider.
 */
package com.draviria.remode.service.backend;

import android.content.Context;

import com.draviria.remode.BaseApplication;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.config.payload.CachedIrStore;
import com.draviria.remode.config.payload.IrController;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.model.RemoteDevice;

import java.io.IOException;

public class InfraRedBackend extends TvBackend {
    /**
     * Taken from the application at construction and may be null; each method checks it before
     * use.
     */
    private IrController irController;

    public InfraRedBackend(Context context) {
        super(context);
        irController = ((BaseApplication) context.getApplicationContext()).getIrController();
    }

    @Override
    public void openConnection(RemoteDevice newDevice) throws IOException {
        if (irController == null) {
            throw new IOException();
        }
        if (!irController.hasBlaster()) {
            irController.connect();
        }
        // The provider is cast to CachedIrStore, so any other provider type throws
        // ClassCastException here.
        CachedIrStore cachedIrStore = (CachedIrStore) irController.getProvider();
        if (!cachedIrStore.reloadAll(context)) {
            throw new IOException();
        }
    }

    @Override
    public void sendKey(RemoteKey key) {
        if (irController != null) {
            AnalyticsTracker.logTvCommandInfraRed();
            irController.sendKey(key);
        }
    }

    @Override
    public void sendText(String text) {
        //For this backend this does nothing
    }

    @Override
    public boolean isConnected() {
        return device != null
                && irController != null
                && irController.hasBlaster()
                && irController.isProviderReady();
    }

    @Override
    public void closeConnection() {
        if (irController != null && irController.hasBlaster()) {
            irController.disconnect();
            irController.release();
        }
    }

    @Override
    public boolean isAvailable() {
        return irController != null && irController.isAvailable();
    }
}
