/*
 * Drives the source screen, opened the way the main screen opens it, against a StandInTv. Each
 * source button sends its key sequence and closes the screen, while a long press opens a rename
 * dialog and leaves the screen open. A new label is stored, so a later opening of the screen shows
 * it, and a rename dialog that the system re-creates still renames the button of the re-created
 * activity. Every screen is opened through ScreenTestSupport, and keys are checked with Host.press
 * or tv.awaitKeys.
 */
package com.draviria.remode.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;

import com.draviria.remode.Host;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The source screen as the main screen's source button opens it. */
@RunWith(RobolectricTestRunner.class)
public class SourceFragmentTest {

    /**
     * The test TV started before each test and stopped after it; it records every key the screen
     * sends.
     */
    private StandInTv tv;

    @Before
    public void connect() throws Exception {
        // A fresh TV for each test, so its key list starts empty.
        tv = Host.connectTv("127.0.6.1");
    }

    @After
    public void stopTv() {
        tv.stop();
    }

    @Test
    public void sourceButtonsSendInputsAndLongPressRenames() throws Exception {
        // The source list and PC; each press closes the screen.
        FragmentScreenActivity screen = ScreenTestSupport.open("SourceFragment", null);
        // Host.press runs the click and returns the keys the TV got; that result goes unchecked
        // here because the whole key list is asserted further down.
        Host.press(tv, screen.findViewById(R.id.source_list_button)::performClick);
        assertTrue(screen.isFinishing());
        // A new screen is opened for the PC button because the previous one is already finishing
        // after its press.
        Host.press(tv, ScreenTestSupport.open("SourceFragment", null).findViewById(R.id.source_pc)::performClick);

        // A long press opens the rename dialog and leaves the screen open; the new name is kept.
        screen = ScreenTestSupport.open("SourceFragment", null);
        Button hdmi1 = (Button) screen.findViewById(R.id.source_hdmi1);
        // performLongClick returns true only when a long-click listener consumed the press.
        assertTrue(hdmi1.performLongClick());
        // The dialog is shown through a fragment transaction posted on the main looper, so the
        // looper must be idled before the tag lookup below can find it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!screen.isFinishing());
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("SOURCE_BUTTON_CONFIG_DIALOG");
        ((EditText) dialog.getView().findViewById(R.id.source_button_text)).setText("Console");
        dialog.getView().findViewById(R.id.source_button_config_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Console", hdmi1.getText().toString());
        // Reopening the screen proves the new name was stored and not only set on the old button;
        // HDMI 2, never renamed, keeps its default string.
        screen = ScreenTestSupport.open("SourceFragment", null);
        assertEquals("Console", ((Button) screen.findViewById(R.id.source_hdmi1)).getText().toString());
        assertEquals(screen.getString(R.string.source_hdmi2),
                ((Button) screen.findViewById(R.id.source_hdmi2)).getText().toString());

        // HDMI 2: the TV key, then HDMI twice.
        screen.findViewById(R.id.source_hdmi2).performClick();
        // HDMI 2 is clicked directly, not through Host.press, so the test waits for five keys in
        // all: one each from the source-list and PC presses, plus the three that HDMI 2 sends.
        assertTrue(tv.awaitKeys(5, 6000));
        // The full list fixes the order: source list, PC mode, then TV followed by HDMI twice for
        // the second HDMI input.
        assertEquals(Arrays.asList("KEY_SOURCE", "KEY_PCMODE", "KEY_TV", "KEY_HDMI", "KEY_HDMI"), tv.keys());

        // The rename dialog that the system re-creates on rotation renames the re-created button.
        ActivityController<FragmentScreenActivity> rotated = ScreenTestSupport.start("SourceFragment", null);
        // The long press comes before recreate, so the dialog is part of the state the system
        // saves and restores.
        rotated.get().findViewById(R.id.source_hdmi3).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity as on rotation; the dialog is then looked up
        // again by its tag in the new activity's fragment manager.
        rotated.recreate();
        dialog = (DialogFragment) rotated.get().getSupportFragmentManager().findFragmentByTag("SOURCE_BUTTON_CONFIG_DIALOG");
        ((EditText) dialog.getView().findViewById(R.id.source_button_text)).setText("Box");
        dialog.getView().findViewById(R.id.source_button_config_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The label is read from the re-created activity's button, which the restored dialog must
        // reach instead of the destroyed one.
        assertEquals("Box", ((Button) rotated.get().findViewById(R.id.source_hdmi3)).getText().toString());
    }
}
