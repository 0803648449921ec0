/*
 * Base for IR signal providers that adds access to the user's key-to-device-type mapping. Every
 * call is delegated to the KeyMapStore singleton for the given context. Subclasses can override
 * storeOf to supply another store.
 */
package com.draviria.remode.config.payload;

import android.content.Context;

import com.draviria.remode.device.DeviceType;
import com.draviria.remode.device.RemoteKey;

import java.util.HashMap;

public abstract class AbstractIrStore implements IrStoreProvider {
	public HashMap<RemoteKey, DeviceType> getKeyMap(Context context) {
		return storeOf(context).getKeyMap();
	}

	public void setKeyMap(Context context, HashMap<RemoteKey, DeviceType> keyMap) {
		storeOf(context).setKeyMap(context, keyMap);
	}

	public void resetKeyMap(Context context) {
		storeOf(context).resetDefaults();
	}

	protected KeyMapStore storeOf(Context context) {
		return KeyMapStore.getInstance(context);
	}
}
