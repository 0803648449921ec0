// Stand-in for Google Play services' com.google.android.gms.common.api.Api (its real client half
// needs the Play services app on the phone and Google's servers, which this host lacks): only the
// type that GoogleApiClient.Builder.addApi takes.
package com.google.android.gms.common.api;

/**
 * Names an API a client is built with.
 */
public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
