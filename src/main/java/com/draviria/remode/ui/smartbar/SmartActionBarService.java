/*
 * Shows a floating remote-control bar as a system overlay window, while a foreground notification
 * offers the same TV commands as buttons. showBar adds the overlay, starts the foreground
 * notification and registers a receiver for the button broadcasts. hideBar undoes all three, and
 * an atomic flag keeps either step from running twice in a row. Each button fires a broadcast
 * carrying a random token, which the receiver checks before passing the command to the
 * application's remote controller. While the bar is showing, controller events rebuild the
 * notification, and subclasses supply the notification's content intent and react when the bar is
 * shown.
 */
package com.draviria.remode.ui.smartbar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.draviria.R;
import com.draviria.remode.BaseApplication;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.service.TvEventListener;
import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.ChildSafety;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SmartActionBarService extends Service implements TvEventListener {
    private static final String COMMAND_BUTTON_VOL_UP = "com.draviria.remode.ui.smartbar.COMMAND_BUTTON_VOL_UP";
    private static final String COMMAND_BUTTON_VOL_DOWN = "com.draviria.remode.ui.smartbar.COMMAND_BUTTON_VOL_DOWN";
    private static final String COMMAND_BUTTON_VOL_MUTE = "com.draviria.remode.ui.smartbar.COMMAND_BUTTON_VOL_MUTE";
    private static final String COMMAND_BUTTON_CHANNEL_UP = "com.draviria.remode.ui.smartbar.COMMAND_BUTTON_CHANNEL_UP";
    private static final String COMMAND_BUTTON_CHANNEL_DOWN = "com.draviria.remode.ui.smartbar.COMMAND_BUTTON_CHANNEL_DOWN";
    private static final String COMMAND_BUTTON_CHANNEL_INFO = "com.draviria.remode.ui.smartbar.COMMAND_BUTTON_CHANNEL_INFO";
    private static final String COMMAND_BUTTON_CHILD_SAFETY = "com.draviria.remode.ui.smartbar.COMMAND_BUTTON_CHILD_SAFETY";
    private static final String COMMAND_BUTTON_OPEN_APP = "com.draviria.remode.ui.smartbar.COMMAND_BUTTON_OPEN_APP";
    private static final String COMMAND_BUTTON_DEACTIVATE_ACTION_BAR =
            "com.draviria.remode.ui.smartbar.COMMAND_BUTTON_DEACTIVATE_ACTION_BAR";
    /**
     * startForeground and refreshNotification use the same id, so a refresh replaces the
     * foreground notification rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final String EXTRA_COMMAND_TOKEN = "com.draviria.remode.ui.smartbar.EXTRA_COMMAND_TOKEN";

    /**
     * 130 random bits written in base 32, made once per service instance. Every button intent
     * carries it, and the receiver drops any broadcast whose token differs.
     */
    private final String commandToken = new BigInteger(130, new SecureRandom()).toString(32);

    protected WindowManager windowManager;
    protected WindowManager.LayoutParams layoutParams;
    protected SmartActionBarLayout actionBar;
    protected View barView;
    protected final IBinder binder = new LocalBinder();
    protected RemoteController connection;
    /**
     * True from showBar until hideBar. getAndSet in both methods lets only the first caller act,
     * so the overlay is added and the receiver registered at most once per show.
     */
    protected AtomicBoolean active = new AtomicBoolean(false);
    public BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra gives null, which String.equals never matches, so it
            // is ignored too.
            if (!commandToken.equals(intent.getStringExtra(EXTRA_COMMAND_TOKEN))) {
                return;
            }
            String action = intent.getAction();
            // Fetched from the application on each broadcast, through the same getter that
            // onCreate uses to fill the connection field.
            RemoteController backEndService = ((BaseApplication) getApplicationContext()).getRemoteController();
            if (COMMAND_BUTTON_VOL_UP.equals(action)) {
                backEndService.sendVolumeUp();
            } else if (COMMAND_BUTTON_VOL_DOWN.equals(action)) {
                backEndService.sendVolumeDown();
            } else if (COMMAND_BUTTON_VOL_MUTE.equals(action)) {
                backEndService.sendMute();
            } else if (COMMAND_BUTTON_CHANNEL_UP.equals(action)) {
                backEndService.sendChannelUp(context);
            } else if (COMMAND_BUTTON_CHANNEL_DOWN.equals(action)) {
                backEndService.sendChannelDown(context);
            } else if (COMMAND_BUTTON_CHANNEL_INFO.equals(action)) {
                backEndService.sendInfo();
            } else if (COMMAND_BUTTON_CHILD_SAFETY.equals(action)) {
                // Sends the stored child-safety PIN, passing the stored pre- and post-enter
                // settings through unchanged.
                backEndService.sendNumber(ChildSafety.getPinCode(context), ChildSafety.isPreEnter(context), ChildSafety.isPostEnter(context));
            } else if (COMMAND_BUTTON_DEACTIVATE_ACTION_BAR.equals(action)) {
                // Closing from the notification goes through hideBar, which also removes the
                // notification with stopForeground(true) and unregisters this receiver.
                hideBar();
            }
        }
    };

    /**
     * Wires one RemoteViews button to a broadcast limited to this package. All buttons share
     * request code 0, but their intents differ in action, so each gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT rewrites the extras of an existing one, so a rebuilt notification
     * carries the current instance's token.
     */
    private void bindCommandButton(RemoteViews views, int id, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_COMMAND_TOKEN, commandToken);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(id, pendingIntent);
    }

    private Notification buildNotification(boolean showBar) {
        // The expanded layout with command buttons needs bigContentView support
        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            return buildExtendedNotification();
        } else {
            return buildCompactNotification();
        }
    }

    /**
     * Builds a plain title-and-text notification and then attaches the button layout as its
     * expanded view. The collapsed view stays the plain one built here.
     */
    private Notification buildExtendedNotification() {
        RemoteViews contentView
                = new RemoteViews(getPackageName(), R.layout.extended_notification_layout);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(connectionStateText())
                .setSmallIcon(R.drawable.app_notification_icon)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(createContentIntent())
                .build();

        // The layout gets its own copy of the connection text, because the expanded view replaces
        // the builder's text display.
        contentView.setTextViewText(R.id.notification_connection_state, connectionStateText());

        bindCommandButton(contentView, R.id.notification_vol_up, COMMAND_BUTTON_VOL_UP);
        bindCommandButton(contentView, R.id.notification_vol_down, COMMAND_BUTTON_VOL_DOWN);
        bindCommandButton(contentView, R.id.notification_vol_mute, COMMAND_BUTTON_VOL_MUTE);
        bindCommandButton(contentView, R.id.notification_channel_up, COMMAND_BUTTON_CHANNEL_UP);
        bindCommandButton(contentView, R.id.notification_channel_down, COMMAND_BUTTON_CHANNEL_DOWN);
        bindCommandButton(contentView, R.id.notification_channel_info, COMMAND_BUTTON_CHANNEL_INFO);
        bindCommandButton(contentView, R.id.notification_child_safety, COMMAND_BUTTON_CHILD_SAFETY);

        // The app icon fires the subclass's content intent directly rather than a command
        // broadcast, so it does not pass through the token check.
        contentView.setOnClickPendingIntent(R.id.notification_smart_icon, createContentIntent());

        bindCommandButton(contentView, R.id.notification_close_icon, COMMAND_BUTTON_DEACTIVATE_ACTION_BAR);

        // Set on the built Notification, since none of the builder calls above receive this
        // layout.
        notification.bigContentView = contentView;

        return notification;
    }

    private Notification buildCompactNotification() {
        return new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(connectionStateText())
                .setSmallIcon(R.drawable.app_notification_icon)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(createContentIntent())
                .build();
    }

    /**
     * Reads the controller at build time, so each rebuild shows the current state. connection is
     * assigned in onCreate, so this cannot run before then.
     */
    private String connectionStateText() {
        return connection.isConnected()
                ? getString(R.string.tv_connection_fragment_state_connected)
                : getString(R.string.tv_connection_fragment_state_not_connected);
    }

    /**
     * Subclasses return the intent fired when the notification, or the app icon in its expanded
     * layout, is tapped.
     */
    protected abstract PendingIntent createContentIntent();

    /**
     * Posting under NOTIFICATION_ID replaces the current foreground notification in place, with
     * fresh connection text.
     */
    private void refreshNotification() {
        NotificationManager noteMgr
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        noteMgr.notify(NOTIFICATION_ID, buildNotification(true));
    }

    @Override
    public void onDeviceConnected(RemoteDevice device) {
        // Only while the bar is showing. The notification exists only between startForeground and
        // stopForeground, and refreshing at other times would post one with no bar behind it.
        if (active.get()) {
            refreshNotification();
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onSearchStarted() {
        // Rebuilt under the same rule as in onDeviceConnected, so the text picks up the
        // controller's current state.
        if (active.get()) {
            refreshNotification();
        }
    }

    @Override
    public void onDevicesFound(List<RemoteDevice> devices) {

    }

    /**
     * Toggles the bar view inside the overlay without removing the window. Disabling sets it GONE,
     * so it takes no space, and closes it. Enabling makes it visible and calls the subclass hook.
     */
    public void setBarEnabled(boolean enabled) {
        actionBar.setEnabled(enabled);
        actionBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (!enabled) {
            actionBar.close(null);
        } else {
            onBarShown();
        }
    }

    protected abstract void onBarShown();

    /**
     * barView and actionBar must be set before the first call. layoutParams comes from onCreate.
     */
    protected void showBar() {
        if (!active.getAndSet(true)) {
            windowManager.addView(barView, layoutParams);
            // startForeground posts the notification and marks the service as foreground, which
            // keeps it running while the overlay is up.
            startForeground(NOTIFICATION_ID, buildNotification(false));

            IntentFilter commandButtonsFilter = new IntentFilter();
            commandButtonsFilter.addAction(COMMAND_BUTTON_VOL_UP);
            commandButtonsFilter.addAction(COMMAND_BUTTON_VOL_DOWN);
            commandButtonsFilter.addAction(COMMAND_BUTTON_VOL_MUTE);
            commandButtonsFilter.addAction(COMMAND_BUTTON_CHANNEL_UP);
            commandButtonsFilter.addAction(COMMAND_BUTTON_CHANNEL_DOWN);
            commandButtonsFilter.addAction(COMMAND_BUTTON_CHANNEL_INFO);
            commandButtonsFilter.addAction(COMMAND_BUTTON_CHILD_SAFETY);
            commandButtonsFilter.addAction(COMMAND_BUTTON_OPEN_APP);
            commandButtonsFilter.addAction(COMMAND_BUTTON_DEACTIVATE_ACTION_BAR);

            // Registered only while the bar is showing. hideBar unregisters it, so button
            // broadcasts sent while the bar is hidden are not received.
            registerReceiver(commandReceiver, commandButtonsFilter);

            // The Handler uses the calling thread's looper, and the bar opens 1500 ms after the
            // window is added.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    actionBar.open();
                }
            }, 1500);
        }
    }

    protected void hideBar() {
        // Acts only when the flag was true, so a second call, or a call before any showBar, does
        // nothing.
        if (active.getAndSet(false)) {
            windowManager.removeView(barView);
            stopForeground(true);
            unregisterReceiver(commandReceiver);
        }
    }

    public boolean isBarShowing() {
        return active.get();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Hands the service instance to clients bound in the same process. getService is
     * package-private, so only callers in this package can reach it.
     */
    public class LocalBinder extends Binder {
        SmartActionBarService getService() {
            return SmartActionBarService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // A wrap-content overlay of system-alert type. Because it is not focusable, key input
        // stays with the app underneath. Because it is not touch-modal, touches outside the bar
        // reach the windows behind it, and watching outside touches still gives the bar an outside
        // event for them.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT
                , WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.LEFT;

        // The listener added here is removed in onDestroy. Until then, controller events reach
        // onDeviceConnected and onSearchStarted.
        connection = ((BaseApplication) getApplicationContext()).getRemoteController();
        connection.addListener(this);
    }

    @Override
    public void onDestroy() {
        // This removes the window, notification and receiver if the bar is showing, and does
        // nothing otherwise. The application's controller then stops calling this service.
        hideBar();
        connection.removeListener(this);
        super.onDestroy();
    }
}
