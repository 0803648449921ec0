// Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd (not served by any
// registry reachable here): there is no ad server, so an interstitial never loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Never called while isLoaded is false; shows nothing. */
    public void show() {
    }
}
