/*
 * Contract for a TV link: choose a backend for a device, connect, query state, send text and keys,
 * and disconnect; connect and send calls may throw IOException.
 */
package com.draviria.remode.service;

import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.model.RemoteDevice;

import java.io.IOException;

public interface TvController {
    boolean supports(RemoteDevice device);

    void selectBackend(RemoteDevice device);

    void connect(RemoteDevice device) throws IOException;

    boolean isConnected();

    void disconnect();

    RemoteDevice getDevice();

    void sendText(String input) throws IOException;

    void sendKey(RemoteKey key) throws IOException;
}
