package com.draviria.remode.ui.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.remode.Host;
import com.draviria.remode.apps.AppRepository;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.remode.util.RatingPrompt;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26 about, J27 rate prompt, J29 app picker and the banner of the screens (non-premium). */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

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

        // Opting out stores the choice and stops collection.
        CheckBox analytics = (CheckBox) screen.findViewById(R.id.about_analytics_checkbox);
        assertTrue(analytics.isChecked());
        analytics.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("key_tracker_enabled", true));
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(screen);
        int logged = firebase.getLoggedEvents().size();
        firebase.logEvent("probe", null);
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

    @Test
    public void rateLaterAndNever() {
        RatingPrompt prompt = RatingPrompt.getInstance();
        int threshold = Host.app().getAuthManager().getRateThreshold();
        assertTrue(threshold > 1);
        for (int i = 1; i < threshold; i++) {
            assertFalse(prompt.shouldShowRating(Host.app()));
        }
        assertTrue(prompt.shouldShowRating(Host.app()));

        // Later: the count starts again.
        FragmentScreenActivity screen = ScreenTestSupport.open("RateAppFragment", null);
        screen.findViewById(R.id.rate_app_postpone_button).performClick();
        assertTrue(screen.isFinishing());
        assertNull(next());
        assertFalse(prompt.shouldShowRating(Host.app()));

        // Rate: the store page of this app opens and the prompt is off for good.
        screen = ScreenTestSupport.open("RateAppFragment", null);
        screen.findViewById(R.id.rate_app_confirm_button).performClick();
        assertTrue(screen.isFinishing());
        Intent store = next();
        assertEquals("market://details?id=" + Host.app().getPackageName(), store.getDataString());
        for (int i = 0; i <= threshold; i++) {
            assertFalse(prompt.shouldShowRating(Host.app()));
        }

        // Never: off as well, with no store page.
        prompt.setRatingEnabled(Host.app(), true);
        screen = ScreenTestSupport.open("RateAppFragment", null);
        screen.findViewById(R.id.rate_app_reject_button).performClick();
        assertTrue(screen.isFinishing());
        assertNull(next());
        assertFalse(prompt.shouldShowRating(Host.app()));
    }

    @Test
    public void pickedAppIsSavedForTheButton() {
        for (String name : new String[]{"org.example.player", "org.example.news"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(Host.app().getPackageManager()).installPackage(info);
        }
        // The main screen refreshes the list on start (tablets, where the quick-launch buttons are).
        AppRepository apps = Host.app().getRepository();
        apps.refreshApps();
        int news = -1;
        for (int i = 0; i < apps.getApps().size(); i++) {
            if ("org.example.news".equals(apps.getApps().get(i).packageName)) {
                news = i;
            }
        }

        // Without a button id nothing is saved, but the picker closes.
        FragmentScreenActivity screen = ScreenTestSupport.open("AppListFragment", new Bundle());
        ((GridView) screen.findViewById(R.id.application_grid)).performItemClick(null, news, 0);
        assertTrue(screen.isFinishing());
        assertNull(apps.getSelectedApp("quick_lauch_app_one"));

        Bundle args = new Bundle();
        args.putString("extra_button_id", "quick_lauch_app_one");
        screen = ScreenTestSupport.open("AppListFragment", args);
        GridView grid = (GridView) screen.findViewById(R.id.application_grid);
        assertEquals(apps.getApps().size(), grid.getAdapter().getCount());
        grid.performItemClick(null, news, 0);
        assertTrue(screen.isFinishing());
        assertEquals("org.example.news", apps.getSelectedApp("quick_lauch_app_one").packageName);
        assertNull(apps.getSelectedApp("quick_lauch_app_two"));
    }
}
