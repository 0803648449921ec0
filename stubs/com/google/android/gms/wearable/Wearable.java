// Stand-in for Google Play services' com.google.android.gms.wearable.Wearable (its real client half
// needs the Play services app on the phone and Google's servers, which this host lacks): the
// Wearable API handle and its Data API.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api("Wearable.API");

    /** The paired watch's data layer; it keeps every data item put. */
    public static final DataApi DataApi = new DataApi();
}
