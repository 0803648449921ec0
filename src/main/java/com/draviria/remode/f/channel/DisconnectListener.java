/*
 * Notified by ChannelClient when an open connection closes or ends.
 */
package com.draviria.remode.f.channel;

public interface DisconnectListener {

    void onDisconnect();
}
