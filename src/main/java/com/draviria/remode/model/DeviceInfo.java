/*
 * Describes a device entry: manufacturer, model, download count, configuration URL, and flags for
 * hifi, media, TV and cable type. Everything is read-only here except the inherited active flag,
 * which has a getter and a setter. Each KEY_ constant holds the name of its matching field, for
 * example KEY_MODEL is model.
 */
package com.draviria.remode.model;

public class DeviceInfo extends BaseItem{

    public static final String KEY_HIFI_TYPE = "hifiType";
    public static final String KEY_MEDIA_TYPE = "mediaType";
    public static final String KEY_TV_TYPE = "tvType";
    public static final String KEY_CABLE_TYPE = "cableType";
    public static final String KEY_MANUFACTURER = "manufacturer";
    public static final String KEY_MODEL = "model";
    public static final String KEY_DOWNLOAD_NUMBER = "downloadNumber";
    public static final String KEY_CONFIGURATION_URL = "configurationURL";

    private boolean hifiType;
    private boolean mediaType;
    private boolean tvType;
    private boolean cableType;
    private String manufacturer;
    private String model;
    private int downloadNumber;
    private String configurationURL;

    public boolean getActive() {
        return active;
    }

    public String getConfigurationURL() { return configurationURL; }

    public int getDownloadNumber() {
        return downloadNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public boolean isCableType() {
        return cableType;
    }

    public boolean isHifiType() {
        return hifiType;
    }

    public boolean isMediaType() {
        return mediaType;
    }

    public boolean isTVType() {
        return tvType;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
