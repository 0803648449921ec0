/*
 * Drives a C-series TV through a RemoteConnection session opened by SocketConnection and watches
 * that session on a background thread. connect opens the session, using the Wi-Fi MAC address as
 * the service ID, and starts a monitor thread if none is running. sendKey and sendText forward to
 * whatever session is current.
 */
package com.draviria.remode.model;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.draviria.R;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.device.RemoteConnection;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.device.SocketConnection;

import java.io.IOException;

public class CSeriesRemote extends RemoteDevice {

    private Thread workerThread;
    /**
     * Volatile because the monitor thread reads it while calls on other threads replace or clear
     * it.
     */
    private volatile RemoteConnection session;

    public CSeriesRemote() {
        tvType = DeviceType.C_SERIES;
        keyMappingType = DeviceType.C_SERIES;
    }

    public CSeriesRemote(RemoteDevice deviceData) {
        this();
        copy(deviceData);
    }

    @Override
    public void connect(Context ctx) throws IOException {
        WifiManager wmgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        String serviceID = wmgr.getConnectionInfo().getMacAddress();
        int timeout = Integer.valueOf(ctx.getString(R.string.connection_socket_timeout));
        String hostname = getIpAddress().getHostAddress();
        int cSeriesPort = Integer.valueOf(ctx.getString(R.string.connection_dst_port_c_sersies));

        session = SocketConnection.open(ctx.getString(R.string.application_name), serviceID, hostname, cSeriesPort, timeout);
        // Only one monitor runs at a time; reconnecting while it is alive just swaps the session
        // it reads from.
        if (workerThread == null) {
            workerThread = new ConnectionMonitor(ctx.getApplicationContext());
            workerThread.setPriority(Thread.MIN_PRIORITY);
            workerThread.start();
        }
    }

    @Override
    public void disconnect() {
        // A second call does nothing, because session is already null.
        if (session != null) {
            session.disconnect();
            session = null;
        }
    }

    @Override
    public void sendKey(RemoteKey key) throws IOException {
        // With no session, keys are dropped without an exception; sendText behaves the same way.
        if (session != null) {
            session.sendKey(adjustKeyForType(key));
            AnalyticsTracker.logTvCommandType(tvType);
        }
    }

    @Override
    public void sendText(String text) throws IOException {
        if (session != null) {
            session.sendText(text);
        }
    }

    private RemoteKey adjustKeyForType(RemoteKey key){
        // KEY_RSS becomes KEY_W_LINK only when the key mapping type is F_SERIES; with mapping
        // C_SERIES, for example, KEY_RSS is sent unchanged.
        if (RemoteKey.KEY_RSS.equals(key) && (DeviceType.F_SERIES.equals(getKeyMappingType()))) {
            return RemoteKey.KEY_W_LINK;
        }
        return key;
    }

    // Reads from the session until it reports the end of the stream, then announces the lost connection.
    private class ConnectionMonitor extends Thread {
        private Context ctx;
        ConnectionMonitor(Context ctx){
            this.ctx = ctx;
        }

        @Override
        public void run() {
            boolean workWhile = true;
            int res = 0x00;
            while (workWhile) {
                // Reads session once so that a concurrent disconnect cannot set it to null between
                // the check and the read.
                RemoteConnection current = session;
                if (current != null) {
                    res = current.read();
                    if (Integer.toHexString(res).length() < 2) {
                        String hex = "0" + Integer.toHexString(res);
                    }
                    // A result of -1 ends the loop. Clearing workerThread lets the next connect
                    // start a fresh monitor.
                    if (res == -1) {
                        disconnect();
                        workerThread = null;
                        workWhile = false;
                        ctx.sendBroadcast(new Intent("connection_lost"));
                    }
                }
            }
        }
    }
}
