package com.draviria.zmote;

/**
 * Connection reports of one {@link ZmoteDevice}.
 */
public interface ZmoteCallback {

    void onConnected();

    void onDisconnected();
}
