/*
 * Holds the infrared signals of one device profile, read from an XML payload, and serves them per
 * remote key. parseXml walks the document and passes each configuration element to
 * parseConfiguration, which records manufacturer and model. It passes each key element to
 * parseKey, which builds an IrSignal and stores it in keyPatterns under its RemoteKey. Callers
 * then read signals through getSignals, getKeyPattern or hasKeyPattern. Two profiles of the same
 * class count as equal when manufacturer and model match, whatever their signals, label or enabled
 * flag.
 */
package com.draviria.remode.config.payload;

import android.text.TextUtils;

import com.draviria.remode.config.IrSignal;
import com.draviria.remode.device.RemoteKey;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceProfile extends AbstractIrStore {

	/**
	 * One signal per key; a later key element with the same key name replaces the earlier one.
	 */
	private HashMap<RemoteKey, IrSignal> keyPatterns = new HashMap<RemoteKey, IrSignal>();
	private String label;
	private boolean enabled;
	private String manufacturer;
	private String model;

	public DeviceProfile (boolean enabled) {
		this.enabled = enabled;
	}

	private void parseKey (XmlPullParser parser) {
		String key = parser.getAttributeValue(null, "key");
		if (!TextUtils.isEmpty(key)) {
			// RemoteKey.valueOf throws for a name that is not a constant, and a missing or
			// non-numeric timing attribute makes Integer.valueOf throw below. Both escape this
			// method and end the whole parse in parseXml, keeping the keys already stored.
			RemoteKey profileKey = RemoteKey.valueOf(key);
			IrSignal signal = new IrSignal();
			signal.setFrequency(Integer.valueOf(parser.getAttributeValue(null, "frequency")));
			signal.setPeriod(Integer.valueOf(parser.getAttributeValue(null, "period")));
			signal.setPeriodTolerance(Integer.valueOf(parser.getAttributeValue(null, "periodTolerance")));
			signal.setRepeatCount(Integer.valueOf(parser.getAttributeValue(null, "repeatCount")));
			String name = parser.getAttributeValue(null, "altName");
			signal.setName(TextUtils.isEmpty(name) ? "" : name);
			try {
				String raw;
				// The element's text is read by advancing the parser here, so the signal is stored
				// only when a non-empty text event directly follows the start tag.
				if (parser.next() == XmlPullParser.TEXT) {
					raw = parser.getText();
					if (!TextUtils.isEmpty(raw)) {
						// Brackets are stripped before splitting, so the text "[9000, 4500, 560]"
						// gives the frame {9000, 4500, 560}. An entry that is not a number leaves
						// 0 in its slot, so "[9000,x]" gives {9000, 0}.
						String [] values = raw.replaceAll("\\[", "").replaceAll("\\]", "").split(",");
						int [] frame = new int [values.length];
						for (int i = 0; i < values.length; i ++) {
							try {
								frame [i] = Integer.parseInt(values [i].trim());
							} catch (NumberFormatException nfe) {}
						}
						signal.setFrame(frame);
						keyPatterns.put(profileKey, signal);
					}
				}
			} catch (Exception ex) {}
		}
	}

	private void parseConfiguration (XmlPullParser parser) {
		manufacturer = parser.getAttributeValue(null, "device_manufacturer");
		model = parser.getAttributeValue(null, "device_model");
	}

	/**
	 * Returns a new list holding the key's signal, or an empty list when the key has none.
	 */
	private ArrayList<IrSignal> collectPatterns (RemoteKey key) {
		ArrayList<IrSignal> signals = new ArrayList<IrSignal>();
		IrSignal signal = keyPatterns.get(key);
		if (signal != null) {
			signals.add(signal);
		}
		return signals;
	}

	public String getLabel () {
		return label;
	}

	@Override
	public ArrayList<IrSignal> getSignals (RemoteKey key) {
		return collectPatterns(key);
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setEnabled (boolean enabled) {
		this.enabled = enabled;
	}

	public void parseXml (byte [] data) {
		if (data != null) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				// InputStreamReader without a charset decodes the bytes with the platform default.
				parser.setInput(new BufferedReader(new InputStreamReader(bais)));
				int eventType = parser.getEventType();
		        while (eventType != XmlPullParser.END_DOCUMENT) {
		        	if (eventType == XmlPullParser.START_TAG){
		        		String name = parser.getName();
		        		if ("configuration".equalsIgnoreCase(name)) {
		        			parseConfiguration(parser);
		        		} else if ("key".equalsIgnoreCase(name)) {
		        			parseKey(parser);
		        		}
		        	}
		            eventType = parser.next();
		        }
			} catch (Exception e) {}
		}
	}

	@Override
	public void clear() {
		keyPatterns.clear();
	}

	public boolean hasKeyPattern(RemoteKey key) {
		return getKeyPattern(key) != null;
	}
	
	public IrSignal getKeyPattern(RemoteKey key) {
		return keyPatterns.get(key);
	}

	@Override
	public boolean isEmpty() {
		// keyPatterns is set at construction and never reassigned here, so this is true exactly
		// when no key signal is stored.
		return keyPatterns != null && keyPatterns.isEmpty();
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeviceProfile other = (DeviceProfile) obj;
		if (manufacturer == null) {
			if (other.manufacturer != null)
				return false;
		} else if (!manufacturer.equals(other.manufacturer))
			return false;
		if (model == null) {
			if (other.model != null)
				return false;
		} else if (!model.equals(other.model))
			return false;
		return true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * HashMap.clone copies the map but not the IrSignal objects, so both maps share the same
	 * signal instances.
	 */
	@SuppressWarnings("unchecked")
	HashMap<RemoteKey, IrSignal> copyKeyPatterns() {
		return (HashMap<RemoteKey, IrSignal>) keyPatterns.clone();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((manufacturer == null) ? 0 : manufacturer.hashCode());
		result = prime * result + ((model == null) ? 0 : model.hashCode());
		return result;
	}
}
