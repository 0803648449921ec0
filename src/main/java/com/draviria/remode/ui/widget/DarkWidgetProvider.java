/*
 * Dark variant of RemoteAppWidget that names its own receiver class and separate dark layouts for
 * the home and lock screens.
 */
package com.draviria.remode.ui.widget;

import com.draviria.remode.phone.R;

public class DarkWidgetProvider extends RemoteAppWidget {

    @Override
    protected Class<DarkWidgetProvider> getReceiverClass() {
        return DarkWidgetProvider.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.smarttv_dark_widget;
    }

    @Override
    protected int getKeyguardLayoutId() {
        return R.layout.smarttv_dark_widget_lockscreen;
    }
}
