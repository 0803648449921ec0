/*
 * In-memory cache of IR patterns, created once per process, holding one DeviceProfile per device
 * type and a flat key-to-signal table. reloadAll reads the TV, cable box, hi-fi and media profiles
 * through DeviceTypeStore. reloadDevice then fills the flat table with the pattern from the
 * profile that findStore chooses for each RemoteKey. getSignals answers from every enabled profile
 * for keys of type ALL. Otherwise it uses the key's mapping type, falling back to the flat table.
 * isEmpty looks only at the flat table, so profiles that are loaded do not by themselves make the
 * cache ready.
 */
package com.draviria.remode.config.payload;

import android.content.Context;

import com.draviria.remode.config.IrSignal;
import com.draviria.remode.device.DeviceType;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.util.DeviceTypeStore;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public final class CachedIrStore extends AbstractIrStore {

    /**
     * Created lazily and without synchronization. Both maps are created together with the
     * instance.
     */
    private static CachedIrStore instance;
    // holds all patterns for every key of one specific device
    private HashMap<DeviceType, DeviceProfile> typeToStore;
    // holds a IR pattern for each key
    private HashMap<RemoteKey, IrSignal> keyToSignal;

    private CachedIrStore() {
    }

    public static CachedIrStore getInstance() {
        if (instance == null) {
            instance = new CachedIrStore();
            instance.typeToStore = new HashMap<>();
            instance.keyToSignal = new HashMap<>();
        }
        return instance;
    }

    /**
     * Returns null when no profile exists for the type or the profile is empty or disabled.
     */
    private IrSignal findSignal(RemoteKey key, DeviceType deviceType) {
        DeviceProfile deviceStore = this.typeToStore.get(deviceType);
        if (deviceStore != null && !deviceStore.isEmpty() && deviceStore.isEnabled()) {
            return deviceStore.getKeyPattern(key);
        }
        return null;
    }

    /**
     * Returns true only when a non-empty profile was read and it is enabled. Disabled profiles are
     * still cached, so findStore and findSignal can see and skip them.
     */
    private boolean loadStore(Context context, DeviceType deviceType) {
        DeviceProfile deviceStore = readStore(context, deviceType);
        if (deviceStore == null || deviceStore.isEmpty()) {
            return false;
        }
        putStore(deviceType, deviceStore);
        return deviceStore.isEnabled();
    }

    /**
     * A missing data file yields null. A profile that parses to nothing is rejected later as
     * empty.
     */
    private DeviceProfile readStore(Context context, DeviceType deviceType) {
        DeviceProfile deviceStore = null;
        try {
            byte[] data = DeviceTypeStore.loadData(context, deviceType);
            boolean enabled = DeviceTypeStore.isEnabled(context, deviceType);
            deviceStore = new DeviceProfile(enabled);
            deviceStore.parseXml(data);
        } catch (FileNotFoundException e) {
        }
        return deviceStore;
    }

    /**
     * Returns a list of zero or one signal.
     */
    private ArrayList<IrSignal> getSignalsForKey(RemoteKey key) {
        ArrayList<IrSignal> result = new ArrayList<>();
        DeviceType mappingType = key.getMappingType();
        IrSignal keySignal = null;
        if (mappingType != null) {
            keySignal = findSignal(key, mappingType);
        }
        // Fallback when the key has no mapping type or its mapped profile gives no signal.
        if (keySignal == null) {
            keySignal = this.keyToSignal.get(key);
        }
        if (keySignal != null) {
            result.add(keySignal);
        }
        return result;
    }

    /**
     * The cache list stops one profile from being used twice if it is registered under more than
     * one device type. Example: the same profile stored under TV and MEDIA adds its signal only
     * once.
     */
    private ArrayList<IrSignal> getSignalsFromAll(RemoteKey key) {
        ArrayList<IrSignal> result = new ArrayList<>();
        Collection<DeviceProfile> stores = this.typeToStore.values();
        ArrayList<DeviceProfile> cache = new ArrayList<>();
        for (DeviceProfile store : stores) {
            if (!store.isEmpty() && store.isEnabled() && !cache.contains(store)) {
                IrSignal keySignal = store.copyKeyPatterns().get(key);
                if (keySignal != null) {
                    result.add(keySignal);
                    cache.add(store);
                }
            }
        }
        cache.clear();
        return result;
    }

    private void loadAll(Context context) {
        // Keys for which findStore returns null get no entry in the flat table.
        for (RemoteKey k : RemoteKey.values()) {
            DeviceProfile store = findStore(context, k);
            if (store != null) {
                this.keyToSignal.put(k, store.getKeyPattern(k));
            }
        }
    }

    // falls back to the TV profile when the resolved one can't serve the key
    public DeviceProfile findStore(Context context, RemoteKey key) {
        DeviceType type = resolveType(context, key);
        DeviceProfile store = this.typeToStore.get(type);
        // Example: a key resolved to HIFI whose hi-fi profile is disabled or lacks that key falls
        // back to the TV profile, which may itself be null.
        if (store == null || !store.isEnabled() || !store.hasKeyPattern(key)) {
            return this.typeToStore.get(DeviceType.TV);
        }
        return store;
    }

    @Override
    public ArrayList<IrSignal> getSignals(RemoteKey key) {
        ArrayList<IrSignal> result;
        // Keys of type ALL fan out to every enabled profile. Every other type yields at most one
        // signal.
        switch (key.getDeviceType()) {
            case ALL:
                result = getSignalsFromAll(key);
                break;
            default:
                result = getSignalsForKey(key);
                break;
        }
        return result;
    }

    public void removeStore(DeviceType deviceType) {
        this.typeToStore.remove(deviceType);
    }

    public void putStore(DeviceType deviceType, DeviceProfile irStore) {
        // A null or empty profile is ignored, leaving any existing entry for that type in place.
        if (irStore != null && !irStore.isEmpty()) {
            this.typeToStore.put(deviceType, irStore);
        }
    }

    public DeviceType resolveType(Context context, RemoteKey key) {
        // The user's saved mapping wins. Without one, the key's own default device type is used.
        DeviceType type = storeOf(context).getDeviceType(key);
        if (type == null) {
            type = key.getDeviceType();
        }
        return type;
    }

    public DeviceProfile getStore(DeviceType deviceType) {
        return this.typeToStore.get(deviceType);
    }

    @Override
    public void clear() {
        this.keyToSignal.clear();
        this.typeToStore.clear();
    }

    @Override
    public boolean isEmpty() {
        return this.keyToSignal == null || this.keyToSignal.isEmpty();
    }

    /**
     * Uses |= so every load runs instead of stopping early. The result is true if any enabled
     * profile was read, and the outcome of reloadDevice is not part of it.
     */
    public boolean reloadAll(Context context) {
        boolean loaded = loadStore(context, DeviceType.TV);
        loaded |= loadStore(context, DeviceType.CABLE_BOX);
        loaded |= loadStore(context, DeviceType.HIFI);
        loaded |= loadStore(context, DeviceType.MEDIA);
        reloadDevice(context);
        return loaded;
    }

    public boolean reloadDevice(Context context) {
        // Cleared first so keys whose profile vanished do not keep old signals.
        this.keyToSignal.clear();
        loadAll(context);
        return !isEmpty();
    }

}
