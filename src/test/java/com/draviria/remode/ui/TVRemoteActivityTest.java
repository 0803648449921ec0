package com.draviria.remode.ui;

import static com.draviria.remode.Host.*;
import static com.draviria.remode.ui.UiHost.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draviria.remode.phone.R;
import com.draviria.remode.ui.views.MultiTouchPanel;
import com.draviria.remode.ui.views.TouchPanelListener;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The main screen as its user works it: the start, keys and the hardware volume keys, the channel grid,
 * the child-safety PIN, power off, the multi-touch pad (pad and orbit points) and the quick-launch apps.
 */
@RunWith(RobolectricTestRunner.class)
public class TVRemoteActivityTest {
    /**
     * Stopped after each test when set; tests that never connect leave it null.
     */
    private StandInTv tv;

    @Before
    public void setUp() throws Exception {
        // pastTutorial is left to each test, because the first test has to meet the tutorial.
        freshProcess();
    }

    @After
    public void tearDown() {
        if (tv != null) {
            tv.stop();
        }
    }

    @Test
    public void firstStartShowsTheTutorialAndDoneOpensTheRemote() {
        // Leaving the tutorial without finishing it closes the remote.
        TVRemoteActivity declined = launch(launcher());
        // The remote starts the tutorial for a result; answering it as cancelled must finish the
        // remote.
        Intent tutorialIntent = shadowOf(declined).getNextStartedActivityForResult().intent;
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());
        shadowOf(declined).receiveResult(tutorialIntent, Activity.RESULT_CANCELED, null);
        assertTrue(declined.isFinishing());

        TVRemoteActivity remote = launch(launcher());
        Intent[] started = new Intent[1];
        // A second launch in which the tutorial is opened for real, with started holding its
        // intent for the answer below.
        TutorialActivity tutorial = open(remote, TutorialActivity.class, started);
        // The cookie panel comes first, and the tutorial pages stay hidden until it is accepted.
        assertTrue(tutorial.findViewById(R.id.cookie_panel).isShown());
        assertFalse(tutorial.findViewById(R.id.tutorial_panel).isShown());
        tutorial.findViewById(R.id.cookie_accept_button).performClick();
        assertFalse(tutorial.findViewById(R.id.cookie_panel).isShown());
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        assertTrue(pager.isShown());
        // Five pages, so index 4 below is the last.
        assertEquals(5, pager.getAdapter().getCount());
        // Once laid out, the second page waits on the right; brought in without a swipe, it shows its TV and phone.
        idle();
        // Passing false jumps without a smooth scroll, so no swipe animation runs before the
        // images are checked at full alpha.
        pager.setCurrentItem(1, false);
        idle();
        View intro = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1).getView();
        assertEquals(1f, intro.findViewById(R.id.tutorial_start_main_image).getAlpha(), 0f);
        assertEquals(1f, intro.findViewById(R.id.tutorial_start_phone_image).getAlpha(), 0f);
        pager.setCurrentItem(4);
        idle();
        // The last page's button reads as done; tapping it closes the tutorial with RESULT_OK.
        Button done = (Button) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(4).getView()
                .findViewById(R.id.tutorial_button);
        assertEquals(tutorial.getString(R.string.tutorial_done_button), done.getText().toString());
        done.performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        // Passing that OK on to the remote keeps it open and shows its grid.
        shadowOf(remote).receiveResult(started[0], Activity.RESULT_OK, null);
        idle();
        assertFalse(remote.isFinishing());
        assertTrue(remote.findViewById(R.id.channel_grid).isShown());

        // A later start goes straight to the remote.
        shadowOf(app()).clearNextStartedActivities();
        // Started activities were cleared just before, so the null below proves this launch
        // started none, the tutorial included.
        TVRemoteActivity later = launch(launcher());
        assertNull(shadowOf(later).getNextStartedActivity());
        assertTrue(later.findViewById(R.id.main_control_panel_power_button).isShown());
    }

    @Test
    public void volumeChannelArrowAndHardwareKeysReachTheTv() throws Exception {
        pastTutorial();
        TVRemoteActivity remote = launch(launcher());
        // Not connected yet: nothing is sent and the hardware key stays the phone's.
        remote.findViewById(R.id.vol_up).performClick();
        // A false return means the event was not consumed, so the volume stays with the phone; the
        // click above must add nothing either, since the TV's list starts with the VOLUP sent
        // after connecting.
        assertFalse(remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        tv = connectTv(TV_ADDRESS);
        // press runs the action against the TV and returns the keys it caused, as the multi-touch
        // test below relies on.
        press(tv, remote.findViewById(R.id.vol_up)::performClick);
        press(tv, remote.findViewById(R.id.channel_up)::performClick);
        // The pads opened just after a scroll of the grid has stopped: the quick menu stays away.
        AbsListView grid = (AbsListView) remote.findViewById(R.id.channel_grid);
        // The scroll listener is driven directly: a touch scroll, 300 ms of looper time, then
        // idle, so the scroll has just stopped when the pads are opened.
        shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        remote.findViewById(R.id.smart_action_bar).performClick();
        // A second of looper time gives any delayed quick menu the chance to appear; it must not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(remote.findViewById(R.id.quick_menu_panel).isShown());
        ViewPager pads = (ViewPager) remote.findViewById(R.id.smart_view_pager);
        assertTrue(pads.isShown());
        // The pad shown is the view of the current page's fragment.
        View pad = ((FragmentPagerAdapter) pads.getAdapter()).getItem(pads.getCurrentItem()).getView();
        press(tv, pad.findViewById(R.id.arrow_up)::performClick);
        // Once connected, the hardware key is consumed and sent to the TV.
        assertTrue(remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(tv.awaitKeys(4, 5000));
        assertEquals(asList("KEY_VOLUP", "KEY_CHUP", "KEY_UP", "KEY_VOLUP"), tv.keys());
    }

    @Test
    public void gridShowsTheChannelsAndATapSwitchesToIt() throws Exception {
        pastTutorial();
        addChannel("Arte", "7", 0);
        addChannel("ZDF", "12", 1);
        TVRemoteActivity remote = launch(launcher());
        final GridView grid = (GridView) remote.findViewById(R.id.channel_grid);
        // The grid fills asynchronously and is polled until both channels are in.
        assertTrue(await(() -> grid.getAdapter().getCount() == 2, 8000));
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("ZDF", ((TextView) second.findViewById(R.id.channel_name)).getText().toString());
        // The information line joins the name and the number with a dash.
        assertEquals("ZDF-12", ((TextView) second.findViewById(R.id.channel_information)).getText().toString());
        tv = connectTv(TV_ADDRESS);
        grid.performItemClick(second, 1, grid.getAdapter().getItemId(1));
        assertTrue(tv.awaitKeys(3, 5000));
        // 350 ms covers the 300 ms default command timeout that ends a send after its last key,
        // plus margin, so the second tap starts its own send.
        Thread.sleep(350);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        assertTrue(tv.awaitKeys(5, 5000));
        // Channel 12 and then 7: each number's digits followed by enter.
        assertEquals(asList("KEY_1", "KEY_2", "KEY_ENTER", "KEY_7", "KEY_ENTER"), tv.keys());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLogoThatIsNoImageLeavesTheAppRunning() throws Exception {
        // A thread-safe list, because crashes are reported from the decoding thread.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught errors from any thread are collected rather than ending the run; the finally
        // block restores the old handler so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            pastTutorial();
            // The logo is three bytes that form no image.
            addChannel("Arte", "7", 0, new byte[] {1, 2, 3});
            GridView grid = (GridView) launch(launcher()).findViewById(R.id.channel_grid);
            assertTrue(await(() -> grid.getAdapter().getCount() == 1, 8000));
            // Building the item view is what starts the logo decode.
            grid.getAdapter().getView(0, null, grid);
            // The decode's thread ends first, then reports what it threw.
            assertTrue(await(() -> tasks() == 0, 8000));
            // No crash may arrive within half a second after the tasks have ended.
            assertFalse(await(() -> !crashes.isEmpty(), 500));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void lockButtonSendsThePinSetInItsDialog() throws Exception {
        pastTutorial();
        TVRemoteActivity remote = launch(launcher());
        tv = connectTv(TV_ADDRESS);
        // No PIN yet: the lock opens the PIN dialog of the settings.
        remote.findViewById(R.id.child_safety_lock).performClick();
        // Holds the settings intent so the remote can be answered once the dialog is done.
        Intent[] started = new Intent[1];
        open(remote, SettingsActivity.class, started);
        // The PIN dialog is expected as soon as the settings appear.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText("4711");
        ((CheckBox) dialog.findViewById(R.id.pre_enter_checkbox)).setChecked(true);
        dialog.findViewById(R.id.dialog_confirm_button).performClick();
        shadowOf(remote).receiveResult(started[0], Activity.RESULT_CANCELED, null);
        idle();
        ImageButton lock = (ImageButton) remote.findViewById(R.id.child_safety_lock);
        // The lock shows as active once a PIN is stored.
        assertEquals(R.drawable.lock_active, shadowOf(lock.getDrawable()).getCreatedFromResId());
        lock.performClick();
        assertTrue(tv.awaitKeys(5, 5000));
        // With pre-enter checked, the PIN 4711 is led by an enter key, five keys in all.
        assertEquals(asList("KEY_ENTER", "KEY_4", "KEY_7", "KEY_1", "KEY_1"), tv.keys());
    }

    @Test
    public void longPressOnPowerPowersTheTvOff() throws Exception {
        pastTutorial();
        TVRemoteActivity remote = launch(launcher());
        View power = remote.findViewById(R.id.main_control_panel_power_button);
        // Not connected: the long press is left to the tap (the connection screens).
        assertFalse(power.performLongClick());
        // The unconnected long press must not close the remote.
        assertFalse(remote.isFinishing());
        tv = connectTv(TV_ADDRESS);
        // Connected, the long press is consumed, sends power off and closes the remote.
        assertTrue(power.performLongClick());
        assertTrue(tv.awaitKeys(1, 5000));
        assertEquals(Collections.singletonList("KEY_POWEROFF"), tv.keys());
        assertTrue(remote.isFinishing());
    }

    /** Four fingers down the middle, top to bottom: the orbit points channel +, channel -, volume +, volume -. */
    private static final float[][] FINGERS = {{160, 60}, {160, 160}, {160, 260}, {160, 360}};

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void multiTouchModeOpensOrbitPointsThatSendKeysAndSetTheBrightness() throws Exception {
        pastTutorial();
        final TVRemoteActivity remote = launch(launcher());
        tv = connectTv(TV_ADDRESS);
        // The touch button opens the panel; each poll advances the looper 100 ms so its opening
        // can run.
        remote.findViewById(R.id.touch_droid).performClick();
        final View panel = remote.findViewById(R.id.multitouch_panel);
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return panel.isShown();
        }, 8000));
        // Four fingers start the pad: full brightness; lifting them before the points open closes it: dimmed.
        for (int n = 1; n <= 4; n++) {
            // Fingers come down one at a time: the first as DOWN, each later one as POINTER_DOWN
            // with the new finger acting.
            panel.dispatchTouchEvent(fingers(n == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, n));
        }
        // Full brightness while the pad is held.
        assertEquals(1.0f, remote.getWindow().getAttributes().screenBrightness, 0f);
        // An UP carrying a single pointer ends the gesture and dims the screen to 0.1, because the
        // points had not opened yet.
        panel.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 1));
        assertEquals(0.1f, remote.getWindow().getAttributes().screenBrightness, 0f);

        // Held until they open, the points stay where the fingers were: a tap beside them sends
        // nothing, a tap on the second sends its key.
        for (int n = 1; n <= 4; n++) {
            panel.dispatchTouchEvent(fingers(n == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, n));
        }
        // 500 ms of looper time lets the points open under the held fingers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Lifted in reverse order, last finger first, each POINTER_UP naming the highest index
        // still down, until the final UP.
        for (int n = 4; n >= 1; n--) {
            panel.dispatchTouchEvent(fingers(n == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, n));
        }
        // Only the second tap gives a key: the point at (160, 160) is channel minus, so press
        // returns just KEY_CHDOWN.
        assertEquals(asList("KEY_CHDOWN"), press(tv, () -> {
            tap(panel, 300, 400);
            tap(panel, FINGERS[1][0], FINGERS[1][1]);
        }));
        // Back closes the panel first and leaves the remote running.
        remote.onBackPressed();
        assertFalse(panel.isShown());
        assertFalse(remote.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void orbitPointsOpenOnceWithAFingerOnTheCentreAndAFifthFinger() throws Exception {
        pastTutorial();
        TVRemoteActivity remote = launch(launcher());
        remote.findViewById(R.id.touch_droid).performClick();
        // Opened as in the test above but without a TV, since only the listener counts are
        // checked.
        final MultiTouchPanel panel = remote.findViewById(R.id.multitouch_panel);
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return panel.isShown();
        }, 8000));
        // Drawn as on the screen, which places the dial's centre; the third finger rests on it.
        panel.draw(new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888)));
        // The third finger sits on the centre computed from the panel's size; the fifth, at (300,
        // 400), comes down after the other four.
        float[][] at = {FINGERS[0], FINGERS[1], {panel.getWidth() / 2, panel.getHeight() / 2}, FINGERS[3], {300, 400}};
        final int[] started = new int[1];
        final int[] opened = new int[1];
        // The counters go up on activation start and on opening; the other callbacks do nothing.
        panel.addListener(new TouchPanelListener() {
            public void onActivationStarted() { started[0]++; }
            public void onOpened() { opened[0]++; }
            public void onClosing() { }
            public void onClosed() { }
            public void onRotationStarted() { }
            public void onReset() { }
            public void onTouchPointSelected(int touchPointId) { }
        });
        // A fifth finger comes down while the four points wait to open; they open once.
        for (int n = 1; n <= 5; n++) {
            // Five fingers come down in order, with positions taken from at.
            panel.dispatchTouchEvent(fingers(n == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, n, at));
        }
        // After 500 ms, one start and one opening are expected despite the fifth finger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, started[0]);
        assertEquals(1, opened[0]);
    }

    /** The first count fingers, the last of them acting. */
    private static MotionEvent fingers(int action, int count) {
        // Uses the four fixed positions, so count may be at most 4 here.
        return fingers(action, count, FINGERS);
    }

    /**
     * Builds one event with pointers 0 to count - 1 at the first count positions of at, each id
     * equal to its index. The acting pointer is the last one: its index is shifted by
     * ACTION_POINTER_INDEX_SHIFT (8) into the action, so count 4 with POINTER_DOWN carries index
     * 3, while count 1 adds 0 and leaves a plain DOWN or UP.
     */
    private static MotionEvent fingers(int action, int count, float[][] at) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
        }
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /**
     * A one-finger press and release at the same point and moment, acting as a tap.
     */
    private static void tap(View panel, float x, float y) {
        panel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletKeysSendTheirTvKeys() throws Exception {
        pastTutorial();
        TVRemoteActivity remote = launch(launcher());
        tv = connectTv(TV_ADDRESS);
        // These ids exist in the tablet layout chosen by the large landscape qualifiers; each is
        // pressed in turn and the keys must come back in the same order, for example smart as
        // KEY_RSS and text as KEY_TTX_MIX.
        int[] ids = {R.id.channel_key5, R.id.channel_key0, R.id.channel_key_pre_ch, R.id.channel_key_txt,
                R.id.vol_mute, R.id.media_key_play, R.id.media_key_psize, R.id.button_red, R.id.arrow_left,
                R.id.button_smart, R.id.channel_key_ch_list, R.id.button_return};
        for (int id : ids) {
            press(tv, remote.findViewById(id)::performClick);
        }
        assertEquals(asList("KEY_5", "KEY_0", "KEY_PRECH", "KEY_TTX_MIX", "KEY_MUTE", "KEY_PLAY",
                "KEY_PICTURE_SIZE", "KEY_RED", "KEY_LEFT", "KEY_RSS", "KEY_CH_LIST", "KEY_RETURN"), tv.keys());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void quickLaunchButtonSavesLaunchesAndClearsAnApp() {
        // An activity of another package, registered with a MAIN and LAUNCHER filter so the app
        // picker has it to list.
        ComponentName guide = new ComponentName("org.example.tvguide", "org.example.tvguide.Main");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.addActivityIfNotPresent(guide);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(guide, filter);
        pastTutorial();
        TVRemoteActivity remote = launch(launcher());
        View one = remote.findViewById(R.id.quick_lauch_app_one);
        // An empty slot: a long press has nothing to clear, a tap opens the app picker.
        assertFalse(one.performLongClick());
        // A tap on the empty slot opens the picker screen for a result.
        one.performClick();
        Intent[] started = new Intent[1];
        FragmentScreenActivity picker = open(remote, FragmentScreenActivity.class, started);
        GridView apps = (GridView) picker.findViewById(R.id.application_grid);
        // The app is searched for by package name rather than assumed to be at a fixed position.
        int position = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (guide.getPackageName().equals(((android.content.pm.ApplicationInfo) apps.getAdapter().getItem(i)).packageName)) {
                position = i;
            }
        }
        // Picking the app closes the picker; its OK result is then passed on to the remote.
        apps.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        shadowOf(remote).receiveResult(started[0], Activity.RESULT_OK, null);
        idle();
        // Now filled, the slot's tap launches that package.
        one.performClick();
        assertEquals(guide.getPackageName(), shadowOf(remote).getNextStartedActivity().getComponent().getPackageName());
        // A long press clears it, consumed this time, and the add icon comes back.
        assertTrue(one.performLongClick());
        assertEquals(R.drawable.ic_add_app, shadowOf(((ImageButton) one).getDrawable()).getCreatedFromResId());
        // Once cleared, the tap opens the picker again.
        one.performClick();
        assertEquals(FragmentScreenActivity.class.getName(),
                shadowOf(remote).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
