package com.draviria.remode.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.policy.PrivacyPolicy;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** J26: the About screen's analytics opt-out and privacy-policy link. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    private static List<String> since(int from) {
        List<String> events = FirebaseAnalytics.getInstance(null).getLoggedEvents();
        return events.subList(from, events.size());
    }

    @Test
    public void optOutStopsEventsAndPolicyUrlComesFromBackend() {
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        int start = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();

        assertTrue(AnalyticsTracker.isTrackingEnabled(app));
        AnalyticsTracker.logSmartBar();
        AnalyticsTracker.logImportChannels();
        assertEquals("[SmartBar, ImportChannels]", since(start).toString());

        AnalyticsTracker.setEnabled(app, false);
        AnalyticsTracker.logSmartBar();
        AnalyticsTracker.logTutorialStarted();
        assertEquals("[SmartBar, ImportChannels, Analytics]", since(start).toString());
        assertFalse(AnalyticsTracker.isTrackingEnabled(app));

        // The choice holds over the next start.
        AnalyticsTracker.init(app);
        AnalyticsTracker.logSmartBar();
        assertEquals(3, since(start).size());

        AnalyticsTracker.setEnabled(app, true);
        AnalyticsTracker.logSmartBar();
        assertEquals("[Analytics, SmartBar]", since(start + 3).toString());

        assertEquals("https://example.com/privacy-policy", PrivacyPolicy.getPolicyUrl(app));
    }
}
