/*
 * Starts FCMMessagingService and FCMInstanceService through Robolectric with the intents that the
 * system would deliver, then checks what they do. Pushed key and channel messages must arrive as
 * key presses at a StandInTv that Host.connectTv connected, and a token refresh must write the
 * current token into an existing AssistantUser record only. Host.press runs an action and returns
 * the keys the TV received, so each assertion compares a key list. The application's controller is
 * shared, and its polling is stopped after every test.
 */
package com.draviria.remode.fcm;

import static com.draviria.remode.Host.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.draviria.remode.Host;
import com.draviria.remode.RemoteApplication;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.util.AppUtils;
import com.draviria.standin.tv.StandInTv;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push commands as the system delivers them reach the stand-in TV; token refresh is stored. */
@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {

    /**
     * The loopback address where this test's TV listens.
     */
    private static final String HOST = "127.0.2.1";

    private RemoteApplication app;
    private RemoteController controller;
    private StandInTv tv;

    @Before
    public void setUp() throws Exception {
        app = Host.app();
        // Drains the main looper before fetching the controller, so work posted at application
        // start has run.
        shadowOf(Looper.getMainLooper()).idle();
        controller = app.getRemoteController();
    }

    @After
    public void tearDown() {
        controller.stopPolling();
        // Only the key test creates a TV, so the token test leaves tv null.
        if (tv != null) {
            tv.stop();
        }
    }

    /** Delivers a data message as the system does: an intent with MESSAGING_EVENT to the service. */
    private void push(String subtype, String payload) {
        // The "type" extra is "assistant", "subtype" selects a key or channel message, and
        // "payload" carries its JSON.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender").putExtra("type", "assistant")
                .putExtra("subtype", subtype).putExtra("payload", payload);
        // Builds a new service instance for every push and runs one start command with flags 0 and
        // start id 1.
        Robolectric.buildService(FCMMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushedKeysAndChannelsReachTheTv() throws Exception {
        // Adds the channel that the name lookup below must find, with number 27.
        Host.addChannel("Nature One", "27", 0);
        tv = Host.connectTv(HOST);

        assertEquals("[KEY_RSS, KEY_SOURCE]", press(tv, () -> push("key", "{\"keys\":[\"KEY_RSS\",\"KEY_SOURCE\"]}")).toString());
        // A channel number is typed digit by digit and then confirmed: "105" gives KEY_1, KEY_0,
        // KEY_5 and KEY_ENTER.
        assertEquals("[KEY_1, KEY_0, KEY_5, KEY_ENTER]", press(tv, () -> push("channel", "{\"channelNumber\":\"105\"}")).toString());
        // The name "nature" resolves to "Nature One", and its number 27 is typed, so the lookup
        // matches here despite the different case and the partial name.
        assertEquals("[KEY_2, KEY_7, KEY_ENTER]", press(tv, () -> push("channel", "{\"channelName\":\"nature\"}")).toString());

        // One unknown key name drops the whole message; so does an unknown channel name.
        assertEquals("[KEY_MENU]", press(tv, () -> {
            push("key", "{\"keys\":[\"KEY_RSS\",\"KEY_NO_SUCH\"]}");
            push("channel", "{\"channelName\":\"No such channel\"}");
            // Of the three pushes only this one reaches the TV, so the press list holds KEY_MENU
            // alone.
            push("key", "{\"keys\":[\"KEY_MENU\"]}");
        }).toString());

        // While disconnected the message is held, the saved TV is connected, and the message sent.
        controller.disconnect();
        assertFalse(controller.isConnected());
        assertEquals("[KEY_MUTE]", press(tv, () -> push("key", "{\"keys\":[\"KEY_MUTE\"]}")).toString());
    }

    @Test
    public void refreshedTokenIsStoredInAnExistingRecordOnly() {
        String appId = AppUtils.getOrCreateAppId(app);
        // Builds the same path that Host.read reads below: AssistantUser, then the app id.
        DatabaseReference record = FirebaseDatabase.getInstance().getReference().child("AssistantUser").child(appId);
        record.child("appID").setValue(appId);
        record.child("registerToken").setValue("old-token");
        Robolectric.buildService(FCMInstanceService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Host.read("AssistantUser/" + appId + "/registerToken"));
        // Deletes the record so that the second token refresh finds none.
        record.removeValue();

        // Without a pairing record nothing is written.
        Robolectric.buildService(FCMInstanceService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        // Reads the whole record path, so any write the refresh made would show up as non-null.
        assertNull(Host.read("AssistantUser/" + appId));
    }
}
