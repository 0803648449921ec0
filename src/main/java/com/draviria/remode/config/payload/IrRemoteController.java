/*
 * Default IrController: it sends whatever signals the provider returns for a key, using the
 * external transmitter when one is set and the internal one otherwise. The constructor creates the
 * internal transmitter, reads the pause between consecutive signals from a string resource, and
 * takes an external transmitter from the stored RemoteDeviceManager when one loads. sendKey does
 * nothing until a non-empty provider is set. Setting or releasing the provider notifies ready
 * listeners. connect, disconnect and setExternalDevice affect only the external transmitter.
 */
package com.draviria.remode.config.payload;

import android.content.Context;

import com.draviria.R;
import com.draviria.remode.config.IrSignal;
import com.draviria.remode.config.IrType;
import com.draviria.remode.infrared.device.RemoteDeviceManager;
import com.draviria.remode.i.b.anymote.AnymoteProvider;
import com.draviria.remode.i.b.zmote.ZmoteProvider;
import com.draviria.remode.ir.transmit.IrTransmitter;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.util.DeviceTypeStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IrRemoteController implements IrController {

    private IrStoreProvider provider;
    private Context context;
    private IrTransmitter internalDevice;
    /**
     * Pause in milliseconds between signals when one key yields several. The resource must be
     * integer text, or the constructor throws NumberFormatException.
     */
    private int commandTimeout;
    private ArrayList<ReadyListener> readyListeners;
    private IrTransmitter externalDevice;

    public IrRemoteController(Context context) {
        this.context = context;
        this.internalDevice = IrTransmitter.create(context);
        this.commandTimeout = Integer.valueOf(this.context.getString(R.string.command_timeout));
        this.readyListeners = new ArrayList<>();
        RemoteDeviceManager deviceManager = RemoteDeviceManager.loadManager(context);
        if (deviceManager != null) {
            deviceManager.initialize();
            this.externalDevice = deviceManager.getTransmitter(true);
        }
    }

    private void sendToDevice(IrSignal signal) {
        // A signal is dropped without notice when no transmitter is present.
        IrTransmitter device = getActiveDevice();
        if (device != null) {
            device.send(signal);
        }
    }

    /**
     * Stops at the first manager that reports available. Example: with managers [unavailable,
     * available], the loop ends on the second with true. A null or empty list gives false.
     */
    private boolean isAnyManagerAvailable() {
        boolean available = false;
        List<RemoteDeviceManager> managers = RemoteDeviceManager.getAllManagers(context);
        if (managers != null && !managers.isEmpty()) {
            Iterator<RemoteDeviceManager> it = managers.iterator();
            do {
                if (!it.hasNext()) {
                    break;
                }
                RemoteDeviceManager manager = it.next();
                available = manager.isAvailable();
            } while (!available);
        }
        return available;
    }

    private void notifyListenersReady() {
        // Listeners are called on the caller's thread and must not add or remove listeners during
        // onReady, since the list is being iterated.
        Iterator<ReadyListener> it = this.readyListeners.iterator();
        while (it.hasNext()) {
            ReadyListener listener = it.next();
            listener.onReady();
        }
    }

    // the external device takes precedence over the built-in one
    private IrTransmitter getActiveDevice() {
        IrTransmitter device = null;
        if (this.externalDevice != null) {
            device = this.externalDevice;
        } else if (this.internalDevice != null) {
            device = this.internalDevice;
        }
        return device;
    }

    public boolean hasActiveDevice() {
        return getActiveDevice() != null;
    }

    @Override
    public IrStoreProvider getProvider() {
        return this.provider;
    }

    @Override
    public void sendKey(RemoteKey key) {
        // Blocks the calling thread for the pauses. Example: 3 signals with a timeout of 300 give
        // two 300 ms sleeps, 600 ms in all, with no pause after the last.
        if (isProviderReady() && hasActiveDevice()) {
            ArrayList<IrSignal> signals = this.provider.getSignals(key);
            if (signals != null && !signals.isEmpty()) {
                int size = signals.size();
                int i = 0;
                Iterator<IrSignal> it = signals.iterator();
                while (true) {
                    if (it.hasNext()) {
                        IrSignal irSignal = it.next();
                        try {
                            sendToDevice(irSignal);
                            i++;
                            if (i < size) {
                                Thread.sleep(this.commandTimeout);
                            }
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and abandons the remaining signals.
                            Thread.currentThread().interrupt();
                            return;
                        } catch (Exception e) {
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void addReadyListener(ReadyListener listener) {
        // Ignores a listener that is already registered.
        if (!this.readyListeners.contains(listener)) {
            this.readyListeners.add(listener);
        }
    }

    @Override
    public void setProvider(IrStoreProvider provider) {
        this.provider = provider;
        // Listeners are notified even when the new provider is null.
        notifyListenersReady();
    }

    @Override
    public void setExternalDevice(IrTransmitter device) {
        // The old device is stopped only when it is replaced by one that is not equal to it.
        // Passing null stops the old device and clears the field.
        if (this.externalDevice != null && !this.externalDevice.equals(device)) {
            this.externalDevice.stop();
        }
        this.externalDevice = device;
    }

    @Override
    public void sendSignal(IrSignal signal) {
        if (hasActiveDevice() && signal != null) {
            sendToDevice(signal);
        }
    }

    @Override
    public boolean supports(IrType irType) {
        boolean result = false;
        boolean available;
        // ANY is true if an internal transmitter exists or any manager is available. INTERNAL is
        // true only with an internal transmitter. The two external types answer straight from
        // their provider singletons, regardless of the internal device. Any other value gives
        // false.
        switch (irType) {
            case ANY:
                available = isAnyManagerAvailable();
                break;
            case INTERNAL:
                available = false;
                break;
            case EXTERNAL_ANYMOTE:
                return AnymoteProvider.getInstance(context).isAvailable();
            case EXTERNAL_ZMOTE:
                return ZmoteProvider.getInstance(context).isAvailable();
            default:
                return result;
        }
        if (this.internalDevice != null) {
            result = true;
        }
        result |= available;
        return result;
    }

    @Override
    public void release() {
        // Clears the provider's data and deletes all stored device data, but keeps the provider
        // reference, so readiness then follows the provider's isEmpty.
        if (this.provider != null) {
            this.provider.clear();
            DeviceTypeStore.deleteAll(this.context);
            notifyListenersReady();
        }
    }

    @Override
    public void removeReadyListener(ReadyListener listener) {
        this.readyListeners.remove(listener);
    }

    @Override
    public boolean hasInternalDevice() {
        return this.internalDevice != null;
    }

    @Override
    public IrType getType() {
        // Follows the same precedence as getActiveDevice and returns null when there is no
        // transmitter.
        IrType deviceType = null;
        if (this.externalDevice != null) {
            deviceType = this.externalDevice.getType();
        } else if (this.internalDevice != null) {
            deviceType = this.internalDevice.getType();
        }
        return deviceType;
    }

    @Override
    public boolean hasBlaster() {
        IrTransmitter device = getActiveDevice();
        if (device != null) {
            // Reports the connection state of whichever transmitter is active.
            return device.isConnected();
        }
        return false;
    }

    @Override
    public boolean isAvailable() {
        IrTransmitter device = getActiveDevice();
        if (device != null) {
            return device.isAvailable();
        }
        return false;
    }

    @Override
    public void connect() {
        if (this.externalDevice != null) {
            this.externalDevice.connect();
        }
    }

    @Override
    public boolean isProviderReady() {
        return this.provider != null && !this.provider.isEmpty();
    }

    @Override
    public void disconnect() {
        if (this.externalDevice != null) {
            // After this, getActiveDevice falls back to the internal transmitter.
            this.externalDevice.release();
            this.externalDevice = null;
        }
    }

}
