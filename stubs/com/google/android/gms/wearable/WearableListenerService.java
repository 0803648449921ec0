// Stand-in for Google Play services' com.google.android.gms.wearable.WearableListenerService (its
// real client half needs the Play services app on the phone and Google's servers, which this host
// lacks). There is no Play services process to bind it: a run or a test creates the service and
// calls onMessageReceived with the watch's MessageEvent.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that receives the watch's messages.
 */
public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
