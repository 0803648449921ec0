/*
 * Holds registration IDs, token, phrase and timestamp, and derives three status checks from which
 * strings are non-empty.
 */
package com.draviria.remode.model;

import android.text.TextUtils;

public class RegistrationStatus {

    public static final String KEY_APP_ID = "appID";
    public static final String KEY_USER_ID = "userID";
    public static final String KEY_ASSISTANT_ID = "assistantID";
    public static final String KEY_FCM_REGISTER_TOKEN = "registerToken";
    public static final String KEY_PHRASE = "phrase";
    public static final String KEY_TIMESTAMP = "timestamp";

    public String appID;
    public String userID;
    public String assistantID;
    public String registerToken;
    public long timestamp;
    public String phrase;

    /**
     * A non-empty phrase alone counts as started, whatever the IDs hold.
     */
    public boolean isRegistrationStarted() {
        return !TextUtils.isEmpty(phrase);
    }

    /**
     * Device and user registration share appID and registerToken and differ only in needing
     * assistantID or userID; null and empty strings both count as missing.
     */
    public boolean isDeviceRegistered() {
        return !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(assistantID) && !TextUtils.isEmpty(registerToken);
    }

    public boolean isUserRegistered() {
        return !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(registerToken);
    }
}
