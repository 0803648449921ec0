// Stand-in for Google Play services' com.google.android.gms.wearable.DataApi (its real client half
// needs the Play services app on the phone and Google's servers, which this host lacks). The watch
// is a device: the data items put are kept here, newest last, for a run or a test to read back.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class DataApi {
    private final List<PutDataRequest> dataItems = new ArrayList<PutDataRequest>();

    /**
     * Puts a data item on the watch. Like the real API, a request made before the client has
     * finished connecting is still delivered.
     */
    public synchronized void putDataItem(GoogleApiClient client, PutDataRequest request) {
        dataItems.add(request);
    }

    /** The data items put so far, oldest first. */
    public synchronized List<PutDataRequest> getDataItems() {
        return new ArrayList<PutDataRequest>(dataItems);
    }
}
