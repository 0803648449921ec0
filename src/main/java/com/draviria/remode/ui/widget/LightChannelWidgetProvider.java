/*
 * Light channel-grid widget. It names its own component and class so broadcasts and widget-id
 * lookups stay within this subclass. It reports itself as light, so grid items always use the
 * compact layout, and unlike the dark variant its lock-screen layout differs from its home layout.
 */
package com.draviria.remode.ui.widget;

import android.content.ComponentName;
import android.content.Context;

import com.draviria.R;

public class LightChannelWidgetProvider extends ChannelWidgetProvider {

    @Override
    protected ComponentName getComponent(Context context) {
        return new ComponentName(context.getPackageName(), LightChannelWidgetProvider.class.getName());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.smarttv_light_channel_widget;
    }

    @Override
    protected boolean isLightWidget() {
        return true;
    }

    @Override
    protected Class<LightChannelWidgetProvider> getProviderClass() {
        return LightChannelWidgetProvider.class;
    }

    @Override
    protected int getKeyguardLayoutId() {
        return R.layout.smarttv_channel_widget;
    }
}
