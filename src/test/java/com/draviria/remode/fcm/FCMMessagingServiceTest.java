package com.draviria.remode.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.draviria.remode.Host;
import com.draviria.remode.RemoteApplication;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.util.AppUtils;
import com.draviria.standin.tv.StandInTv;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

/** J32: push commands as the system delivers them reach the stand-in TV; token refresh is stored. */
@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {

    private static final String HOST = "127.0.2.1";

    private RemoteApplication app;
    private RemoteController controller;
    private StandInTv tv;

    @Before
    public void setUp() throws Exception {
        app = (RemoteApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        controller = app.getBackendService();
    }

    @After
    public void tearDown() {
        controller.stopPolling();
        if (tv != null) {
            tv.stop();
        }
    }

    private void connect() throws Exception {
        tv = new StandInTv('D', HOST);
        tv.ssdpPort = 0;
        tv.start();
        Host.connectWifi();
        RemoteDevice device = RemoteDevice.getDeviceForType(RemoteDevice.DeviceType.D_SERIES);
        device.setHostName("Living room");
        device.setIpAddress(InetAddress.getByName(HOST));
        device.setKeyMappingType(RemoteDevice.DeviceType.D_SERIES);
        controller.setDevice(device);
        long end = System.currentTimeMillis() + 5000;
        while (!controller.isConnected() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(controller.isConnected());
    }

    /** Delivers a data message as the system does: an intent with MESSAGING_EVENT to the service. */
    private void push(String subtype, String payload) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender").putExtra("type", "assistant")
                .putExtra("subtype", subtype).putExtra("payload", payload);
        Robolectric.buildService(FCMMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** The keys the TV gets for one message, once its send has finished. */
    private String received(int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (tv.keys().size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The controller stays busy for one command timeout after the last key.
        Thread.sleep(400);
        String keys = tv.keys().toString();
        tv.clear();
        return keys;
    }

    @Test
    public void pushedKeysAndChannelsReachTheTv() throws Exception {
        ContentValues channel = new ContentValues();
        channel.put("channel_id", "Nature One");
        channel.put("channel_list_number", "27");
        app.getContentResolver().insert(ChannelProvider.contentUri, channel);
        connect();

        push("key", "{\"keys\":[\"KEY_RSS\",\"KEY_SOURCE\"]}");
        assertEquals("[KEY_RSS, KEY_SOURCE]", received(2));
        push("channel", "{\"channelNumber\":\"105\"}");
        assertEquals("[KEY_1, KEY_0, KEY_5, KEY_ENTER]", received(4));
        push("channel", "{\"channelName\":\"nature\"}");
        assertEquals("[KEY_2, KEY_7, KEY_ENTER]", received(3));

        // One unknown key name drops the whole message; so does an unknown channel name.
        push("key", "{\"keys\":[\"KEY_RSS\",\"KEY_NO_SUCH\"]}");
        push("channel", "{\"channelName\":\"No such channel\"}");
        push("key", "{\"keys\":[\"KEY_MENU\"]}");
        assertEquals("[KEY_MENU]", received(1));

        // While disconnected the message is held, the saved TV is connected, and the message sent.
        controller.powerOff();
        assertFalse(controller.isConnected());
        push("key", "{\"keys\":[\"KEY_MUTE\"]}");
        assertEquals("[KEY_MUTE]", received(1));
    }

    @Test
    public void refreshedTokenIsStoredInAnExistingRecordOnly() {
        String appId = AppUtils.getOrCreateAppId(app);
        DatabaseReference record = FirebaseDatabase.getInstance().getReference().child("AssistantUser").child(appId);
        record.child("appID").setValue(appId);
        record.child("registerToken").setValue("old-token");
        Robolectric.buildService(FCMInstanceService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        final Object[] token = new Object[1];
        record.child("registerToken").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                token[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token[0]);
        record.removeValue();

        // Without a pairing record nothing is written.
        Robolectric.buildService(FCMInstanceService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        final boolean[] exists = new boolean[1];
        record.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                exists[0] = snapshot.getChildrenCount() > 0;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exists[0]);
    }
}
