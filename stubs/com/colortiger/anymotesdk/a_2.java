// Stand-in for the AnyMote Home SDK's blaster device (AnyMoteDevice, obfuscated as a_2): a plain
// BLE blaster that connects in the background, reports to its c_2 listeners and records each IR
// pattern it is sent, per blaster address (getReceived). Kept as text: name|address.
package com.colortiger.anymotesdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class a_2 {
    private static final Map<String, List<String>> received = new HashMap<String, List<String>>();

    private final String name;
    private final String address;
    private volatile boolean connected;
    private final List<c_2> listeners = new CopyOnWriteArrayList<c_2>();

    a_2(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** fromString: the device kept by toString(). */
    public static a_2 d(String text) {
        int bar = text.indexOf('|');
        if (bar < 0) {
            throw new IllegalArgumentException("not a device: " + text);
        }
        return new a_2(text.substring(0, bar), text.substring(bar + 1));
    }

    /** Patterns the blaster at address was sent, each "frequency,count,count,...". */
    public static List<String> getReceived(String address) {
        synchronized (received) {
            List<String> list = received.get(address);
            return list != null ? new ArrayList<String>(list) : new ArrayList<String>();
        }
    }

    /** addConnectionChangeListener */
    public void a(c_2 listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** connect: reports e() from a background thread, as a BLE stack does. */
    public void a() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connected = true;
                for (c_2 listener : listeners) {
                    listener.e();
                }
            }
        }, "anymote-connect").start();
    }

    /** isConnected */
    public boolean b() {
        return connected;
    }

    /** disconnect: reports g(). */
    public void c() {
        connected = false;
        for (c_2 listener : listeners) {
            listener.g();
        }
    }

    /** getAddress */
    public String d() {
        return address;
    }

    /** getName */
    public String e() {
        return name;
    }

    /** sendIrPattern: frequency in Hz, pattern in carrier cycles. */
    public void a(int frequency, int[] pattern) {
        if (!connected) {
            throw new IllegalStateException(name + " is not connected");
        }
        StringBuilder line = new StringBuilder().append(frequency);
        for (int count : pattern) {
            line.append(',').append(count);
        }
        synchronized (received) {
            List<String> list = received.get(address);
            if (list == null) {
                list = new ArrayList<String>();
                received.put(address, list);
            }
            list.add(line.toString());
        }
    }

    @Override
    public String toString() {
        return name + "|" + address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof a_2 && address.equals(((a_2) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
