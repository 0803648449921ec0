// Stand-in for Firebase Instance ID's com.google.firebase.iid.FirebaseInstanceIdService (its real
// client half needs the Play services app on the phone and Google's servers, which this host
// lacks): the service base class. An intent with the action com.google.firebase.INSTANCE_ID_EVENT
// (what the real SDK sends when the token changes) calls onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
