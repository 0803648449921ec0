/*
 * Contract for sending remote keys and raw signals through an internal or external IR transmitter.
 * An IrStoreProvider turns keys into signals, and ReadyListener callbacks announce provider
 * changes. Callers can also ask which transmitter types are supported and manage the external
 * device's connection.
 */
package com.draviria.remode.config.payload;

import com.draviria.remode.config.IrSignal;
import com.draviria.remode.config.IrType;
import com.draviria.remode.ir.transmit.IrTransmitter;
import com.draviria.remode.device.RemoteKey;

public interface IrController {

    boolean supports(IrType irType);

    void setProvider(IrStoreProvider irStoreProvider);

    IrStoreProvider getProvider();

    void sendKey(RemoteKey key);

    void sendSignal(IrSignal irSignal);

    void addReadyListener(ReadyListener readyListener);

    void setExternalDevice(IrTransmitter irBlaster);

    void removeReadyListener(ReadyListener readyListener);

    boolean hasInternalDevice();

    IrType getType();

    boolean hasBlaster();

    boolean isAvailable();

    void connect();

    boolean isProviderReady();

    void disconnect();

    void release();
}
