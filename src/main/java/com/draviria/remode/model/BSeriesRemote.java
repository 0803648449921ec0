/*
 * Drives a B-series TV over plain TCP, opening a fresh socket for each message and writing one
 * decimal number followed by a newline. connect reads the timeout and port from string resources,
 * probes the host with a timed connect, then sends an initial code. sendKey reuses the port stored
 * by connect, so connect must run first; before that, portBSeries is 0.
 */
package com.draviria.remode.model;

import android.content.Context;

import com.draviria.R;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.device.RemoteKey;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class BSeriesRemote extends RemoteDevice {

    private Socket socketBSeries;
    private int portBSeries;

    public BSeriesRemote() {
        tvType = DeviceType.B_SERIES;
        keyMappingType = DeviceType.B_SERIES;
    }

    public BSeriesRemote(RemoteDevice deviceData) {
        this();
        copy(deviceData);
    }

    @Override
    public void connect(Context ctx) throws IOException{
        int timeout = Integer.valueOf(ctx.getString(R.string.connection_socket_timeout));
        String hostName = getIpAddress().getHostAddress();

        // The resource must hold a decimal integer, or Integer.valueOf throws
        // NumberFormatException.
        portBSeries = Integer.valueOf(ctx.getString(R.string.connection_dst_port_b_sersies));
        // This first socket only checks, within the timeout, that the port accepts connections,
        // and it is closed before anything is written.
        socketBSeries = new Socket();
        socketBSeries.connect(new InetSocketAddress(hostName,portBSeries), timeout);
        socketBSeries.close();

        socketBSeries = new Socket(hostName,portBSeries);
        OutputStream dos = socketBSeries.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(dos);
        osw.write(Integer.toString(237));
        osw.write((char)10);
        osw.flush();
        socketBSeries.close();
    }

    /**
     * No socket stays open between calls, so there is nothing to close.
     */
    @Override
    public void disconnect() {}

    @Override
    public void sendKey(RemoteKey key) throws IOException {
        String hostName  = getIpAddress().getHostAddress();

        socketBSeries = new Socket(hostName,portBSeries);
        OutputStream dos = socketBSeries.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(dos);
        // For example, a key code of 7 is written as the character 7 followed by a newline (char
        // 10).
        osw.write(Integer.toString(getKeyForSmartTv(key).getKeyCode()));
        osw.write((char)10);
        osw.flush();
        socketBSeries.close();

        AnalyticsTracker.logTvCommandType(DeviceType.B_SERIES);
    }

    @Override
    public void sendText(String text) {}

    /**
     * KEY_RSS is sent as KEY_W_LINK; all other keys pass through unchanged.
     */
    private RemoteKey getKeyForSmartTv(RemoteKey key){
        if (RemoteKey.KEY_RSS.equals(key)) {
            return RemoteKey.KEY_W_LINK;
        }
        return key;
    }
}
