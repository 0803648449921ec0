package com.draviria.remode.ui;

import static com.draviria.remode.Host.app;
import static com.draviria.remode.Host.idle;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** What the UI tests share beyond {@link com.draviria.remode.Host}: the user's steps on the main screen. */
public final class UiHost {
    /** The stand-in TV's address (this area's loopback block). */
    static final String TV_ADDRESS = "127.0.8.1";

    private UiHost() {
    }

    /** A user who has accepted the cookies and done the tutorial. */
    public static void pastTutorial() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("key_show_tutorial", false)
                .putBoolean("COOKIE_POLICY_SHOWN", true).commit();
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), TVRemoteActivity.class.getName());
    }

    public static TVRemoteActivity launch(Intent intent) {
        TVRemoteActivity remote = Robolectric.buildActivity(TVRemoteActivity.class, intent).setup().get();
        idle();
        return remote;
    }

    /** Opens the screen that the activity started for a result. */
    public static <T extends Activity> T open(Activity from, Class<T> type, Intent[] started) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no screen started", next);
        Intent intent = next.intent;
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
