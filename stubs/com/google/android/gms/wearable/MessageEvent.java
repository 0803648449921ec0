// Stand-in for Google Play services' com.google.android.gms.wearable.MessageEvent (its real client
// half needs the Play services app on the phone and Google's servers, which this host lacks). A run
// or a test makes one for what the watch sends and hands it to the listener service's
// onMessageReceived.
package com.google.android.gms.wearable;

/**
 * A message from the watch: a path and its payload bytes.
 */
public class MessageEvent {
    private final String path;
    private final byte[] data;

    public MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
