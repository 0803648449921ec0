package com.draviria.remode.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.draviria.remode.ads.AdManager;
import com.draviria.remode.ads.AdPlacement;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** J28: the unpaid purchase through the billing stand-in, and ads for the non-premium user. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest implements BillingListener {

    private final List<String> events = new ArrayList<>();
    private Activity activity;

    /** BillingManager is a process-wide singleton; each test's app gets its own. */
    private static void forgetInstance() throws Exception {
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        forgetInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        BillingManager.getInstance(activity).dispose();
        forgetInstance();
    }

    @Test
    public void purchaseFlowEndsUnpaidAndAdsStayOn() {
        BillingManager billing = BillingManager.getInstance(activity);
        billing.addListener(this);
        billing.init();
        assertEquals("[cleared feature_premium_app]", events.toString());
        assertFalse(billing.isPremium());

        // The stand-in store sells nothing: the flow fails and nothing is granted.
        billing.purchase(activity);
        assertFalse(billing.handleActivityResult(12233, Activity.RESULT_OK, null));
        assertEquals("[cleared feature_premium_app]", events.toString());
        assertFalse(billing.isPremium());

        AdView banner = new AdView(activity);
        banner.setVisibility(View.GONE);
        AdManager.loadBanner(activity, banner, AdPlacement.SETTINGS_SCREEN_BANNER);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Override
    public void onFeatureGranted(String featureId) {
        events.add("granted " + featureId);
    }

    @Override
    public void onFeatureRevoked(String featureId) {
        events.add("revoked " + featureId);
    }

    @Override
    public void onFeaturePurchased(String featureId) {
        events.add("purchased " + featureId);
    }

    @Override
    public void onFeatureCleared(String featureId) {
        events.add("cleared " + featureId);
    }
}
