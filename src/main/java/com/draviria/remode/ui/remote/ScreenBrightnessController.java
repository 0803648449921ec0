package com.draviria.remode.ui.remote;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.ui.views.TouchPanelListener;

/**
 * {@link TouchPanelListener} implementation that adjusts the screen brightness
 * in response to the touch panel.
 *
 */
public class ScreenBrightnessController implements TouchPanelListener {

    /**
     * Original brightness of the screen before it was adjusted.
     */
    private final float originalBrightness;
    /**
     * Context in which the controller operates.
     */
    private final Context context;
    /**
     * Reference to the remote service.
     */
    private final RemoteController remoteService;

    /**
     * Creates a new instance and stores the original brightness value.
     *
     * @param context
     *            the context in which the window operates
     * @param remoteService
     *            reference to the remote service
     */
    public ScreenBrightnessController(final Context context, final RemoteController remoteService) {
        // The context must be an Activity, because every window access casts it.
        super();
        this.context = context;
        this.remoteService = remoteService;
        // Captured once so that onReset can restore it. The default of -1 means the window follows
        // the system brightness setting.
        this.originalBrightness = ((Activity)context)
            .getWindow()
            .getAttributes()
            .screenBrightness;
    }

    /**
     * Sets the screen brightness to the provided level.
     *
     * @param level
     *            the new brightness level
     */
    private void setWindowBrightness(final float level) {
        // Changing the returned attributes alone does not apply them; setAttributes must be
        // called.
        final Window window = ((Activity)this.context).getWindow();
        final LayoutParams layout = window.getAttributes();
        // 1.0 is full brightness and 0.1 a dim level. Negative values hand control back to the
        // system setting.
        layout.screenBrightness = level;
        window.setAttributes(layout);
    }

    @Override
    public void onActivationStarted() {
        // Make sure the brightness is on maximum
        this.setWindowBrightness(1.0f);
    }

    @Override
    public void onOpened() {
    }

    @Override
    public void onClosed() {
        // Dim the screen
        this.setWindowBrightness(0.1f);
    }

    @Override
    public void onTouchPointSelected(final int padIndex) {
        // Log selection to the analytics service
        AnalyticsTracker.logMultiTouchPadId(padIndex);
        // Perform the requested command
        switch (padIndex) {
        // Only pad indices 0 to 3 trigger commands; any other index is ignored.
        case 0: // Channel +
            // Channel commands take the context, but volume commands do not.
            this.remoteService.sendChannelUp(this.context);
            break;
        case 1: // Channel -
            this.remoteService.sendChannelDown(this.context);
            break;
        case 2: // Volume +
            this.remoteService.sendVolumeUp();
            break;
        case 3: // Volume -
            this.remoteService.sendVolumeDown();
            break;
        default: // Ignore
        }
    }

    @Override
    public void onClosing() {
    }

    @Override
    public void onRotationStarted() {
        // Keep the screen on and dim it
        ((Activity)this.context).getWindow()
            .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setWindowBrightness(0.1f);
    }

    @Override
    public void onReset() {
        // Clear the keep screen on flag
        ((Activity)this.context).getWindow()
            .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Restores the value captured in the constructor, including -1 for following the system
        // setting.
        this.setWindowBrightness(this.originalBrightness);
    }

}
