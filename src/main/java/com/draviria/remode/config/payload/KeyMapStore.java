/*
 * Keeps, for each remote key, the device type that handles it, persisted as a serialized HashMap
 * in a private app file. getInstance creates the single instance with every key at its own default
 * type, then overwrites the map with the file's contents when reading succeeds. setKeyMap replaces
 * the map and writes the file.
 */
package com.draviria.remode.config.payload;

import android.content.Context;

import com.draviria.remode.device.DeviceType;
import com.draviria.remode.device.RemoteKey;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class KeyMapStore {

	private static KeyMapStore instance;
	
	private HashMap<RemoteKey, DeviceType> keyMap;
	
	private final String fileName = "infraredKeySetup";

	private KeyMapStore () {
		keyMap = new HashMap<RemoteKey, DeviceType>();
		resetDefaults();
	}

	final static KeyMapStore getInstance (Context context) {
		if (instance == null) {
			instance = new KeyMapStore();
			instance.loadFromFile(context);
		}
		return instance;
	}
	
	private void saveToFile (Context context) {
		try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(keyMap);
		} catch (Exception e) {
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadFromFile (Context context) {
		try (FileInputStream fis = context.openFileInput(fileName);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			keyMap = (HashMap<RemoteKey, DeviceType>) ois.readObject();
		} catch (Exception e) {
		}
	}

	public DeviceType getDeviceType (RemoteKey key) {
		// A key absent from the map falls back to the device type the key itself declares.
		return keyMap != null && keyMap.containsKey(key) ? keyMap.get(key) : key.getDeviceType();
	}

	public HashMap<RemoteKey, DeviceType> getKeyMap () {
		return new HashMap<RemoteKey, DeviceType>(keyMap);
	}
	
	public void setKeyMap (Context context, HashMap<RemoteKey, DeviceType> keyMap) {
		this.keyMap = keyMap;
		saveToFile(context);
	}

	/**
	 * Changes only the in-memory map; the file keeps the old mapping until setKeyMap saves again.
	 */
	public void resetDefaults () {
		keyMap.clear();
		for (RemoteKey key : RemoteKey.values()) {
			keyMap.put(key, key.getDeviceType());
		}
	}
}
