// Stand-in for Google Play services' com.google.android.gms.wearable.Asset (its real client half
// needs the Play services app on the phone and Google's servers, which this host lacks).
package com.google.android.gms.wearable;

/**
 * A blob attached to a data item.
 */
public class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        return new Asset(assetData.clone());
    }

    public byte[] getData() {
        return data;
    }
}
