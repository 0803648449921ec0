package com.draviria.remode.config.payload;

import android.content.Context;

import com.draviria.remode.device.DeviceType;
import com.draviria.remode.device.RemoteKey;

import java.util.HashMap;

public abstract class AbstractIrStore implements IrStoreProvider {
	public HashMap<RemoteKey, DeviceType> getSignals(Context context) {
		return storeOf(context).getKeyMap();
	}

	public void putSignals(Context context, HashMap<RemoteKey, DeviceType> signals) {
		storeOf(context).setKeyMap(context, signals);
	}

	public void clearStore(Context context) {
		storeOf(context).resetDefaults();
	}

	protected KeyMapStore storeOf(Context context) {
		return KeyMapStore.getInstance(context);
	}
}
