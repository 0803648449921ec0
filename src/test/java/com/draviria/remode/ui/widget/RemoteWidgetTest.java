/*
 * Places the dark remote widget on the home screen and the light one on the lock screen through
 * Robolectric's widget manager, and checks that widget buttons send keys. With no TV saved, a
 * press sends nothing and opens no connection to the TV. Once the preferences hold a saved TV, a
 * press connects to it first and then sends its key. The lock-screen case checks which layout the
 * light provider picks from the host category in the bind options.
 */
package com.draviria.remode.ui.widget;

import static com.draviria.remode.Host.app;
import static com.draviria.remode.Host.press;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.draviria.remode.Host;
import com.draviria.remode.model.RemoteDevice.DeviceType;
import com.draviria.remode.phone.R;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The dark and light remote widgets, on the home and the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class RemoteWidgetTest {
    /**
     * Guarded in stopTv since it stays null if startTv fails.
     */
    private StandInTv tv;

    @After
    public void stopTv() {
        if (tv != null) {
            tv.stop();
        }
    }

    @Test
    public void widgetButtonsDriveTheTvReconnectingTheSavedTvFirst() throws Exception {
        tv = Host.startTv("127.0.5.1");
        // Wi-Fi is reported as connected, so the only thing missing for the first press is a saved
        // TV.
        Host.connectWifi();
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        ShadowAppWidgetManager widgets = shadowOf(manager);

        // Dark widget on the home screen.
        int dark = widgets.createWidget(DarkWidgetProvider.class, R.layout.smarttv_dark_widget);
        View darkView = widgets.getViewFor(dark);
        // RemoteViews tags the view it builds with its layout id under widget_frame, which tells
        // which layout the provider chose.
        assertEquals(R.layout.smarttv_dark_widget, darkView.getTag(android.R.id.widget_frame));

        // No TV saved yet: a press is dropped and nothing connects.
        assertEquals(emptyList(), press(tv, () -> darkView.findViewById(R.id.widget_vol_up).performClick()));
        // No open connection shows the dropped press did not even reach the TV.
        assertEquals(0, tv.openConnections());

        // The TV a previous session saved: a press connects it first, then sends.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("connected_tv_device_name", "TV")
                .putString("connected_tv_device_address", tv.host)
                .putInt("connected_tv_device_type", DeviceType.D_SERIES.ordinal())
                .putInt("connected_tv_device_key_mapping_type", DeviceType.D_SERIES.ordinal())
                .putBoolean(app().getString(com.draviria.R.string.settings_key_start_behavior), true)
                .commit();
        // commit writes the preferences before returning, so the press finds the saved address,
        // connects and then sends the volume-down key.
        assertEquals(asList("KEY_VOLDOWN"), press(tv, () -> darkView.findViewById(R.id.widget_vol_down).performClick()));

        // Light widget on the lock screen: the host asks for the lock-screen layout (the layout id
        // RemoteViews keeps on the view it builds).
        int light = 77;
        // The keyguard host category is what makes the light provider pick its lock-screen layout.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
        // Without this permission, bindAppWidgetIdIfAllowed would leave the id unbound.
        widgets.setAllowedToBindAppWidgets(true);
        // Binds the test's own id 77 to the light provider together with the lock-screen options.
        manager.bindAppWidgetIdIfAllowed(light, new ComponentName(app(), LightWidgetProvider.class), options);
        // The update broadcast is delivered by calling onReceive directly, so the provider builds
        // the views for id 77 at once.
        new LightWidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {light}));
        View lightView = widgets.getViewFor(light);
        // The keyguard category led to the lock-screen layout rather than the light widget's
        // regular one.
        assertEquals(R.layout.smarttv_light_widget_lockscreen, lightView.getTag(android.R.id.widget_frame));
        assertEquals(asList("KEY_CHUP"), press(tv, () -> lightView.findViewById(R.id.widget_channel_up).performClick()));
    }
}
