// Stand-in for Google Play services' com.google.android.gms.wearable.PutDataRequest (its real
// client half needs the Play services app on the phone and Google's servers, which this host
// lacks).
package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * A data item ready to put: its path and its map of values.
 */
public class PutDataRequest {
    private final String path;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return new Uri.Builder().scheme("wear").path(path).build();
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public Asset getAsset(String key) {
        return dataMap.getAsset(key);
    }
}
