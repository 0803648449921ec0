package com.draviria.remode.ui.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.draviria.remode.Host;
import com.draviria.remode.RemoteApplication;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.standin.tv.StandInTv;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

/** Opens the screens as the app does and connects the app to a stand-in TV. */
final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    static RemoteApplication app() {
        return (RemoteApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts a D-series stand-in TV on host and connects the app to it over Wi-Fi. */
    static StandInTv connectTv(String host) throws Exception {
        StandInTv tv = new StandInTv('D', host);
        tv.ssdpPort = 0;
        tv.start();
        Host.connectWifi();
        shadowOf(Looper.getMainLooper()).idle();
        RemoteDevice device = RemoteDevice.getDeviceForType(RemoteDevice.DeviceType.D_SERIES);
        device.setHostName("Living room");
        device.setIpAddress(InetAddress.getByName(host));
        device.setKeyMappingType(RemoteDevice.DeviceType.D_SERIES);
        app().getBackendService().setDevice(device);
        long end = System.currentTimeMillis() + 5000;
        while (!app().getBackendService().isConnected() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(app().getBackendService().isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        return tv;
    }

    /** FragmentScreenActivity with extra_fragment, as TVRemoteActivity starts it. */
    static FragmentScreenActivity open(String fragment, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentScreenActivity.class)
                .putExtra("extra_fragment", fragment);
        if (args != null) {
            intent.putExtra("extra_fragment_args", args);
        }
        FragmentScreenActivity activity = Robolectric.buildActivity(FragmentScreenActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A send holds the controller busy for the command timeout after its last key. */
    static void awaitSendDone() throws InterruptedException {
        Thread.sleep(350);
    }

    /** Runs main-looper work until the condition holds or the time is up. */
    static boolean await(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
