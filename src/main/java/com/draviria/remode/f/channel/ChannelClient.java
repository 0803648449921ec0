/*
 * Wraps one WebSocket that sends JSON commands and reports connection results through listener
 * callbacks. connect opens the socket asynchronously through the library's default client and
 * reports the outcome through ConnectionListener, while close and end events go to
 * DisconnectListener. sendCommand needs an open socket, and disconnect clears the callbacks and
 * the stored socket. The channel field is the only state: the library's connect callback writes
 * it, and isConnected reads it.
 */
package com.draviria.remode.f.channel;

import android.text.TextUtils;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ChannelClient {

    /**
     * Null until a connect callback stores a socket; disconnect sets it back to null.
     */
    private WebSocket channel;

    public void connect(String url, final ConnectionListener listener, final DisconnectListener disconnectListener) {
        if(isConnected()) {
            // An already open socket is reported as established at once, with no new connection
            // and without installing the new disconnect listener.
            listener.onConnectionEstablished();
        } else {
            AsyncHttpClient.getDefaultInstance().websocket(url, null, new AsyncHttpClient.WebSocketConnectCallback() {

                @Override
                public void onCompleted(Exception error, WebSocket connection) {
                    if(connection == null) {
                        listener.onConnectionError();
                    } else {
                        // Stored even when error is set, so isConnected decides through isOpen()
                        // whether this connection counts.
                        channel = connection;

                        if(error == null) {
                            connection.setClosedCallback(new CompletedCallback() {
                                @Override
                                public void onCompleted(Exception e) {
                                    if (disconnectListener != null) disconnectListener.onDisconnect();
                                }
                            });

                            connection.setStringCallback(new WebSocket.StringCallback() {
                                @Override
                                public void onStringAvailable(String message) {
                                    try {
                                        Map<String, Object> data = JsonUtil.fromJson(message);
                                        // Every incoming text message is checked, not only the
                                        // first. An ms.channel.connect event reports established,
                                        // while any other or unparsable message reports an error,
                                        // so a listener may be called many times.
                                        if("ms.channel.connect".equals(data.get("event"))) {
                                            listener.onConnectionEstablished();
                                        } else {
                                            listener.onConnectionError();
                                        }
                                    } catch(Exception e) {
                                        listener.onConnectionError();
                                    }
                                }
                            });

                            connection.setEndCallback(new CompletedCallback() {
                                @Override
                                public void onCompleted(Exception e) {
                                    if (disconnectListener != null) disconnectListener.onDisconnect();
                                }
                            });
                        } else {
                            // A connection that comes back together with an error gets no
                            // callbacks here and is reported as a failure.
                            listener.onConnectionError();
                        }
                    }
                }

            });
        }
    }

    /**
     * Throws IOException when the socket is not open.
     */
    public void sendCommand(String method, String event, Object data) throws IOException {
        if (!isConnected()) {
            disconnect();
            throw new IOException();
        }

        Map<String, Object> params = new HashMap<>();
        // A null or empty event leaves the event key out of params.
        if(!TextUtils.isEmpty(event)) {
            params.put("event", event);
        }

        if(data != null)  {
            // For ms.remote.control, data must be a Map, and its entries go directly into params;
            // other methods nest data under a data key. For example, method ms.remote.control with
            // an empty event and {Cmd: Click} produces {method: ms.remote.control, params: {Cmd:
            // Click}}.
            if(method.equals("ms.remote.control")) {
                params.putAll((Map)data);
            } else {
                params.put("data", data);
            }
        }

        Map<String, Object> command = new HashMap<>();
        command.put("method", method);
        command.put("params", params);
        channel.send(JsonUtil.toJson(command));
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    public void disconnect() {
        if(isConnected()) {
            try {
                // The callbacks are cleared first so that closing the socket does not reach the
                // disconnect listener through the closed callback.
                channel.setClosedCallback(null);
                channel.setStringCallback(null);
                channel.close();
            } catch(Exception ex) {
                return;
            } finally {
                // Runs even when close throws and the catch returns, so disconnecting an open
                // socket leaves channel null either way.
                channel = null;
            }
        }
    }
}
