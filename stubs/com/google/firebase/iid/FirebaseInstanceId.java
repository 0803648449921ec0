// Stand-in for Firebase Instance ID's com.google.firebase.iid.FirebaseInstanceId (not served by
// any registry reachable here): one token for this install, made on first use.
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
