// Stand-in for Google Play services' com.google.android.gms.wearable.PutDataMapRequest (its real
// client half needs the Play services app on the phone and Google's servers, which this host
// lacks).
package com.google.android.gms.wearable;

/**
 * A data item under construction: a path and the DataMap filled in before asPutDataRequest.
 */
public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, dataMap);
    }
}
