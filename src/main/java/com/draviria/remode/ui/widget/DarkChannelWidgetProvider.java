/*
 * Dark channel-grid widget. It names its own component and class so broadcasts and widget-id
 * lookups stay within this subclass, and it uses one dark layout for home and lock screen. It
 * reports itself as not light, so grid items use the standard layout off the lock screen.
 */
package com.draviria.remode.ui.widget;

import android.content.ComponentName;
import android.content.Context;

import com.draviria.R;

public class DarkChannelWidgetProvider extends ChannelWidgetProvider {

    @Override
    protected ComponentName getComponent(Context context) {
        return new ComponentName(context.getPackageName(), DarkChannelWidgetProvider.class.getName());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.smarttv_dark_channel_widget;
    }

    @Override
    protected boolean isLightWidget() {
        return false;
    }

    @Override
    protected Class<DarkChannelWidgetProvider> getProviderClass() {
        return DarkChannelWidgetProvider.class;
    }

    @Override
    protected int getKeyguardLayoutId() {
        return R.layout.smarttv_dark_channel_widget;
    }
}
