/*
 * Callback a RepeatImageButton invokes after a click that follows a release.
 */
package com.draviria.remode.ui.views;

public interface RepeatTouchFinishedListener {
    public void onRepeatTouchFinished();
}
