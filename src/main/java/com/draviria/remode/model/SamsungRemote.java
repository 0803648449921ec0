/*
 * Drives a Samsung TV over a WebSocket through ChannelClient, sending remote keys and text as
 * ms.remote.control commands. connectInternal opens a new ChannelClient for the TV's address and
 * waits up to ten seconds for a result. It retries after a one-second pause while retries remain
 * and a MAC address is known. sendKey and sendText use the open channel, or reconnect first and
 * send from the onConnected callback. This class is also the channel's DisconnectListener, and
 * ctx, set by connect and cleared by disconnect, decides whether a lost connection is broadcast.
 */
package com.draviria.remode.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.f.channel.ChannelClient;
import com.draviria.remode.f.channel.ConnectionListener;
import com.draviria.remode.f.channel.DisconnectListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SamsungRemote extends RemoteDevice implements DisconnectListener {

    /**
     * Supplies the name KEY_POWER that is sent for KEY_POWEROFF.
     */
    private enum PowerKey {
        KEY_POWER
    }

    private enum KeyAction {
        Click, Press, Release
    }

    /**
     * A value of 3 allows up to four connection attempts, with retryCount 3, 2, 1 and 0.
     */
    private static final int RETRY_COUNTER = 3;
    private static final int PORT = 8001;

    private static final String COMMAND_SEND_REMOTE_KEY = "SendRemoteKey";
    private static final String COMMAND_SEND_INPUT_STRING = "SendInputString";
    private static final String COMMAND_SEND_INPUT_END = "SendInputEnd";

    private static final String PROPERTY_TYPE_OF_REMOTE = "TypeOfRemote";
    private static final String PROPERTY_COMMAND = "Cmd";
    private static final String PROPERTY_DATA_OF_COMMAND = "DataOfCmd";
    private static final String PROPERTY_OPTION = "Option";
    private static final String PROPERTY_ENCODING_METHOD = "base64";

    private ChannelClient channel;
    private Context ctx;

    public SamsungRemote(DeviceType tvType) {
        this.tvType = tvType;
        keyMappingType = tvType;
    }

    public SamsungRemote(RemoteDevice deviceData, DeviceType tvType) {
        this(tvType);
        copy(deviceData);
    }

    /**
     * Returns Enum because a key may become a PowerKey, and only the name is sent; KEY_RSS goes
     * out as KEY_SOURCE.
     */
    private Enum adjustKeyForType(RemoteKey key){
        Enum result = key;
        switch (key) {
            case KEY_RSS:
                result = RemoteKey.KEY_SOURCE;
                break;
            case KEY_POWEROFF:
                result = PowerKey.KEY_POWER;
                break;
        }

        return result;
    }

    private void connectInternal(final Runnable onConnected, int retryCount) throws IOException {
        final CountDownLatch doneSignal = new CountDownLatch(1);
        String host = getIpAddress().getHostAddress();
        // Each attempt replaces channel with a new client.
        channel = new ChannelClient();

        // The name query value is the Base64 of smartremote, with the newlines that Base64.DEFAULT
        // adds removed.
        String url = String.format("http://%s:%d/api/v2/channels/samsung.remote.control?name=" + Base64.encodeToString("smartremote".getBytes(), Base64.DEFAULT).replaceAll("\n", ""), host, PORT);
        try {
            channel.connect(url, new ConnectionListener() {
                @Override
                public void onConnectionError() {
                    doneSignal.countDown();
                }

                @Override
                public void onConnectionEstablished() {
                    doneSignal.countDown();
                }

            }, this);
            // The result of await is ignored; the isConnected check below decides success, so an
            // open socket counts even if no connect event arrived within the ten seconds.
            doneSignal.await(10, TimeUnit.SECONDS);
        } catch(InterruptedException ex) {
            // An interrupted wait fails the connection at once, without retrying.
            throw new IOException();
        }

        if (channel != null && channel.isConnected()) {
            if (onConnected != null) {
                onConnected.run();
            }
        } else {
            String mac = getMacAddress();
            // Without a MAC address no retry is made. With one, failures starting from retryCount
            // 3 recurse with 2, 1 and 0, and a failure at 0 throws.
            if (retryCount == 0 || TextUtils.isEmpty(mac)) {
                this.channel = null;
                throw new IOException();
            }

            try {
                if (!TextUtils.isEmpty(mac)) {
                }

                // Pauses one second between attempts; an interrupt cuts the pause short but does
                // not stop the retry.
                try { Thread.sleep(1000); } catch(InterruptedException e) { }

                connectInternal(onConnected, retryCount - 1);
            } catch(Exception ex) {
                // Any failure in a later attempt clears channel and surfaces as a plain
                // IOException.
                this.channel = null;
                throw new IOException();
            }
        }
    }

    /**
     * Sends one key as a Click with Option false; any failure, including a null channel, becomes
     * an IOException.
     */
    private void sendRemoteKey(Enum key, KeyAction action) throws IOException {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put(PROPERTY_TYPE_OF_REMOTE, COMMAND_SEND_REMOTE_KEY);
            params.put(PROPERTY_COMMAND, action.toString());
            params.put(PROPERTY_DATA_OF_COMMAND, key.name());
            params.put(PROPERTY_OPTION, "false");
            // The empty event keeps the event key out, and for ms.remote.control these entries go
            // directly into params.
            channel.sendCommand("ms.remote.control","", params);
        } catch(Exception ex) {
            throw new IOException();
        }
    }

    private void sendRemoteText(String text) throws IOException {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put(PROPERTY_TYPE_OF_REMOTE, COMMAND_SEND_INPUT_STRING);
            // Cmd carries the text as single-line Base64 of its bytes in the platform default
            // charset, and DataOfCmd names that encoding.
            params.put(PROPERTY_COMMAND, Base64.encodeToString(text.getBytes(), Base64.NO_WRAP));
            params.put(PROPERTY_DATA_OF_COMMAND, PROPERTY_ENCODING_METHOD);
            channel.sendCommand("ms.remote.control","", params);

            Map<String, Object> endParams = new HashMap<>();
            // A separate SendInputEnd command follows the text command.
            endParams.put(PROPERTY_TYPE_OF_REMOTE, COMMAND_SEND_INPUT_END);
            channel.sendCommand("ms.remote.control","", endParams);
        } catch(Exception ex) {
            throw new IOException();
        }
    }

    @Override
    public void connect(Context ctx) throws IOException {
        // Keeps the application context for the broadcast in onDisconnect.
        this.ctx = ctx.getApplicationContext();
        connectInternal(null, RETRY_COUNTER);
    }

    @Override
    public void disconnect() {
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }

        // Clearing ctx stops onDisconnect from broadcasting until connect runs again.
        ctx = null;
    }

    @Override
    public void onDisconnect() {
        // Broadcasts connection_lost only while ctx is set, that is, after connect and before
        // disconnect.
        if (ctx != null) {
            ctx.sendBroadcast(new Intent("connection_lost"));
            this.channel = null;
        }
    }

    @Override
    public void sendKey(final RemoteKey key) throws IOException {
        final Enum currentKey = adjustKeyForType(key);
        // If the channel is down, it reconnects with retries and sends from the callback. An
        // IOException while sending there is swallowed, while a failed reconnect throws
        // IOException to the caller.
        if (channel != null && channel.isConnected()) {
            sendRemoteKey(currentKey, KeyAction.Click);
            AnalyticsTracker.logTvCommandType(tvType);
        } else {
            connectInternal(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendRemoteKey(currentKey, KeyAction.Click);
                        AnalyticsTracker.logTvCommandType(tvType);
                    } catch (IOException e) {}
                }
             }, RETRY_COUNTER);
        }
    }

    @Override
    public void sendText(final String text) throws IOException {
        // Follows the same reconnect-then-send path as sendKey, and likewise swallows an
        // IOException raised while sending from the callback.
        if (channel != null && channel.isConnected()) {
            sendRemoteText(text);
        } else {
            connectInternal(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendRemoteText(text);
                    } catch (IOException e) {}
                }
            }, RETRY_COUNTER);

        }
    }
}
