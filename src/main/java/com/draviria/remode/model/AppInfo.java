/*
 * Read-only holder for a user hash and an app type; the KEY_ constants name those fields.
 */
package com.draviria.remode.model;

public class AppInfo {

    public static final String KEY_USER_HASH = "userHash";
    public static final String KEY_APP_TYPE = "appType";

    private String userHash;
    private String appType;

    public String getAppType() {
        return appType;
    }

    public String getUserHash() {
        return userHash;
    }
}
