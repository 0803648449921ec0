// Stand-in for Google Play services' com.google.android.gms.wearable.DataMap (its real client half
// needs the Play services app on the phone and Google's servers, which this host lacks).
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values of a data item.
 */
public class DataMap {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public Asset getAsset(String key) {
        Object value = values.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }
}
