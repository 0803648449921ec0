// Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd (its real client half
// needs the Play services app on the phone and Google's servers, which this host lacks): there is
// no ad server, so an interstitial never loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    /** Never called while isLoaded is false; shows nothing. */
    public void show() {
    }
}
