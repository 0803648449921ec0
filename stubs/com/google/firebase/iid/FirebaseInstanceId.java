// Stand-in for Firebase Instance ID's com.google.firebase.iid.FirebaseInstanceId (its real client
// half needs the Play services app on the phone and Google's servers, which this host lacks): one
// token for this install, made on first use.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = "stub-token-" + UUID.randomUUID();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
