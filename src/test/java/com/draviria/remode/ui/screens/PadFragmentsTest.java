package com.draviria.remode.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.draviria.remode.Host;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.TVRemoteActivity;
import com.draviria.remode.ui.panel.PanelController;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

/** J04/J06: the number, smart-control and media pads in the main screen's panel pager (phone). */
@RunWith(RobolectricTestRunner.class)
public class PadFragmentsTest {

    private StandInTv tv;

    @Before
    public void connect() throws Exception {
        // PanelController keeps the first screen's kind (phone/tablet) for the whole JVM.
        Field instance = PanelController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        tv = Host.connectTv("127.0.6.2");
    }

    @After
    public void stopTv() {
        tv.stop();
    }

    @Test
    public void padKeysAndTextReachTheTv() throws Exception {
        // A user past the tutorial: the main screen opens straight away.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("key_show_tutorial", false).putBoolean("COOKIE_POLICY_SHOWN", true).commit();
        TVRemoteActivity remote = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        remote.findViewById(R.id.smart_action_bar).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        View numbers = null;
        View smart = null;
        View media = null;
        for (Fragment fragment : remote.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NumberPadFragment) {
                numbers = fragment.getView();
            } else if (fragment instanceof SmartControlFragment) {
                smart = fragment.getView();
            } else if (fragment instanceof MediaControlFragment) {
                media = fragment.getView();
            }
        }
        assertNotNull(numbers);
        assertNotNull(smart);
        assertNotNull(media);

        Host.press(tv, numbers.findViewById(R.id.channel_key1)::performClick);
        Host.press(tv, numbers.findViewById(R.id.channel_key0)::performClick);
        Host.press(tv, numbers.findViewById(R.id.channel_key_pre_ch)::performClick);
        Host.press(tv, smart.findViewById(R.id.button_enter)::performClick);
        Host.press(tv, smart.findViewById(R.id.arrow_up)::performClick);
        Host.press(tv, smart.findViewById(R.id.button_blue)::performClick);
        Host.press(tv, media.findViewById(R.id.media_key_play)::performClick);
        Host.press(tv, media.findViewById(R.id.media_key_3d)::performClick);
        assertEquals(Arrays.asList("KEY_1", "KEY_0", "KEY_PRECH", "KEY_ENTER", "KEY_UP", "KEY_CYAN",
                "KEY_PLAY", "KEY_PANNEL_CHDOWN"), tv.keys());

        // Text goes to the TV as text, 100 characters too, and the next key still arrives; an
        // empty field sends nothing.
        EditText text = (EditText) numbers.findViewById(R.id.smart_edit_text);
        numbers.findViewById(R.id.button_send_text).performClick();
        String news = "news at 10".repeat(10);
        text.setText(news);
        numbers.findViewById(R.id.button_send_text).performClick();
        assertTrue(tv.awaitTexts(1, 3000));
        assertEquals(Collections.singletonList(news), tv.texts());
        assertEquals(Arrays.asList("KEY_ENTER"), Host.press(tv, smart.findViewById(R.id.button_enter)::performClick));
        numbers.findViewById(R.id.button_clear_text).performClick();
        assertEquals("", text.getText().toString());
        assertTrue(numbers.findViewById(R.id.button_send_text).isEnabled());
    }
}
