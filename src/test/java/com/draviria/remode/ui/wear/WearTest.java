/*
 * Feeds messages straight to the watch listener service. A sync request makes it publish a data
 * item holding the channel file and marks the wearable as set up. Messages on the command and
 * channel paths become TV keys only once the phone is connected: before Host.connect a volume
 * command yields no key, and after it an unknown command yields none either.
 */
package com.draviria.remode.ui.wear;

import static com.draviria.remode.Host.app;
import static com.draviria.remode.Host.press;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draviria.remode.Host;
import com.draviria.remode.util.AppUtils;
import com.draviria.standin.tv.StandInTv;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The channel list synced to the watch, and the watch's commands. */
@RunWith(RobolectricTestRunner.class)
public class WearTest {
    /**
     * Started but not connected at first, so the first command can be checked against a TV the
     * phone has not reached yet.
     */
    private StandInTv tv;

    @After
    public void stopTv() {
        if (tv != null) {
            // Guarded because tv stays null when startTv fails before the assignment.
            tv.stop();
        }
    }

    @Test
    public void watchGetsTheChannelsAndItsMessagesDriveTheTv() throws Exception {
        tv = Host.startTv("127.0.5.1");
        Host.addChannel("One", "12", 0);
        Host.addChannel("Two", "7", 1);
        // Built through Robolectric so that onCreate has run before any message reaches
        // onMessageReceived.
        SmartWearListenerService service = Robolectric.buildService(SmartWearListenerService.class).create().get();

        // The watch app starts and asks for the channels: a data item with the channel file.
        assertFalse(AppUtils.isWearableSetup(app()));
        // The count before the sync; the wait below needs the list to grow past it, since items
        // from earlier may already be there.
        int before = Wearable.DataApi.getDataItems().size();
        service.onMessageReceived(message("/remote_control", "control_sync_channels"));
        assertTrue(Host.await(() -> Wearable.DataApi.getDataItems().size() > before, 5000));
        List<PutDataRequest> items = Wearable.DataApi.getDataItems();
        // The newest item is taken as the one the sync request put.
        PutDataRequest item = items.get(items.size() - 1);
        assertEquals("/channels", item.getUri().getPath());
        String file = new String(item.getAsset("channel_file").getData(), StandardCharsets.UTF_8);
        assertTrue(file, file.contains("channel_id=\"One\"") && file.contains("channel_list_number=\"12\""));
        // Channel order is kept: "One" has order 0 and must come before "Two", which has order 1.
        assertTrue(file, file.indexOf("\"One\"") < file.indexOf("\"Two\""));
        assertTrue(item.getDataMap().getLong("timestamp") > 0);
        assertTrue(AppUtils.isWearableSetup(app()));

        // Not connected yet: the watch's commands are dropped.
        assertEquals(emptyList(), press(tv, () -> service.onMessageReceived(message("/tv_command", "command_volume_up"))));

        Host.connect(tv);
        // On the channel path the payload is the channel number as text; "7" becomes its digit key
        // followed by KEY_ENTER.
        assertEquals(asList("KEY_7", "KEY_ENTER"), press(tv, () -> service.onMessageReceived(message("/tv_channels", "7"))));
        assertEquals(asList("KEY_VOLUP"), press(tv, () -> service.onMessageReceived(message("/tv_command", "command_volume_up"))));
        // A command the phone does not know is ignored.
        assertEquals(emptyList(), press(tv, () -> service.onMessageReceived(message("/tv_command", "command_volume_max"))));
    }

    /**
     * The payload is the text's UTF-8 bytes, the same encoding used to read the channel file
     * above.
     */
    private static MessageEvent message(String path, String text) {
        return new MessageEvent(path, text.getBytes(StandardCharsets.UTF_8));
    }
}
