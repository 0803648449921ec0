/*
 * Lifecycle contract for a job that is fed a cursor and can be started, stopped, released and
 * observed by listeners.
 */
package com.draviria.remode.util;

import android.database.Cursor;

public interface ChannelLogoController {

    void start();

    void setCursor(Cursor cursor);

    void addListener(ChannelLogoListener listener);

    void stop();

    void removeListener(ChannelLogoListener listener);

    void release();

    boolean isRunning();
}
