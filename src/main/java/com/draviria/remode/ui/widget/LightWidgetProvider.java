/*
 * Light variant of RemoteAppWidget that names its own receiver class and separate light layouts
 * for the home and lock screens.
 */
package com.draviria.remode.ui.widget;

import com.draviria.remode.phone.R;

public class LightWidgetProvider extends RemoteAppWidget {

    @Override
    protected int getLayoutId() {
        return R.layout.smarttv_light_widget;
    }

    @Override
    protected int getKeyguardLayoutId() {
        return R.layout.smarttv_light_widget_lockscreen;
    }

    @Override
    protected Class<LightWidgetProvider> getReceiverClass() {
        return LightWidgetProvider.class;
    }
}
