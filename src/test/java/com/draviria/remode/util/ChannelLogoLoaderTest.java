package com.draviria.remode.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;

import com.draviria.remode.Host;
import com.draviria.remode.RemoteApplication;
import com.draviria.remode.model.CSeriesRemote;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.service.RemoteController;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J18: smart zap through the channel list, as the zap screen drives it, on the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class ChannelLogoLoaderTest {

    private StandInTv tv;

    @After
    public void stopTv() {
        tv.stop();
    }

    @Test
    public void zapStepsThroughTheChannelsAndSendsEachToTheTv() throws Exception {
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        RemoteController remote = connect(app);
        byte[] logo = ImageLoader.toPngBytes(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        insert(app, "CNN", "12", 1, logo);
        insert(app, "BBC One", "1", 0, null);

        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        ChannelLogoLoader loader = new ChannelLogoLoader(app, remote, false);
        Cursor cursor = app.getContentResolver().query(ChannelProvider.contentUri, null, null, null, "channel_order");
        loader.setCursor(cursor);
        loader.addListener(new ChannelLogoListener() {
            @Override
            public void onZapStarted() {
                events.add("started");
            }

            @Override
            public void onLogoLoaded(String channel, Bitmap logo) {
                assertNotNull(logo);
                events.add(channel);
            }

            @Override
            public void onZapStopped() {
                events.add("stopped");
            }

            @Override
            public void onFinished() {
                events.add("finished");
            }
        });

        // Each tap on the switcher pauses or resumes; a paused zap moves on at once when resumed.
        loader.start();
        assertTrue(tv.awaitKeys(2, 5000));
        Thread.sleep(50); // the send ends just after its last key
        loader.stop();
        assertFalse(loader.isRunning());
        loader.start();
        assertTrue(tv.awaitKeys(5, 5000));
        loader.stop();
        loader.start();
        for (long end = System.currentTimeMillis() + 5000; !events.contains("finished") && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("started", "BBC One", "stopped", "started", "CNN", "stopped", "started", "finished"), events);
        assertEquals(Arrays.asList("KEY_1", "KEY_ENTER", "KEY_1", "KEY_2", "KEY_ENTER"), tv.keys());
        loader.release();
        cursor.close();
    }

    private RemoteController connect(RemoteApplication app) throws Exception {
        Host.connectWifi();
        tv = new StandInTv('D', "127.0.4.1").start();
        RemoteController remote = app.getBackendService();
        remote.isConnected();
        shadowOf(Looper.getMainLooper()).idle();
        CSeriesRemote device = new CSeriesRemote();
        device.setHostName("Stand-in TV");
        device.setIpAddress(InetAddress.getByName("127.0.4.1"));
        remote.setDevice(device);
        for (long end = System.currentTimeMillis() + 5000; !remote.isConnected() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(remote.isConnected());
        return remote;
    }

    private static void insert(RemoteApplication app, String name, String number, int order, byte[] logo) {
        ContentValues values = new ContentValues();
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_order", order);
        values.put("channel_logo", logo);
        app.getContentResolver().insert(ChannelProvider.contentUri, values);
    }
}
