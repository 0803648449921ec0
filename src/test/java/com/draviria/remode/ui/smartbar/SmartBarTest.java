package com.draviria.remode.ui.smartbar;

import static com.draviria.remode.Host.app;
import static com.draviria.remode.Host.press;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** J33: the floating smart bar, its channel list and its notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartBarTest {
    private StandInTv tv;

    @After
    public void tearDown() {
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
        tv = Host.startTv("127.0.5.1");
        Host.addChannel("One", "12", 0);
        Host.addChannel("Two", "7", 1);
        Host.connect(tv);
        SmartBarControl bar = app().getSmartBarController();
        idle(Duration.ZERO);
        assertFalse(bar.isBarOpen());

        // Start, as the remote's long press does: the overlay window and the notification.
        bar.showBar();
        idle(Duration.ofSeconds(2));
        assertTrue(bar.isBarOpen());
        List<View> windows = windows();
        assertEquals(1, windows.size());
        View barView = windows.get(0);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Connected", shadowOf(notification).getContentText());

        // Floating bar buttons and its channel list.
        assertEquals(asList("KEY_VOLUP"), press(tv, () -> barView.findViewById(R.id.vol_up).performClick()));
        assertEquals(asList("KEY_CHDOWN"), press(tv, () -> barView.findViewById(R.id.channel_down).performClick()));
        ListView list = barView.findViewById(R.id.action_bar_channel_list_view);
        assertEquals(2, list.getChildCount());
        assertEquals(asList("KEY_1", "KEY_2", "KEY_ENTER"), press(tv, () -> list.getChildAt(0).performClick()));
        assertEquals(asList("KEY_7", "KEY_ENTER"), press(tv, () -> list.getChildAt(1).performClick()));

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
        bar.setBarOpen(false);
        assertEquals(View.GONE, barView.findViewById(R.id.action_bar_main_panel).getVisibility());

        // Stop: window and notification go.
        bar.hideBar();
        idle(Duration.ZERO);
        assertFalse(bar.isBarOpen());
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> windows() {
        WindowManager manager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }
}
