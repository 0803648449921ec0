/*
 * Receives push messages and turns assistant messages into remote-control actions through the
 * application's RemoteController. onMessageReceived checks the assistant setting and the message
 * type. It then dispatches at once when a device is connected; otherwise it keeps the message in
 * pendingData and registers itself as a TvEventListener until onDeviceConnected dispatches it.
 * Dispatch goes by type, then subtype: key messages send a list of RemoteKey values, and channel
 * messages switch by number or name, both read from a JSON payload string. Failures in parsing or
 * sending are swallowed.
 */
package com.draviria.remode.fcm;

import android.text.TextUtils;

import com.draviria.remode.BaseApplication;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.service.TvEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FCMMessagingService extends FirebaseMessagingService implements TvEventListener {

    /**
     * Holds at most one waiting message, so a newer one that arrives while still disconnected
     * replaces the older.
     */
    private Map<String, String> pendingData;
    /**
     * Set in onMessageReceived before this service registers as a listener, so the listener
     * callbacks can use it.
     */
    private RemoteController serviceController;

    /**
     * Returns defaultValue when obj is null or the key is missing or cannot be read as a string.
     */
    private String getStringOrDefault(JSONObject obj, String key, String defaultValue) {
        String result = defaultValue;
        if (obj != null) {
            try {
                result = obj.getString(key);
            } catch (Exception e) {}
        }

        return result;
    }

    /**
     * Only the assistant type is handled, and each such message is logged to analytics before its
     * subtype is dispatched.
     */
    private void dispatchMessage(String type, Map<String, String> data) {
        if (type != null) {
            switch (type) {
                case "assistant":
                    String subtype = data.get("subtype");
                    AnalyticsTracker.logVoiceAssistant();
                    dispatchSubtype(subtype, data);
                    break;
            }
        }
    }

    private boolean isAssistantMessage(Map<String, String> data) {
        String type = data.get("type");
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "assistant":
                    return true;
            }
        }

        return false;
    }

    /**
     * A null or unknown subtype is ignored.
     */
    private void dispatchSubtype(String subtype, Map<String, String> data) {
        if (subtype != null) {
            switch (subtype) {
                case "key":
                    handleKeysMessage(data);
                    break;
                case "channel":
                    handleChannelMessage(data);
                    break;
            }
        }
    }

    private void handleChannelMessage(Map<String, String> data) {
        JSONObject obj = parsePayload(data);
        try {
            String channelName = getStringOrDefault(obj, "channelName", null);
            String channelNumber = getStringOrDefault(obj, "channelNumber", null);
            // A non-empty channelNumber takes precedence over channelName; when both are empty,
            // nothing is sent.
            if (!TextUtils.isEmpty(channelNumber)) {
                serviceController.sendChannel(this, channelNumber, true);
            } else if (!TextUtils.isEmpty(channelName)) {
                serviceController.sendChannelByName(this, channelName, true);
            }
        } catch (Exception e) {}
    }

    private void handleKeysMessage(Map<String, String> data) {
        JSONObject obj = parsePayload(data);
        try {
            // An empty payload object has no keys array, so getJSONArray throws and the catch
            // drops the message.
            JSONArray arr = obj.getJSONArray("keys");
            if (arr != null) {
                List<RemoteKey> keys = new ArrayList<>();
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    // RemoteKey.valueOf throws on an unknown name, and that drops the whole list,
                    // so either every key is sent or none is.
                    keys.add(RemoteKey.valueOf(arr.get(i).toString()));
                }
                serviceController.sendKeys(true, keys.toArray(new RemoteKey[len]));
            }
        } catch (Exception e) {}
    }

    /**
     * A missing or unparsable payload string leaves the empty object, which later lookups treat as
     * absent fields.
     */
    private JSONObject parsePayload(Map<String, String> data) {
        JSONObject obj = new JSONObject();
        if (data != null) {
            try {
                obj = new JSONObject(data.get("payload"));
            } catch (Exception e) {}
        }

        return obj;
    }

    @Override
    public void onDeviceConnected(RemoteDevice device) {
        // Dispatches the kept message once and clears it so that later connections do not resend
        // it.
        if (pendingData != null) {
            dispatchMessage(pendingData.get("type"), pendingData);
            pendingData = null;
        }
    }

    @Override
    public void onDevicesFound(List<RemoteDevice> devices) {}

    @Override
    public void onSearchStarted() {}

    @Override
    public void onDisconnected() {
        // Clearing pendingData means a message kept while waiting is lost when the device
        // disconnects.
        serviceController.stopPolling();
        pendingData = null;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // With the assistant setting off, all messages are ignored.
        boolean assistantEnabled = ((BaseApplication) getApplication()).getAssistantController().isEnabled();

        try {
            if (assistantEnabled) {
                Map<String, String> data = remoteMessage.getData();
                // Empty data, or any type other than assistant, is ignored.
                if (data.size() > 0 && isAssistantMessage(data)) {
                    serviceController = ((BaseApplication) getApplication()).getRemoteController();
                    if(serviceController.isConnected()) {
                        // When connected, any listener registration left from an earlier pending
                        // message is dropped and this message is dispatched at once.
                        serviceController.removeListener(this);
                        dispatchMessage(data.get("type"), data);
                    } else {
                        // keep the message until a device is connected
                        pendingData = data;
                        serviceController.addListener(this);
                        // The kept message waits for onDeviceConnected after this refresh.
                        serviceController.refreshState();
                    }
                }
            }
        } catch(Exception ex) {}
    }
}
