/*
 * Chooses, once per process, between the tablet remote panel and the phone smart panel, and
 * declares the operations the screen drives either through.
 */
package com.draviria.remode.ui.panel;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;

import com.draviria.remode.util.AppUtils;

public abstract class PanelController {

    private static PanelController instance;

    /**
     * The first caller's context decides the kind; every later call returns that same instance
     * whatever context it passes.
     */
    public static PanelController get(Context context) {
        if (instance == null) {
            if (AppUtils.isTablet(context)) {
                instance = RemotePanelController.create();
            } else {
                instance = SmartPanelController.create();
            }
        }
        return instance;
    }

    public abstract void bind(FragmentActivity activity);

    public abstract void showMenu();

    public abstract void showPage(int page);

    public abstract AbsListView.OnScrollListener getScrollListener();

    public abstract boolean isSlideEnabled();

}
