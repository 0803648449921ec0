package com.draviria.remode.service;

import static com.draviria.remode.Host.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draviria.remode.Host;
import com.draviria.remode.RemoteApplication;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.model.BSeriesRemote;
import com.draviria.remode.model.CSeriesRemote;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.model.RemoteDevice.DeviceType;
import com.draviria.remode.model.SamsungRemote;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The TV protocols and rules beneath the screens through RemoteController2 as
 * the application creates it, against stand-in TVs on this helper's loopback block 127.0.1.x.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteController2Test {

    private static final String D_HOST = "127.0.1.1";
    private static final String K_HOST = "127.0.1.2";
    private static final String B_HOST = "127.0.1.3";

    private final List<StandInTv> tvs = new ArrayList<StandInTv>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private volatile List<RemoteDevice> found;
    private RemoteApplication app;
    private RemoteController remote;
    /** Background tasks that earlier tests left running. */
    private int tasksBefore;

    private final TvEventListener listener = new TvEventListener() {
        @Override
        public void onSearchStarted() {
            events.add("search");
        }

        @Override
        public void onDevicesFound(List<RemoteDevice> devices) {
            found = devices;
        }

        @Override
        public void onDeviceConnected(RemoteDevice device) {
            events.add("connected " + device.getHostName());
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }
    };

    @Before
    public void setUp() {
        app = Host.app();
        Host.connectWifi();
        idle();
        remote = app.getRemoteController();
        remote.addListener(listener);
        // as Settings sets them: short pauses between keys and before the info key
        remote.setCommandTimeout(50);
        remote.setChannelTimeout(50);
        tasksBefore = Host.tasks();
    }

    @After
    public void tearDown() {
        remote.disconnect();
        remote.stopPolling();
        for (StandInTv tv : tvs) {
            tv.stop();
        }
    }

    private StandInTv tv(char series, String host) throws Exception {
        StandInTv tv = new StandInTv(series, host);
        tv.ssdpHost = D_HOST;
        tvs.add(tv.start());
        return tv;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void await(Callable<Boolean> condition) throws Exception {
        assertTrue("timed out; events " + events, Host.await(condition, 10000));
    }

    /** Waits until the send tasks have finished (the remote drops keys sent while one runs). */
    private void settle() throws Exception {
        await(() -> Host.tasks() <= tasksBefore);
        idle();
    }

    /** Runs the action and checks that exactly these keys reached the TV. */
    private void assertKeys(StandInTv tv, Runnable action, String... expected) throws Exception {
        tv.clear();
        action.run();
        tv.awaitKeys(expected.length, 5000);
        settle();
        assertEquals(asList(expected), tv.keys());
    }

    private void connect(RemoteDevice device) throws Exception {
        events.clear();
        remote.setDevice(device);
        await(() -> events.contains("disconnected") || events.contains("connected " + device.getHostName()));
    }

    /** A connected B-series TV; the key its connect sends has arrived and is cleared. */
    private StandInTv connectBSeries() throws Exception {
        StandInTv b = tv('B', B_HOST);
        connect(typed(new BSeriesRemote(), B_HOST, DeviceType.B_SERIES));
        assertTrue(b.awaitKeys(1, 5000));
        b.clear();
        return b;
    }

    private RemoteDevice typed(RemoteDevice device, String host, DeviceType mapping) throws Exception {
        device.setHostName(host);
        device.setIpAddress(InetAddress.getByName(host));
        device.setKeyMappingType(mapping);
        return device;
    }

    /** Searches at the address; the TVs named are those whose description page must be read. */
    private List<RemoteDevice> discover(String address, StandInTv... described) throws Exception {
        prefs().edit().putString("settings_key_discovery_address", address).commit();
        found = null;
        remote.loadDeviceList();
        for (StandInTv tv : described) {
            await(() -> tv.descriptionRequests() > 0);
        }
        // the search window runs on the app's clock: step it through its 10 s
        for (int i = 0; i < 60 && found == null; i++) {
            Thread.sleep(100);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            idle();
        }
        return found;
    }

    private static String describe(RemoteDevice device) {
        return device.getClass().getSimpleName() + " " + device.getIpAddress().getHostAddress() + " "
                + device.getHostName() + " " + device.getKeyMappingType();
    }

    @Test
    public void discoveryListsTvsOfEachSeriesByModelName() throws Exception {
        StandInTv d = tv('D', D_HOST);
        StandInTv k = tv('K', K_HOST);
        tv('B', B_HOST);

        List<String> listed = new ArrayList<String>();
        for (RemoteDevice device : discover(D_HOST, d, k)) {
            listed.add(describe(device));
        }
        Collections.sort(listed);
        assertEquals(asList(
                "BSeriesRemote 127.0.1.3 Samsung TV B_SERIES",
                "CSeriesRemote 127.0.1.1 UE46D6500 D_SERIES",
                "SamsungRemote 127.0.1.2 UE55KS7000 K_SERIES"), listed);

        // a found TV is picked and connects over its own protocol
        for (RemoteDevice device : found) {
            if (device instanceof SamsungRemote) {
                connect(device);
            }
        }
        assertEquals(asList("connected UE55KS7000"), events);
        assertTrue(remote.isConnected());
        assertEquals(1, k.openConnections());

        // no TV answers at this address: an empty list
        assertEquals(0, discover("127.0.1.9").size());
    }

    @Test
    public void typedTvConnectsIsSavedAndReconnectsAtStart() throws Exception {
        StandInTv d = tv('D', D_HOST);
        connect(typed(new CSeriesRemote(), D_HOST, DeviceType.D_SERIES));
        await(() -> remote.hasSavedDevice());
        assertEquals(asList("connected " + D_HOST), events);
        assertTrue(remote.isConnected());
        assertEquals(D_HOST, prefs().getString("connected_tv_device_address", null));
        // the legacy remote of C-F series, with the D key mapping
        assertEquals(DeviceType.C_SERIES.ordinal(), prefs().getInt("connected_tv_device_type", -1));
        assertEquals(DeviceType.D_SERIES.ordinal(), prefs().getInt("connected_tv_device_key_mapping_type", -1));
        assertTrue(prefs().getBoolean("settings_key_start_behavior", false));

        // a typed address with no TV behind it does not connect
        remote.disconnect();
        connect(typed(new CSeriesRemote(), "127.0.1.9", DeviceType.C_SERIES));
        remote.stopPolling();
        assertTrue(events.contains("disconnected"));
        assertFalse(remote.isConnected());

        // next start: the controller as the application creates it reconnects the saved TV
        RemoteController2 started = new RemoteController2(app);
        started.addListener(listener);
        events.clear();
        await(() -> events.contains("connected " + D_HOST));
        assertTrue(started.isConnected());
        assertKeys(d, () -> started.sendVolumeUp(), "KEY_VOLUP");
        started.disconnect();
    }

    @Test
    public void keysReachTheTvOverEachProtocol() throws Exception {
        // legacy TCP, as an F-series TV: SMART goes out as W-LINK, a held fast-forward as its own key
        StandInTv d = tv('D', D_HOST);
        connect(typed(new CSeriesRemote(), D_HOST, DeviceType.F_SERIES));
        assertKeys(d, () -> remote.sendRss(), "KEY_W_LINK");
        assertKeys(d, () -> remote.sendFastForwardHold(), "KEY_FF_");
        remote.disconnect();

        // WebSocket (K series): SMART goes out as SOURCE
        StandInTv k = tv('K', K_HOST);
        connect(typed(new SamsungRemote(DeviceType.K_SERIES), K_HOST, DeviceType.K_SERIES));
        assertKeys(k, () -> remote.sendKeys(false, RemoteKey.KEY_MUTE, RemoteKey.KEY_RSS), "KEY_MUTE", "KEY_SOURCE");
        remote.disconnect();

        // B series: one decimal code per connection
        StandInTv b = connectBSeries();
        assertKeys(b, () -> remote.sendMenu(), "KEY_MENU");
        // no socket stays open: neither a key's nor the two of the connect
        await(() -> b.openConnections() == 0);
    }

    @Test
    public void channelNumbersFollowTheDashLengthAndSettingRules() throws Exception {
        StandInTv d = tv('D', D_HOST);
        connect(typed(new CSeriesRemote(), D_HOST, DeviceType.D_SERIES));
        final Context context = app;
        assertKeys(d, () -> remote.sendChannel(context, "1-23"), "KEY_1", "KEY_PLUS100", "KEY_2", "KEY_3", "KEY_ENTER");
        // four digits: no ENTER
        assertKeys(d, () -> remote.sendChannel(context, "1234"), "KEY_1", "KEY_2", "KEY_3", "KEY_4");

        // settings: info after the switch, no confirmation
        prefs().edit().putBoolean("settings_key_switch_chanel", true)
                .putBoolean("settings_key_send_channel_confirmation", false).commit();
        assertKeys(d, () -> remote.sendChannel(context, "7"), "KEY_7", "KEY_INFO");
        // no PIN set (the widgets' and the notification's lock): nothing is sent
        assertKeys(d, () -> remote.sendNumber("", true, true));
        // a PIN with a letter: the digits before it go out, and later keys still reach the TV
        assertKeys(d, () -> remote.sendNumber("4x", false, true), "KEY_4");
        assertKeys(d, () -> remote.sendMute(), "KEY_MUTE");
    }

    @Test
    public void textReachesWebSocketTvsAndNotBSeries() throws Exception {
        StandInTv k = tv('K', K_HOST);
        connect(typed(new SamsungRemote(DeviceType.K_SERIES), K_HOST, DeviceType.K_SERIES));
        remote.sendText("news");
        assertTrue(k.awaitTexts(1, 5000));
        settle();
        remote.disconnect();

        StandInTv b = connectBSeries();
        remote.sendText("ignored");
        settle();
        assertEquals(asList("news"), k.texts());
        assertEquals(asList(), b.texts());
        assertEquals(asList(), b.keys());
    }

    @Test
    public void powerOffReachesTheTvAndClosesTheLink() throws Exception {
        // WebSocket (K series); the legacy TV's power-off: TVRemoteActivityTest
        StandInTv k = tv('K', K_HOST);
        connect(typed(new SamsungRemote(DeviceType.K_SERIES), K_HOST, DeviceType.K_SERIES));
        events.clear();
        assertKeys(k, () -> remote.sendPowerOff(), "KEY_POWER");
        await(() -> k.openConnections() == 0);
        assertFalse(remote.isConnected());
        assertTrue(events.contains("search"));
    }
}
