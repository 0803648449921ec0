package com.draviria.remode.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.draviria.remode.Host;
import com.draviria.remode.RemoteApplication;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.model.RemoteDevice.DeviceType;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.standin.tv.StandInTv;

import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

/**
 * Test support for helper extra's tests: the stand-in TV on 127.0.5.1 and channels added as the app
 * adds them.
 */
public final class ExtraTv {
    public static final String HOST = "127.0.5.1";

    private ExtraTv() {
    }

    public static RemoteApplication app() {
        return (RemoteApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds or 5 s pass. */
    public static boolean idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        return idleUntil(condition, 5000);
    }

    public static boolean idleUntil(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Connects the app to the stand-in TV as the connection screen does, and waits for it. */
    public static void connect() throws Exception {
        Host.connectWifi();
        shadowOf(Looper.getMainLooper()).idle();
        RemoteDevice device = RemoteDevice.getDeviceForType(DeviceType.D_SERIES);
        device.setHostName("TV");
        device.setIpAddress(InetAddress.getByName(HOST));
        device.setKeyMappingType(DeviceType.D_SERIES);
        app().getBackendService().setDevice(device);
        assertTrue("TV connects", idleUntil(() -> app().getBackendService().isConnected()));
    }

    /**
     * Presses something that sends keys and returns the keys the TV got for it: waits for the first
     * key (3 s at most), then until none came for 800 ms (a send keeps the controller busy for its command
     * timeout, and a channel's ENTER follows its digits).
     */
    public static java.util.List<String> press(StandInTv tv, Runnable press) throws Exception {
        int before = tv.keys().size();
        press.run();
        idleUntil(() -> tv.keys().size() > before, 3000);
        int seen;
        do {
            seen = tv.keys().size();
            tv.awaitKeys(seen + 1, 800);
            shadowOf(Looper.getMainLooper()).idle();
        } while (tv.keys().size() > seen);
        java.util.List<String> keys = tv.keys();
        return keys.subList(before, keys.size());
    }

    public static StandInTv startTv() throws Exception {
        StandInTv tv = new StandInTv('D', HOST);
        tv.ssdpPort = 0;
        return tv.start();
    }

    /** Adds a channel row (name, TV number, order; no logo) as the channel editor does. */
    public static void addChannel(Context context, String name, String number, int order) {
        ContentValues values = new ContentValues();
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_order", order);
        context.getContentResolver().insert(ChannelProvider.contentUri, values);
    }
}
