// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (its real client half needs
// the Play services app on the phone and Google's servers, which this host lacks).
package com.google.android.gms.ads;

/**
 * A request for an ad; the stand-in ads take it and ask no server.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
