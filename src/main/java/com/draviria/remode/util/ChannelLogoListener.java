/*
 * Callbacks for a zap run: start, each channel logo, stop, finish.
 */
package com.draviria.remode.util;

import android.graphics.Bitmap;

public interface ChannelLogoListener {

    void onZapStarted();

    void onLogoLoaded(String channel, Bitmap logo);

    void onZapStopped();

    void onFinished();
}
