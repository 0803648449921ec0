// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (not served by any
// registry reachable here).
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
