/*
 * Keeps one blaster's connection state in a volatile id: connect() fills it from the device's
 * reply, and disconnect() or a failed connect clears it. Every request of every instance goes
 * through one shared single-thread executor, so sends and connects from all devices run one at a
 * time in submission order. send() checks the id at call time, so callers must wait for
 * onConnected before sending. Each report reaches the single callback first, then the registered
 * list in insertion order.
 */
package com.draviria.zmote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A Zmote blaster on the local network, reached over HTTP at its address (host, or host:port).
 * connect() reads the device's uuid from /uuid; while connected that uuid is the connection id, and
 * send() posts a sendir line to /v2/&lt;uuid&gt;. Requests run in order on one background thread;
 * connect and disconnect are reported to the callbacks. Devices are equal when their names are.
 */
public class ZmoteDevice {
    /**
     * Milliseconds, applied to both the connect and the read phase of each request.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Static, so all devices share this one thread; as a daemon it does not keep the JVM alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "zmote");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String name;
    private final String address;
    /**
     * Volatile because the worker thread writes it while caller threads read it.
     */
    private volatile String connectionId;
    private volatile ZmoteCallback callback;
    /**
     * Copy-on-write, so report() can iterate while another thread adds or clears callbacks.
     */
    private final List<ZmoteCallback> callbacks = new CopyOnWriteArrayList<ZmoteCallback>();

    public ZmoteDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The device's uuid while connected, else null.
     */
    public String getConnectionId() {
        return connectionId;
    }

    public boolean isConnected() {
        return connectionId != null;
    }

    public void setCallback(ZmoteCallback callback) {
        this.callback = callback;
    }

    public void addCallback(ZmoteCallback callback) {
        // A callback already in the list by equals is not added twice.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Reads the uuid in the background; reports onConnected, or onDisconnected when the device does
     * not answer.
     */
    public void connect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String reply = request("GET", "/uuid", null).trim();
                    // The uuid is the text after the last comma, e.g. a reply "x,y,abc" gives
                    // "abc"; with no comma lastIndexOf is -1, so the whole reply is used.
                    String uuid = reply.substring(reply.lastIndexOf(',') + 1).trim();
                    // Empty when the reply is empty or ends in a comma.
                    if (uuid.isEmpty()) {
                        throw new IOException("no uuid in " + reply);
                    }
                    connectionId = uuid;
                } catch (IOException e) {
                    connectionId = null;
                    report(false);
                    return;
                }
                // The id is stored before this report, so onConnected already sees isConnected()
                // true.
                report(true);
            }
        });
    }

    public void disconnect() {
        // A second call finds the id cleared and reports nothing.
        if (connectionId != null) {
            connectionId = null;
            report(false);
        }
    }

    /**
     * Drops every callback. The device may connect again later.
     */
    public void close() {
        callback = null;
        callbacks.clear();
    }

    /**
     * Queues one sendir request; frame holds carrier-cycle counts (on, off, ...). Throws
     * IllegalStateException when not connected.
     */
    public void send(int frequency, int[] frame) {
        // Copied so the request goes to the id checked here, even if disconnect clears the field
        // before the worker runs.
        final String id = connectionId;
        if (id == null) {
            throw new IllegalStateException(name + " is not connected");
        }
        // Frequency 38000 with frame {343,171,21} gives "sendir,1:1,0,38000,1,1,343,171,21"; an
        // empty frame sends only the header.
        StringBuilder line = new StringBuilder("sendir,1:1,0,").append(frequency).append(",1,1");
        for (int count : frame) {
            line.append(',').append(count);
        }
        final String body = line.toString();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request("POST", "/v2/" + id, body);
                } catch (IOException e) {
                    // A failed send only prints; the id and the callbacks are left as they were.
                    e.printStackTrace();
                }
            }
        });
    }

    private void report(boolean connected) {
        // A local copy, so a concurrent setCallback(null) cannot clear it between the check and
        // the call.
        ZmoteCallback single = callback;
        if (single != null) {
            if (connected) {
                single.onConnected();
            } else {
                single.onDisconnected();
            }
        }
        for (ZmoteCallback c : callbacks) {
            if (connected) {
                c.onConnected();
            } else {
                c.onDisconnected();
            }
        }
    }

    private String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // Any status but 200, other 2xx codes included, becomes an IOException.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + address + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int size;
            while ((size = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, size);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            // Runs on success and failure alike, so no connection is left open.
            connection.disconnect();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ZmoteDevice that = (ZmoteDevice) o;
        // Only the name counts: two devices with one name but different addresses are equal, and
        // hashCode matches this.
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
