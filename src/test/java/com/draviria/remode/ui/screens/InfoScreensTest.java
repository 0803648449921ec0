package com.draviria.remode.ui.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draviria.remode.Host;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.remode.ui.TVRemoteActivity;
import com.draviria.remode.ui.UiHost;
import com.draviria.standin.tv.StandInTv;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** About and the banner of the screens (non-premium), the rate prompt the remote opens. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private StandInTv tv;

    @After
    public void stopTv() {
        if (tv != null) {
            tv.stop();
        }
    }

    private static Intent next() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void aboutShowsVersionOptOutContactPolicyAndLicences() {
        FragmentScreenActivity screen = ScreenTestSupport.open("AboutFragment", null);
        assertEquals("Remote 1.0", ((TextView) screen.findViewById(R.id.about_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.pro_indicator).getVisibility());
        // Banner for a non-premium user: the ad placeholder is shown.
        AdView ad = (AdView) screen.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("ad", ((TextView) ad.getChildAt(0)).getText().toString());

        // Opting out stores the choice and stops collection, also after the next start.
        CheckBox analytics = (CheckBox) screen.findViewById(R.id.about_analytics_checkbox);
        assertTrue(analytics.isChecked());
        analytics.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("key_tracker_enabled", true));
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(screen);
        int logged = firebase.getLoggedEvents().size();
        AnalyticsTracker.logSmartBar();
        AnalyticsTracker.init(Host.app());
        AnalyticsTracker.logSmartBar();
        assertEquals(logged, firebase.getLoggedEvents().size());
        assertFalse(ScreenTestSupport.open("AboutFragment", null).<CheckBox>findViewById(R.id.about_analytics_checkbox)
                .isChecked());

        // Contact: an e-mail chooser to the support address.
        screen.findViewById(R.id.about_dialog_button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Privacy policy: the backend's URL in the browser.
        screen.findViewById(R.id.private_policy_button).performClick();
        Intent policy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://example.com/privacy-policy", policy.getDataString());
        // Licences replace the screen; back returns to it.
        screen.findViewById(R.id.open_source_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView licences = (TextView) screen.findViewById(R.id.open_source_text);
        assertTrue(licences.getText().toString().contains("Apache License 2.0"));
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.findViewById(R.id.open_source_text));
        assertTrue(screen.findViewById(R.id.about_title).isShown());
    }

    /** The backend's threshold (its remote-config defaults): the prompt comes on that many returns to the remote. */
    private static final int THRESHOLD = 10;

    /**
     * Returns to the connected remote from its settings count times; no screen opens on the
     * earlier returns. The screen the remote opens on the last one, or null; what else started is cleared.
     */
    private static FragmentScreenActivity returns(TVRemoteActivity remote, int count) {
        ShadowActivity shadow = shadowOf(remote);
        for (int i = 1; i <= count; i++) {
            remote.findViewById(R.id.main_control_panel_option_button).performClick();
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            Host.idle();
            if (i < count) {
                assertNull("return " + i, shadow.peekNextStartedActivityForResult());
            }
        }
        FragmentScreenActivity opened = shadow.peekNextStartedActivityForResult() == null ? null
                : UiHost.open(remote, FragmentScreenActivity.class, null);
        shadowOf(Host.app()).clearNextStartedActivities();
        return opened;
    }

    @Test
    public void remotePromptsPastTheThresholdLaterNeverAndRate() throws Exception {
        Host.freshProcess();
        UiHost.pastTutorial();
        TVRemoteActivity remote = UiHost.launch(UiHost.launcher());
        tv = Host.connectTv("127.0.6.5");

        // Later: the count starts again.
        FragmentScreenActivity screen = returns(remote, THRESHOLD);
        screen.findViewById(R.id.rate_app_postpone_button).performClick();
        assertTrue(screen.isFinishing());
        assertNull(next());

        // Never: off for good, with no store page.
        screen = returns(remote, THRESHOLD);
        FragmentScreenActivity same = Robolectric.buildActivity(FragmentScreenActivity.class, screen.getIntent()).setup().get();
        screen.findViewById(R.id.rate_app_reject_button).performClick();
        assertTrue(screen.isFinishing());
        assertNull(next());
        assertNull(returns(remote, THRESHOLD + 1));

        // Rate (the same prompt): the store page of this app opens.
        same.findViewById(R.id.rate_app_confirm_button).performClick();
        assertTrue(same.isFinishing());
        assertEquals("market://details?id=" + Host.app().getPackageName(), next().getDataString());
    }
}
