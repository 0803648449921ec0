package com.draviria.remode.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.draviria.R;
import com.draviria.remode.Host;
import com.draviria.remode.RemoteApplication;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The plug-in's edit screen returns bundle and blurb; firing the bundle runs it on the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {

    private static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    private static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    private StandInTv tv;

    @After
    public void stopTv() {
        tv.stop();
    }

    @Test
    public void editedCommandsRunOnTheTvWhenFired() throws Exception {
        RemoteApplication app = Host.app();
        tv = Host.connectTv("127.0.4.1");

        Intent channel = edit(null, R.id.tasker_plugin_channel_radio_button, 0, "12");
        assertEquals("Channel 12", channel.getStringExtra(BLURB));
        Intent source = edit(null, R.id.tasker_plugin_source_radio_button, 5, null);
        assertEquals("Source PC", source.getStringExtra(BLURB));
        Intent command = edit(null, R.id.tasker_plugin_command_radio_button, 1, null);
        assertEquals("Command Mute", command.getStringExtra(BLURB));
        // Editing a saved source command shows it again and returns the same.
        assertEquals("Source PC", edit(source.getBundleExtra(BUNDLE), 0, -1, null).getStringExtra(BLURB));
        // An empty channel field gives a bundle that firing ignores.
        Intent empty = edit(null, R.id.tasker_plugin_channel_radio_button, 0, "");
        assertEquals("Channel ", empty.getStringExtra(BLURB));

        fire(app, empty);
        fire(app, channel);
        assertTrue(tv.awaitKeys(3, 5000));
        Thread.sleep(50); // the send ends just after its last key
        fire(app, source);
        assertTrue(tv.awaitKeys(4, 5000));
        // A send ends a command timeout after its last key; the next one waits for that.
        int commandTimeout = Integer.parseInt(app.getString(R.string.command_timeout));
        Thread.sleep(commandTimeout + 50);
        fire(app, command);
        assertTrue(tv.awaitKeys(5, 5000));
        assertEquals(Arrays.asList("KEY_1", "KEY_2", "KEY_ENTER", "KEY_PCMODE", "KEY_MUTE"), tv.keys());

        // Fired while disconnected: the saved TV is connected again and then the command runs.
        Thread.sleep(commandTimeout + 50);
        app.getRemoteController().disconnect();
        assertFalse(app.getRemoteController().isConnected());
        fire(app, source);
        Host.await(() -> tv.keys().size() >= 6, 10000);
        assertEquals("KEY_PCMODE", tv.keys().get(tv.keys().size() - 1));
    }

    /** Opens the edit screen as the plug-in host does, picks a mode (radio 0: keep) and item, presses OK. */
    private static Intent edit(Bundle saved, int radio, int item, String channel) {
        Intent intent = new Intent(EDIT).putExtra(BUNDLE, saved);
        Activity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        if (radio != 0) {
            activity.findViewById(radio).performClick();
        }
        if (channel != null) {
            ((EditText) activity.findViewById(R.id.tasker_plugin_channel_textfield)).setText(channel);
        }
        if (item >= 0) {
            ((Spinner) activity.findViewById(radio == R.id.tasker_plugin_source_radio_button
                    ? R.id.tasker_plugin_source_spinner : R.id.tasker_plugin_command_spinner)).setSelection(item);
        }
        activity.findViewById(R.id.tasker_plugin_ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static void fire(RemoteApplication app, Intent edited) {
        app.sendBroadcast(new Intent(FIRE).putExtra(BUNDLE, edited.getBundleExtra(BUNDLE)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
