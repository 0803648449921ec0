package com.draviria.remode.ui.smartbar;

import static com.draviria.remode.Host.app;
import static com.draviria.remode.Host.press;
import static com.draviria.remode.ui.UiHost.launch;
import static com.draviria.remode.ui.UiHost.launcher;
import static com.draviria.remode.ui.UiHost.pastTutorial;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draviria.remode.Host;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.TVRemoteActivity;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The floating smart bar, started and stopped from the main screen, its channel list and its notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartBarTest {
    private StandInTv tv;
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        if (tv != null) {
            tv.stop();
        }
        ShadowView.setUseRealViewAnimations(false);
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void barNotificationAndChannelListDriveTheTv() throws Exception {
        // The bar slides open and closed with a view animation, drawn in its window.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        Host.freshProcess();
        pastTutorial();
        Host.addChannel("One", "12", 0);
        Host.addChannel("Arte", "7", 1, new byte[] {1, 2, 3});
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        TVRemoteActivity remote = launch(launcher());
        tv = Host.connectTv("127.0.5.1");

        // Start: a long press on the remote's smart button closes the remote and shows the
        // overlay window and the notification.
        assertTrue(remote.findViewById(R.id.smart_action_bar).performLongClick());
        assertTrue(remote.isFinishing());
        idle(Duration.ofSeconds(2));
        View barView = bar();
        assertEquals(View.VISIBLE, barView.findViewById(R.id.action_bar_main_panel).getVisibility());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Connected", shadowOf(notification).getContentText());

        // A floating bar button and its channel list.
        assertEquals(asList("KEY_CHDOWN"), press(tv, () -> barView.findViewById(R.id.channel_down).performClick()));
        ListView list = barView.findViewById(R.id.action_bar_channel_list_view);
        assertEquals(2, list.getChildCount());
        // A logo that is no image leaves the channel's name in its row and the bar running.
        assertTrue(Host.await(() -> Host.tasks() == 0, 8000));
        idle(Duration.ZERO);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.channel_name).getVisibility());
        assertEquals("Arte", ((TextView) list.getChildAt(1).findViewById(R.id.channel_name)).getText().toString());
        assertTrue(crashes.isEmpty());
        assertEquals(asList("KEY_1", "KEY_2", "KEY_ENTER"), press(tv, () -> list.getChildAt(0).performClick()));

        // The expanded notification's buttons; a command broadcast without the bar's token is dropped.
        View expanded = notification.bigContentView.apply(app(), new FrameLayout(app()));
        assertEquals(asList("KEY_CHUP"), press(tv, () -> expanded.findViewById(R.id.notification_channel_up).performClick()));
        assertEquals(emptyList(), press(tv, () -> app().sendBroadcast(
                new Intent("com.draviria.remode.ui.smartbar.COMMAND_BUTTON_VOL_MUTE").setPackage(app().getPackageName()))));

        // The smart button slides the bar shut and brings back the remote, which hides the bar
        // while it is in front.
        barView.findViewById(R.id.action_bar_smart_button).performClick();
        idle(Duration.ofSeconds(1));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(TVRemoteActivity.class.getName(), started.getComponent().getClassName());
        remote = launch(started);
        assertEquals(View.GONE, barView.findViewById(R.id.action_bar_main_panel).getVisibility());

        // Stop: a long press there again; window and notification go, the remote stays.
        assertTrue(remote.findViewById(R.id.smart_action_bar).performLongClick());
        idle(Duration.ZERO);
        assertNull(bar());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(remote.isFinishing());
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bar's overlay window among the app's windows, or null. */
    private static View bar() {
        WindowManager manager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (window.findViewById(R.id.action_bar_main_panel) != null) {
                return window;
            }
        }
        return null;
    }
}
