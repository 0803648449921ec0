/*
 * A RemoteDevice with type and key mapping INFRA_RED whose connect, disconnect, sendKey and
 * sendText do nothing, so each call returns without effect.
 */
package com.draviria.remode.model;

import android.content.Context;

import com.draviria.remode.device.RemoteKey;

public class InfraRedRemote extends RemoteDevice {

    public InfraRedRemote() {
        tvType = DeviceType.INFRA_RED;
        keyMappingType = DeviceType.INFRA_RED;
    }

    @Override
    public void connect(Context ctx) {}

    @Override
    public void disconnect() {}

    @Override
    public void sendKey(RemoteKey key) {}

    @Override
    public void sendText(String text) {}
}
