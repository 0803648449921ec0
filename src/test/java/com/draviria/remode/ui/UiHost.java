package com.draviria.remode.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.draviria.remode.Host;
import com.draviria.remode.RemoteApplication;
import com.draviria.remode.billing.BillingManager;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.ui.panel.PanelController;
import com.draviria.standin.tv.StandInTv;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/** What the UI tests share: the user's steps on the main screen and the phone they run on. */
final class UiHost {
    /** The stand-in TV's address (this area's loopback block). */
    static final String TV_ADDRESS = "127.0.8.1";

    private UiHost() {
    }

    static RemoteApplication app() {
        return (RemoteApplication) RuntimeEnvironment.getApplication();
    }

    /** Process-wide singletons of the app start afresh, as in a new process. */
    static void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {PanelController.class, BillingManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** A user who has accepted the cookies and done the tutorial. */
    static void pastTutorial() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("key_show_tutorial", false)
                .putBoolean("COOKIE_POLICY_SHOWN", true).commit();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), TVRemoteActivity.class.getName());
    }

    static TVRemoteActivity launch(Intent intent) {
        TVRemoteActivity remote = Robolectric.buildActivity(TVRemoteActivity.class, intent).setup().get();
        idle();
        return remote;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** Connects the remote to a D-series stand-in TV on Wi-Fi. */
    static StandInTv connect() throws Exception {
        StandInTv tv = new StandInTv('D', TV_ADDRESS).start();
        Host.connectWifi();
        idle();
        RemoteDevice device = RemoteDevice.getDeviceForType(RemoteDevice.DeviceType.D_SERIES);
        device.setHostName("TV");
        device.setIpAddress(InetAddress.getByName(TV_ADDRESS));
        final RemoteController backend = app().getBackendService();
        backend.setDevice(device);
        waitFor(backend::isConnected);
        idle();
        return tv;
    }

    /** Taps a key and waits until the TV has it and the command pause is over. */
    static void press(StandInTv tv, android.view.View key) throws Exception {
        int before = tv.keys().size();
        key.performClick();
        idle();
        assertTrue(tv.awaitKeys(before + 1, 5000));
        Thread.sleep(350);
    }

    static void addChannel(String name, String number, int order) {
        ContentValues values = new ContentValues();
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_order", order);
        app().getContentResolver().insert(ChannelProvider.contentUri, values);
    }

    static int channelCount() {
        Cursor cursor = app().getContentResolver().query(ChannelProvider.contentUri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Opens the screen that the activity started for a result. */
    static <T extends Activity> T open(Activity from, Class<T> type, Intent[] started) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertNotNull(intent);
        if (started != null) {
            started[0] = intent;
        }
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    /** Taps a settings item as in its list. */
    static void clickPreference(PreferenceActivity settings, int keyId) {
        Preference preference = settings.findPreference(settings.getString(keyId));
        ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                settings.getListView().performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("no item " + settings.getString(keyId));
    }
}
