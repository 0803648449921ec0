package com.draviria.remode.ui.views;

/**
 * Callbacks from MultiTouchPanel, run from its touch handling and posted runnables. A normal cycle
 * is onActivationStarted, onOpened, onClosing, onClosed.
 */
public interface TouchPanelListener {

    /**
     * Called when panel open animation is completed.
     */
    void onOpened();

    /**
     * Called when panel close animation is started.
     */
    void onClosing();

    /**
     * Called when panel close animation is completed or activation is cancelled.
     */
    void onClosed();

    /**
     * Called when panel open animation is started.
     */
    void onActivationStarted();

    /**
     * Called when panel rotation is started.
     */
    void onRotationStarted();

    /**
     * Called when touch panel is reset because the view was hidden.
     */
    void onReset();

    /**
     * Triggered when given touch point is selected.
     * 
     * @param touchPointId
     *            id of the selected touch point
     */
    void onTouchPointSelected(int touchPointId);
}
