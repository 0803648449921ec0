/*
 * Wraps Firebase Analytics in static methods that log named events with small parameter bundles.
 * init must run before setEnabled, because it sets the shared FirebaseAnalytics instance;
 * RemoteApplication calls it at startup. Every log method checks the static enabled flag. That
 * flag mirrors the key_tracker_enabled preference, which defaults to true, and it also switches
 * Firebase collection. setEnabled saves the new value and logs the change while collection is
 * still on: a disable event is sent before the flag is cleared, and an enable event after it is
 * set.
 */
package com.draviria.remode.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.remode.model.BaseItem;
import com.draviria.remode.model.RemoteDevice;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {

    /**
     * False until init or setEnabled runs, so events logged earlier are dropped.
     */
    private static boolean enabled;
    private static FirebaseAnalytics firebaseAnalytics;

    public static boolean isTrackingEnabled(Context context)
    {
        // A missing preference counts as enabled, so tracking stays on until the user turns it
        // off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_tracker_enabled", true);
    }

    public static void init(Context context)
    {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        enabled = isTrackingEnabled(context);
        // Keeps Firebase's own collection in step with the flag, so collection also stops at the
        // SDK level when tracking is disabled.
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    public static void setEnabled(Context context, boolean isEnabled)
    {
        // Logged before the flag changes, because logAnalyticsDisabled sends nothing once enabled
        // is false.
        if(!isEnabled)
            logAnalyticsDisabled();

        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putBoolean("key_tracker_enabled", isEnabled);
        // apply writes in the background, while the in-memory flag below is set at once.
        preferences.apply();

        enabled = isEnabled;
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);

        // Logged after the flag is set. Calling setEnabled(true) while already enabled sends the
        // enable event again.
        if(isEnabled)
            logAnalyticsEnabled();
    }

    public static void logBackendContentClicked(BaseItem.DataType type, String id)
    {
        // Null or empty ids are dropped. A data name X with id 42 yields the clicked value X_42.
        if(enabled && !TextUtils.isEmpty(id))
        {
            Bundle bundle = new Bundle();
            bundle.putString("clicked", type.getDataName() + "_" + id);
            firebaseAnalytics.logEvent("BackendContent", bundle);
        }
    }

    public static void logImportChannels()
    {
        // No parameters are attached; the event name alone records the import.
        if(enabled)
            firebaseAnalytics.logEvent("ImportChannels", null);
    }

    /**
     * Shares the BackendContent event name with logBackendContentClicked, and the opened parameter
     * tells the two apart.
     */
    public static void logBackendContentOpened(BaseItem.DataType type)
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("opened", type.getDataName());
            firebaseAnalytics.logEvent("BackendContent", bundle);
        }
    }

    public static void logTvCommandType(RemoteDevice.DeviceType type)
    {
        if(enabled)
        {
            // A type whose letter is B is reported with mode BSeries.
            String deviceType = type.getLetter() + "Series";
            Bundle bundle = new Bundle();
            bundle.putString("mode", deviceType);
            firebaseAnalytics.logEvent("TVCommand", bundle);
        }
    }

    /**
     * Uses the TVCommand event with mode ext_IR plus the device name, apart from the series modes.
     */
    public static void logTvCommandExtIr(String deviceName)
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("mode", "ext_IR");
            bundle.putString("device", deviceName);
            firebaseAnalytics.logEvent("TVCommand", bundle);
        }
    }

    public static void logTvCommandInfraRed()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            // The mode is the infra-red type's bare letter, without the Series suffix that
            // logTvCommandType adds.
            bundle.putString("mode", RemoteDevice.DeviceType.INFRA_RED.getLetter());
            firebaseAnalytics.logEvent("TVCommand", bundle);
        }
    }

    public static void logVoiceAssistant()
    {
        if(enabled)
            firebaseAnalytics.logEvent("VoiceAssistant", null);
    }

    public static void logNetworkAutomatic()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("mode", "automatic");
            firebaseAnalytics.logEvent("NetworkConnection", bundle);
        }
    }

    public static void logNetworkManual()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("mode", "manual");
            firebaseAnalytics.logEvent("NetworkConnection", bundle);
        }
    }

    public static void logMultiTouchPad()
    {
        if(enabled)
            firebaseAnalytics.logEvent("MultiTouchPad", null);
    }

    /**
     * Same event name as logMultiTouchPad, but with the pressed pad id as an int parameter.
     */
    public static void logMultiTouchPadId(int buttonId)
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("pad_id", buttonId);
            firebaseAnalytics.logEvent("MultiTouchPad", bundle);
        }
    }

    public static void logAppWidget()
    {
        if(enabled)
            firebaseAnalytics.logEvent("AppWidget", null);
    }

    public static void logTaskerPlugIn()
    {
        if(enabled)
            firebaseAnalytics.logEvent("TaskerPlugIn", null);
    }

    public static void logSmartBar()
    {
        if(enabled)
            firebaseAnalytics.logEvent("SmartBar", null);
    }

    /**
     * Start, finish and cancel share the Tutorial event and differ only in the function value;
     * cancel also records the page the user left on.
     */
    public static void logTutorialStarted()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "start_tutorial");
            firebaseAnalytics.logEvent("Tutorial", bundle);
        }
    }

    public static void logTutorialFinished()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "finish_tutorial");
            firebaseAnalytics.logEvent("Tutorial", bundle);
        }
    }

    public static void logTutorialCancelled(int lastPage)
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "cancel_tutorial");
            bundle.putInt("tutorial_page", lastPage);
            firebaseAnalytics.logEvent("Tutorial", bundle);
        }
    }

    /**
     * Setup, start and both click kinds all go to the Wearable event, told apart by function.
     */
    public static void logWearableSetup()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "setup");
            firebaseAnalytics.logEvent("Wearable", bundle);
        }
    }

    public static void logWearableStarted()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "started");
            firebaseAnalytics.logEvent("Wearable", bundle);
        }
    }

    public static void logWearableChannelClicked()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "channel_clicked");
            firebaseAnalytics.logEvent("Wearable", bundle);
        }
    }

    public static void logWearableButtonClicked()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "button_clicked");
            firebaseAnalytics.logEvent("Wearable", bundle);
        }
    }

    public static void logInAppBilling()
    {
        if(enabled)
            firebaseAnalytics.logEvent("InAppBilling", null);
    }

    /**
     * The three external IR setup stages carry the device name alongside the stage in function.
     */
    public static void logExternalIrSetupStarted(String deviceName)
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "setup_started");
            bundle.putString("device", deviceName);
            firebaseAnalytics.logEvent("ExternalIR", bundle);
        }
    }

    public static void logExternalIrSetupDone(String deviceName)
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "setup_done");
            bundle.putString("device", deviceName);
            firebaseAnalytics.logEvent("ExternalIR", bundle);
        }
    }

    public static void logExternalIrSetupAborted(String deviceName)
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "setup_abort");
            bundle.putString("device", deviceName);
            firebaseAnalytics.logEvent("ExternalIR", bundle);
        }
    }

    public static void logChannelIconSearch()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "icon_search");
            firebaseAnalytics.logEvent("Channels", bundle);
        }
    }

    /**
     * Open, rate, skip and disable all use the RateApp event, with the step in function.
     */
    public static void logRateAppOpened()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "open");
            firebaseAnalytics.logEvent("RateApp", bundle);
        }
    }

    public static void logRateAppRated()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "rate");
            firebaseAnalytics.logEvent("RateApp", bundle);
        }
    }

    public static void logRateAppSkipped()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "skip");
            firebaseAnalytics.logEvent("RateApp", bundle);
        }
    }

    public static void logRateAppDisabled()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "disable");
            firebaseAnalytics.logEvent("RateApp", bundle);
        }
    }

    /**
     * Start, pause and stop share the SmartZap event and differ only in function.
     */
    public static void logSmartZapStart()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "start");
            firebaseAnalytics.logEvent("SmartZap", bundle);
        }
    }

    public static void logSmartZapPause()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "pause");
            firebaseAnalytics.logEvent("SmartZap", bundle);
        }
    }

    public static void logSmartZapStop()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putString("function", "stop");
            firebaseAnalytics.logEvent("SmartZap", bundle);
        }
    }

    /**
     * Called only from setEnabled before the flag is cleared; if tracking was already off, it
     * sends nothing.
     */
    private static void logAnalyticsDisabled()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean("enabled", false);
            firebaseAnalytics.logEvent("Analytics", bundle);
        }
    }

    /**
     * Called only from setEnabled right after the flag is set to true, so the check always passes
     * there.
     */
    private static void logAnalyticsEnabled()
    {
        if(enabled)
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean("enabled", true);
            firebaseAnalytics.logEvent("Analytics", bundle);
        }
    }
}
