package com.draviria.remode.ui;

import static com.draviria.remode.Host.app;
import static com.draviria.remode.Host.idle;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.draviria.remode.billing.BillingManager;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.ui.panel.PanelController;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** What the UI tests share beyond {@link com.draviria.remode.Host}: the user's steps on the main screen. */
final class UiHost {
    /** The stand-in TV's address (this area's loopback block). */
    static final String TV_ADDRESS = "127.0.8.1";

    private UiHost() {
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
