package com.draviria.remode.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.draviria.remode.Host;
import com.draviria.remode.phone.R;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.remode.ui.TVRemoteActivity;
import com.draviria.remode.ui.UiHost;
import com.draviria.remode.util.ChannelLogoListener;
import com.draviria.remode.util.ChannelLogoLoader;
import com.draviria.remode.util.ImageLoader;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Smart zap, as a long press on the main screen's channel-info key starts it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelZapFragmentTest {

    private StandInTv tv;

    @Before
    public void connect() throws Exception {
        Host.freshProcess();
        tv = Host.connectTv("127.0.6.4");
    }

    @After
    public void stopTv() {
        tv.stop();
    }

    @Test
    public void zapsThroughChannelsPausesOnTapAndEnds() throws Exception {
        // Second in list order, though inserted first; the other channel has no logo.
        Host.addChannel("Sky News", "56", 1);
        Host.addChannel("BBC One", "101", 0,
                ImageLoader.toPngBytes(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        UiHost.pastTutorial();
        TVRemoteActivity remote = UiHost.launch(UiHost.launcher());
        // The long press waits for the remote's channel list.
        assertTrue(Host.await(() -> remote.findViewById(R.id.channel_info).performLongClick(), 5000));
        FragmentScreenActivity screen = UiHost.open(remote, FragmentScreenActivity.class, null);
        final TextView name = (TextView) screen.findViewById(R.id.channel_zap_channel_name);
        ViewSwitcher logos = (ViewSwitcher) screen.findViewById(R.id.channel_zap_channel_switcher);
        assertTrue(Host.await(() -> "BBC One".equals(name.getText().toString()), 5000));
        assertNotNull(((ImageView) logos.getCurrentView()).getDrawable());
        // The TV switches: digits, then enter (send confirmation is on by default).
        assertTrue(tv.awaitKeys(4, 3000));
        assertEquals(Arrays.asList("KEY_1", "KEY_0", "KEY_1", "KEY_ENTER"), tv.keys());
        Thread.sleep(350); // the send holds the controller for its command timeout after the last key

        // A tap pauses (name turns blue), the next tap resumes with the next channel.
        logos.performClick();
        assertEquals(screen.getResources().getColor(R.color.default_blue_color), name.getCurrentTextColor());
        logos.performClick();
        assertEquals(0xFFFFFFFF, name.getCurrentTextColor());
        assertTrue(Host.await(() -> "Sky News".equals(name.getText().toString()), 3000));
        assertNotNull(((ImageView) logos.getCurrentView()).getDrawable());
        assertTrue(tv.awaitKeys(7, 3000));
        assertEquals(Arrays.asList("KEY_5", "KEY_6", "KEY_ENTER"), tv.keys().subList(4, 7));

        // After the last channel's time the screen closes by itself.
        assertFalse(screen.isFinishing());
        assertTrue(Host.await(screen::isFinishing, 6000));
        assertEquals(7, tv.keys().size());
    }

    @Test
    public void zapScreenThatTheSystemRecreatesZapsOn() throws Exception {
        Host.addChannel("BBC One", "101", 0);
        ActivityController<FragmentScreenActivity> rotated = ScreenTestSupport.start("ChannelZapFragment", null);
        rotated.recreate();
        TextView name = (TextView) rotated.get().findViewById(R.id.channel_zap_channel_name);
        assertTrue(Host.await(() -> "BBC One".equals(name.getText().toString()), 5000));
    }

    @Test
    public void aListenerLeavingWhileALogoIsReportedLeavesTheZapRunning() throws Exception {
        Host.addChannel("BBC One", "101", 0);
        final CountDownLatch reported = new CountDownLatch(1);
        final CountDownLatch left = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        // The channels as the zap screen loads them, zapped through the app's remote.
        ChannelLogoLoader zap = new ChannelLogoLoader(Host.app(), Host.app().getRemoteController(), false);
        Cursor channels = Host.app().getContentResolver().query(ChannelProvider.contentUri, null, null, null, "channel_order");
        zap.setCursor(channels);
        zap.addListener(new Listener() {
            @Override
            public void onFinished() {
                finished.countDown();
            }
        });
        Listener leaving = new Listener() {
            @Override
            public void onLogoLoaded(String channel, Bitmap logo) {
                reported.countDown();
                try {
                    left.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        };
        zap.addListener(leaving);
        zap.start();
        assertTrue(reported.await(5, TimeUnit.SECONDS));
        // Removed on the main thread while the worker reports the logo, as a closing zap screen does.
        zap.removeListener(leaving);
        left.countDown();
        assertTrue(tv.awaitKeys(4, 3000));
        assertTrue(finished.await(6, TimeUnit.SECONDS));
        channels.close();
    }

    /** Hears the zap and does nothing. */
    private static class Listener implements ChannelLogoListener {
        public void onZapStarted() {
        }

        public void onLogoLoaded(String channel, Bitmap logo) {
        }

        public void onZapStopped() {
        }

        public void onFinished() {
        }
    }
}
