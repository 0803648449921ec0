// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (its real
// client half needs the Play services app on the phone and Google's servers, which this host
// lacks). The watch is a device that is always reachable: connect() connects at once.
package com.google.android.gms.common.api;

import android.content.Context;

/**
 * A client of the APIs it was built with; connected between connect() and disconnect().
 */
public class GoogleApiClient {
    private volatile boolean connected;

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
