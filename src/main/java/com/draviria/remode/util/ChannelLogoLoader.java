/*
 * Steps through a cursor of channels on a worker thread: it decodes each channel's logo, hands it
 * to listeners and sends the channel number to the remote controller, then sleeps for the zap
 * delay. The worker starts in the constructor and blocks on lock while running is false. start
 * sets running and wakes it, and stop clears running and interrupts it. release, when not running,
 * nulls the cursor and wakes it so the thread exits. setCursor must be called before start,
 * because a null or closed cursor ends the thread.
 */
package com.draviria.remode.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.draviria.R;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.service.RemoteController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChannelLogoLoader implements ChannelLogoController {

    private Context context;
    private List<ChannelLogoListener> listeners;

    private Cursor cursor;

    private RemoteController zapper;

    /**
     * The delay between channels in milliseconds, read from one of two string resources depending
     * on showInfo.
     */
    private int zapDelay;

    private Thread loaderThread;

    private final Object lock = new Object();
    /**
     * running is set under lock before notify, so the worker cannot miss the wake-up between its
     * check and its wait.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    public ChannelLogoLoader(Context context, RemoteController zapper, boolean showInfo) {

        this.context = context;
        // The worker thread walks the listeners while the caller's thread adds and removes them.
        listeners = new CopyOnWriteArrayList<>();
        this.zapper = zapper;

        // The worker starts at once and parks in lock.wait until start is called.
        loaderThread = new LogoLoaderThread();
        loaderThread.start();

        if (showInfo) {
            // A resource that is not a valid integer throws NumberFormatException here.
            zapDelay = Integer.valueOf(context.getString(R.string.channel_zap_delay_with_info));
        } else {
            zapDelay = Integer.valueOf(context.getString(R.string.channel_zap_delay_no_info));
        }
    }

    /**
     * onLogoLoaded and onFinished are called on the worker thread, and onZapStarted and onZapStopped on the
     * caller's thread.
     */
    private void notifyLogoLoaded(String channel, Bitmap logo) {
        for (ChannelLogoListener listener : listeners) {
            listener.onLogoLoaded(channel, logo);
        }
    }

    private void notifyStart() {
        for (ChannelLogoListener listener : listeners) {
            listener.onZapStarted();
        }
    }

    private void notifyStop() {
        for (ChannelLogoListener listener : listeners) {
            listener.onZapStopped();
        }
    }

    private void notifyFinished() {
        for (ChannelLogoListener listener : listeners) {
            listener.onFinished();
        }
    }

    @Override
    public void start() {
        synchronized (lock) {
            running.set(true);
            lock.notify();
        }
        notifyStart();

        // The start event is logged only when the cursor sits on its first row at the time of the
        // call.
        if (cursor != null && cursor.isFirst()) {
            AnalyticsTracker.logSmartZapStart();
        }
    }

    @Override
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public void addListener(ChannelLogoListener listener) {
        // The contains check keeps a listener from being registered twice, so it gets each
        // callback once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            running.set(false);
            // The interrupt cuts short the worker's sleep, so it sees running as false on its next
            // pass and waits instead of sending another channel.
            loaderThread.interrupt();
        }
        notifyStop();

        AnalyticsTracker.logSmartZapPause();
    }

    @Override
    public void removeListener(ChannelLogoListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void release() {

        // Only a stopped loader is released: a null cursor makes the woken worker take the break
        // branch and end.
        if (!running.get()) {
            synchronized (lock) {
                cursor = null;
                lock.notify();
            }
        }

        AnalyticsTracker.logSmartZapStop();
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    private class LogoLoaderThread extends Thread {

        @Override
        public void run() {
            // Gives the worker thread a Looper, though its loop is never run.
            Looper.prepare();
            while (true) {
                synchronized (lock) {
                    if (!running.get()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            //nothing
                        }
                    }

                    // Check if the cursor is not closed
                    if (cursor != null && !cursor.isClosed()) {

                        // Each pass while running handles exactly one row: channel_list_number is
                        // sent to the controller and channel_id is passed with the logo to
                        // listeners.
                        if (cursor.moveToNext()) {

                            String number = cursor.getString(cursor.getColumnIndex("channel_list_number"));
                            String channel = cursor.getString(cursor.getColumnIndex("channel_id"));

                            byte[] blob = cursor.getBlob(cursor.getColumnIndex("channel_logo"));
                            Bitmap logo;
                            // Rows with no logo blob get the missing_channel_icon drawable, so
                            // listeners always receive a bitmap.
                            if (blob != null) {
                                logo = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                            } else {
                                logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.missing_channel_icon);
                            }

                            notifyLogoLoaded(channel, logo);
                            zapper.sendChannel(context, number, true);

                        } else if (cursor.isLast() || cursor.isAfterLast()) {
                            // moveToNext returning false leaves the cursor past the end, so
                            // listeners get onFinished and the thread ends; start afterwards only
                            // sets the flag.
                            notifyFinished();
                            break;
                        }

                    } else {
                        break;
                    }
                }
                try {
                    // The sleep runs outside the lock so stop, start and release can take it
                    // during the delay.
                    Thread.sleep(zapDelay);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
