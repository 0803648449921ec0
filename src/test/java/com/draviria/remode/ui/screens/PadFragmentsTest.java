package com.draviria.remode.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.draviria.remode.Host;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.TVRemoteActivity;
import com.draviria.remode.ui.UiHost;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

/**
 * The phone's pads in the main screen's panel pager: text from the number pad, the keys
 * only they carry (the tablet's keys and the pad's arrows: TVRemoteActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PadFragmentsTest {

    private StandInTv tv;

    @Before
    public void connect() throws Exception {
        Host.freshProcess();
        tv = Host.connectTv("127.0.6.2");
    }

    @After
    public void stopTv() {
        tv.stop();
    }

    /** Shows the remote's panel pager. */
    private static void showPads(TVRemoteActivity remote) {
        remote.findViewById(R.id.smart_action_bar).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** The view of the pad of that type in the remote's panel pager. */
    private static View pad(TVRemoteActivity remote, Class<? extends Fragment> type) {
        for (Fragment fragment : remote.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void padKeysAndTextReachTheTv() throws Exception {
        UiHost.pastTutorial();
        TVRemoteActivity remote = UiHost.launch(UiHost.launcher());
        showPads(remote);
        View numbers = pad(remote, NumberPadFragment.class);
        View smart = pad(remote, SmartControlFragment.class);
        View media = pad(remote, MediaControlFragment.class);

        Host.press(tv, media.findViewById(R.id.media_key_3d)::performClick);
        assertEquals(Arrays.asList("KEY_PANNEL_CHDOWN"), tv.keys());

        // Text entry is on for a network TV. Text goes to the TV as text, 100 characters too, and
        // the next key still arrives; an empty field sends nothing.
        EditText text = (EditText) numbers.findViewById(R.id.smart_edit_text);
        assertTrue(text.isEnabled() && numbers.findViewById(R.id.button_send_text).isEnabled());
        numbers.findViewById(R.id.button_send_text).performClick();
        String news = "news at 10".repeat(10);
        text.setText(news);
        numbers.findViewById(R.id.button_send_text).performClick();
        assertTrue(tv.awaitTexts(1, 3000));
        assertEquals(Collections.singletonList(news), tv.texts());
        // The text's send ends first: the remote drops a key pressed while another send runs.
        assertTrue(Host.await(() -> Host.tasks() == 0, 5000));
        assertEquals(Arrays.asList("KEY_ENTER"), Host.press(tv, smart.findViewById(R.id.button_enter)::performClick));
        numbers.findViewById(R.id.button_clear_text).performClick();
        assertEquals("", text.getText().toString());
    }

    @Test
    public void padsThatTheSystemRecreatesStillSendKeys() throws Exception {
        UiHost.pastTutorial();
        ActivityController<TVRemoteActivity> rotated = Robolectric.buildActivity(TVRemoteActivity.class, UiHost.launcher()).setup();
        showPads(rotated.get());
        rotated.recreate();
        TVRemoteActivity remote = rotated.get();
        showPads(remote);
        assertEquals(Arrays.asList("KEY_1"), Host.press(tv, pad(remote, NumberPadFragment.class).findViewById(R.id.channel_key1)::performClick));
        assertEquals(Arrays.asList("KEY_ENTER"), Host.press(tv, pad(remote, SmartControlFragment.class).findViewById(R.id.button_enter)::performClick));
        assertEquals(Arrays.asList("KEY_PLAY"), Host.press(tv, pad(remote, MediaControlFragment.class).findViewById(R.id.media_key_play)::performClick));
    }
}
