/*
 * Callbacks ChannelClient uses to report a connection result or failure.
 */
package com.draviria.remode.f.channel;

public interface ConnectionListener {

    void onConnectionEstablished();
    void onConnectionError();
}
