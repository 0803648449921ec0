/*
 * Loads and shows interstitial and banner ads for each placement, and skips everything when
 * BillingManager reports premium. Interstitials are cached in a static map keyed by placement.
 * loadInterstitial starts a request and stores the ad. showInterstitial shows a loaded ad and then
 * removes it, so each ad is shown at most once and a new load call is needed afterwards. Both
 * loading and showing check the remote data source's placement switch with the ads prefix string.
 * The context's application must be a BaseApplication, or the cast fails.
 */
package com.draviria.remode.ads;

import android.content.Context;
import android.view.View;

import com.draviria.R;
import com.draviria.remode.BaseApplication;
import com.draviria.remode.billing.BillingManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;

/**
 * Entry point for all ad display. Premium users get no loading or showing, and every placement is
 * also gated by the remote data source's remote check.
 */
public class AdManager {

    /**
     * Shared by all callers and contexts, and it holds at most one ad per placement.
     */
    private static HashMap<AdPlacement, InterstitialAd> loadedAds = new HashMap<>();

    private static AdRequest createAdRequest() {
        return new AdRequest.Builder()
                .build();
    }

    public static void clearLoadedAds(Context context) {
        // For premium users the map is left as it is, not cleared.
        if (isAdsDisabled(context))
            return;

        loadedAds.clear();
    }

    public static void loadInterstitial(Context context, int stringId, AdPlacement placement) {
        if (isAdsDisabled(context))
            return;

        BaseApplication application = (BaseApplication) context.getApplicationContext();

        if (!application.getRemoteDataSource().isPlacementEnabled(placement, context.getString(R.string.ads_prefix)))
            return;

        InterstitialAd ad = loadedAds.get(placement);
        // An existing entry is kept while it is loading or loaded, so repeated calls do not start
        // a second request; one whose request failed is replaced.
        if (ad == null || !ad.isLoading() && !ad.isLoaded()) {
            ad = new InterstitialAd(context);
            // The unit id comes from the caller's string resource, not from the placement.
            ad.setAdUnitId(context.getResources().getString(stringId));
            ad.loadAd(createAdRequest());
            loadedAds.put(placement, ad);
        }
    }

    public static void showInterstitial(Context context, AdPlacement placement) {
        if (isAdsDisabled(context))
            return;

        InterstitialAd loadedAd = loadedAds.get(placement);
        // An ad that is still loading stays in the map, so a later call can show it once it has
        // loaded.
        if (loadedAd != null && loadedAd.isLoaded()) {
            BaseApplication application = (BaseApplication) context.getApplicationContext();
            if (application.getRemoteDataSource().isPlacementEnabled(placement, context.getString(R.string.ads_prefix)))
                loadedAd.show();

            // Removed even when the placement switch blocked showing, so that ad is dropped and a
            // new load is needed.
            loadedAds.remove(placement);
        }
    }

    public static void loadBanner(Context context, AdView adView, AdPlacement placement) {
        if (isAdsDisabled(context)) {
            // Premium users get the view hidden rather than left empty.
            adView.setVisibility(View.GONE);
            return;
        }

        BaseApplication application = (BaseApplication) context.getApplicationContext();

        if (application.getRemoteDataSource().isPlacementEnabled(placement, context.getString(R.string.ads_prefix)))
            AdManager.showBanner(adView);
        else
            adView.setVisibility(View.GONE);
    }

    private static void showBanner(AdView adView) {
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(createAdRequest());
    }

    private static boolean isAdsDisabled(Context context) {
        return BillingManager.getInstance(context).isPremium();
    }
}
