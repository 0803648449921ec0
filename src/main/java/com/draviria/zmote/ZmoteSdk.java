package com.draviria.zmote;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds Zmote blasters on the local network by their UDP beacons. A probe "SENDAMXB" goes to port
 * 9130 of the discovery address, and each device answers with a beacon on port 9131 such as
 * {@code AMXB<-UUID=CI00a1b2c3><-Type=ZMT2><-Make=Zmote><-Model=ZV2><-Config-URL=http://192.168.1.20>}.
 * A device is named by its UUID and reached at its Config-URL's host. The discovery address is the
 * multicast group unless the default preferences hold another one under
 * zmote_discovery_address (127.0.0.1 for a blaster on this machine).
 */
public class ZmoteSdk {
    private static final String PREF_DISCOVERY_ADDRESS = "zmote_discovery_address";
    private static final String DISCOVERY_GROUP = "239.255.250.250";
    private static final int PROBE_PORT = 9130;
    private static final int BEACON_PORT = 9131;
    private static final String PROBE = "SENDAMXB";
    private static final int DISCOVERY_TIME = 3000;
    private static final Pattern FIELD = Pattern.compile("<-([^=>]+)=([^>]*)>");

    private static ZmoteSdk instance;

    private Context context;
    private volatile MulticastSocket socket;

    public static synchronized ZmoteSdk getInstance() {
        if (instance == null) {
            instance = new ZmoteSdk();
        }
        return instance;
    }

    /**
     * Keeps the application context; opens nothing.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Probes and listens for beacons for three seconds on a background thread, then reports the
     * devices heard, once each. A running discovery is ended first.
     */
    public void discover(final ZmoteDevicesListener listener) {
        closeSocket();
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onDevicesFound(listen());
            }
        }, "zmote-discovery").start();
    }

    /**
     * Devices are reached at the address they were made with; the SDK keeps nothing of them.
     */
    public void registerDevices(List<ZmoteDevice> devices) {
    }

    /**
     * Ends a running discovery; it reports what it heard so far.
     */
    public void stop() {
        closeSocket();
    }

    private List<ZmoteDevice> listen() {
        Map<String, ZmoteDevice> found = new LinkedHashMap<String, ZmoteDevice>();
        WifiManager.MulticastLock lock = acquireMulticastLock();
        MulticastSocket round = null;
        try {
            InetAddress target = InetAddress.getByName(getDiscoveryAddress());
            round = new MulticastSocket(null);
            round.setReuseAddress(true);
            // a blaster on this machine answers to the loopback address it was probed from
            round.bind(new InetSocketAddress(target.isLoopbackAddress() ? target : null, BEACON_PORT));
            if (target.isMulticastAddress()) {
                round.joinGroup(target);
            }
            socket = round;
            byte[] probe = PROBE.getBytes("US-ASCII");
            round.send(new DatagramPacket(probe, probe.length, target, PROBE_PORT));
            byte[] buffer = new byte[1024];
            long end = System.currentTimeMillis() + DISCOVERY_TIME;
            long left;
            while ((left = end - System.currentTimeMillis()) > 0) {
                round.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                round.receive(packet);
                ZmoteDevice device = parseBeacon(new String(packet.getData(), 0, packet.getLength(), "US-ASCII"),
                        packet.getAddress());
                if (device != null && !found.containsKey(device.getName())) {
                    found.put(device.getName(), device);
                }
            }
        } catch (SocketTimeoutException e) {
            // the discovery time is over
        } catch (IOException e) {
            // no network, or ended by stop(): report what was heard
        } finally {
            if (round != null) {
                round.close();
            }
            if (lock != null) {
                lock.release();
            }
        }
        return new ArrayList<ZmoteDevice>(found.values());
    }

    /**
     * A device from one beacon, or null when it is no beacon or has no UUID. Without a Config-URL
     * the sender's address is used.
     */
    private static ZmoteDevice parseBeacon(String beacon, InetAddress sender) {
        if (!beacon.startsWith("AMXB")) {
            return null;
        }
        String uuid = null;
        String address = sender.getHostAddress();
        Matcher field = FIELD.matcher(beacon);
        while (field.find()) {
            if ("UUID".equals(field.group(1))) {
                uuid = field.group(2);
            } else if ("Config-URL".equals(field.group(1))) {
                address = field.group(2).replaceFirst("^https?://", "").replaceFirst("/+$", "");
            }
        }
        return uuid != null ? new ZmoteDevice(uuid, address) : null;
    }

    private void closeSocket() {
        MulticastSocket current = socket;
        if (current != null) {
            current.close();
        }
    }

    private String getDiscoveryAddress() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_DISCOVERY_ADDRESS, DISCOVERY_GROUP);
    }

    /**
     * Wi-Fi drops multicast packets unless a lock is held; null when it cannot be had.
     */
    private WifiManager.MulticastLock acquireMulticastLock() {
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiManager.MulticastLock lock = wifi.createMulticastLock("zmote");
            lock.setReferenceCounted(false);
            lock.acquire();
            return lock;
        } catch (Exception e) {
            return null;
        }
    }
}
