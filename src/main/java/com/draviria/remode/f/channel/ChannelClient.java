package com.draviria.remode.f.channel;

import android.text.TextUtils;

import com.a.a.c.v;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ChannelClient {

    private v channel;

    /**
     * If already connected, reports success at once and ignores url. Otherwise the listener is
     * called later from the connection callback.
     */
    public void connect(String url, final ConnectionListener listener, final DisconnectListener disconnectListener) {
        if(isConnected()) {
            listener.onConnectionEstablished();
        } else {
            com.a.a.c.a_2.a().a(url, null, new com.a.a.c.a_2.b() {

                @Override
                public void a(Exception error, v connection) {
                    if(connection == null) {
                        listener.onConnectionError();
                    } else {
                        // Stored even when error is set, so isConnected decides through i()
                        // whether this connection counts.
                        channel = connection;

                        if(error == null) {
                            connection.a(new com.a.a.a.a() {
                                @Override
                                public void a(Exception e) {
                                    if (disconnectListener != null) disconnectListener.onDisconnect();
                                }
                            });

                            connection.a(new v.b() {
                                @Override
                                public void a(String message) {
                                    // Success is reported only for a message whose event is
                                    // ms.channel.connect. Any other event, or text that fails to
                                    // parse, reports an error.
                                    try {
                                        Map<String, Object> data = JsonUtil.fromJson(message);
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

                            connection.b(new com.a.a.a.a() {
                                @Override
                                public void a(Exception e) {
                                    if (disconnectListener != null) disconnectListener.onDisconnect();
                                }
                            });
                        } else {
                            listener.onConnectionError();
                        }
                    }
                }

            });
        }
    }

    public void sendCommand(String method, String event, Object data) throws IOException {
        // Fails with an IOException that carries no message.
        if (!isConnected()) {
            disconnect();
            throw new IOException();
        }

        Map<String, Object> params = new HashMap<>();
        // A null or empty event is left out of params entirely.
        if(!TextUtils.isEmpty(event)) {
            params.put("event", event);
        }

        if(data != null)  {
            // Here data must be a Map or the cast throws ClassCastException. Its entries sit
            // beside event, e.g. {"method":"ms.remote.control","params":{"Cmd":"Click",...}};
            // other methods nest data under "data".
            if(method.equals("ms.remote.control")) {
                params.putAll((Map)data);
            } else {
                params.put("data", data);
            }
        }

        Map<String, Object> command = new HashMap<>();
        command.put("method", method);
        command.put("params", params);
        String tosend = JsonUtil.toJson(command);
        channel.a(tosend);
    }

    public boolean isConnected() {
        return channel != null && channel.i();
    }

    /**
     * The exception is swallowed, and channel is cleared in finally, so the client reads as
     * disconnected even after a failed teardown.
     */
    public void disconnect() {
        if(isConnected()) {
            try {
                channel.a((com.a.a.a.a)null);
                channel.a((v.b)null);
                channel.d();
            } catch(Exception ex) {
                return;
            } finally {
                channel = null;
            }
        }
    }
}
