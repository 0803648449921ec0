/*
 * Base app-widget provider for a channel-grid widget with volume, channel, info and child-lock
 * buttons that drive the TV remote. onUpdate builds RemoteViews for each widget id, binds every
 * button to a broadcast back to the concrete subclass, and points the grid at
 * SmartTVWidgetRemoteViewService with a click template that grid items fill with a channel number.
 * onReceive turns those broadcasts into RemoteController calls. When the controller is
 * disconnected but has a saved device, the command and context are stored on this receiver
 * instance, which then listens as a TvEventListener and replays the command on connect or drops it
 * on disconnect. A content observer per subclass turns provider changes into a REFRESH_ACTION
 * broadcast that reloads the grid.
 */
package com.draviria.remode.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RemoteViews;

import com.draviria.R;
import com.draviria.remode.BaseApplication;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.service.TvEventListener;
import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.ChildSafety;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ChannelWidgetProvider extends AppWidgetProvider implements TvEventListener {

    /**
     * One background thread shared by all instances of every subclass. It is started on the first
     * construction and never stopped here.
     */
    private static HandlerThread workerThread;

    /**
     * Does not touch widgets directly. Every change is forwarded as a REFRESH_ACTION broadcast,
     * and onReceive then invalidates the grid.
     */
    class ChannelObserver extends ContentObserver {

        private Context context;

        ChannelObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The intent names no component, so it reaches whichever receivers accept this action,
            // and selfChange is ignored.
            context.sendBroadcast(new Intent(ChannelWidgetProvider.REFRESH_ACTION));
        }
    }

    /**
     * Action of the grid's click template. The tapped item's fill-in intent adds the
     * channel_number extra.
     */
    public static final String CLICK_ACTION = "com.draviria.remode.widget.CLICK_ACTION";
    public static final String REFRESH_ACTION = "com.draviria.remode.widget.REFRESH_ACTION";

    public static final String COMMAND_BUTTON_VOL_UP = "com.draviria.remode.widget.COMMAND_BUTTON_VOL_UP";
    public static final String COMMAND_BUTTON_VOL_DOWN = "com.draviria.remode.widget.COMMAND_BUTTON_VOL_DOWN";
    public static final String COMMAND_BUTTON_VOL_MUTE = "com.draviria.remode.widget.COMMAND_BUTTON_VOL_MUTE";
    /**
     * dispatchCommand handles POWER, but bindButtons binds no view to it.
     */
    public static final String COMMAND_BUTTON_POWER = "com.draviria.remode.widget.COMMAND_BUTTON_POWER";

    public static final String COMMAND_BUTTON_CHANNEL_UP = "com.draviria.remode.widget.COMMAND_BUTTON_CHANNEL_UP";
    public static final String COMMAND_BUTTON_CHANNEL_DOWN = "com.draviria.remode.widget.COMMAND_BUTTON_CHANNEL_DOWN";
    public static final String COMMAND_BUTTON_CHANNEL_INFO = "com.draviria.remode.widget.COMMAND_BUTTON_CHANNEL_INFO";
    public static final String COMMAND_BUTTON_CHILD_SAFETY = "com.draviria.remode.widget.COMMAND_BUTTON_CHILD_SAFETY";

    /**
     * Subclass hooks. The component is used to find this kind's widget ids, and the provider class
     * is the target of every button and grid-click broadcast.
     */
    protected abstract ComponentName getComponent(Context context);

    protected abstract int getLayoutId();

    protected abstract int getKeyguardLayoutId();

    /**
     * Passed to the grid service, where it selects the compact item and loading layouts, as for a
     * keyguard widget.
     */
    protected abstract boolean isLightWidget();

    protected abstract Class< ? extends ChannelWidgetProvider> getProviderClass();

    /**
     * The command waiting for a connection. onReceive sets it, and onDeviceConnected consumes it
     * or onDisconnected clears it, on this receiver instance, which the controller keeps as a
     * listener until then.
     */
    public String pendingAction;
    public String pendingChannelNumber;

    /**
     * Non-null only while a replay is pending. Both connection callbacks test it to decide whether
     * to act.
     */
    protected Context pendingContext;
    /**
     * One observer per provider subclass, so removing the last widget of one kind leaves the
     * other kind's observer registered.
     */
    private static final Map<Class<?>, ChannelObserver> observers = new HashMap<>();
    /**
     * Reassigned by every constructor call, always to a handler on the same shared thread, so
     * observers created at any time post onChange to that thread.
     */
    private static Handler workerHandler;

    /**
     * The thread is created once per process, and each new instance only builds a fresh handler on
     * it.
     */
    public ChannelWidgetProvider() {
        if (workerThread == null) {
            workerThread = new HandlerThread("ChannelWorkerThread");
            workerThread.start();
        }
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void onDeviceConnected(RemoteDevice device) {
        if (pendingContext != null) {
            // Runs the saved command, then resets the session, leaves the controller's listeners
            // and clears pendingContext so later connection events do nothing.
            dispatchCommand(pendingContext, pendingAction, pendingChannelNumber);
            BaseApplication application = (BaseApplication) pendingContext.getApplicationContext();
            RemoteController remoteController = application.getRemoteController();
            remoteController.stopPolling();
            remoteController.removeListener(this);
            pendingContext = null;
            pendingAction = null;
        }
    }

    @Override
    public void onDisconnected() {
        // On disconnect the saved command is discarded rather than run, and the listener is
        // removed as it is after a replay.
        if (pendingContext != null) {
            pendingAction = null;
            BaseApplication application = (BaseApplication) pendingContext.getApplicationContext();
            RemoteController remoteController = application.getRemoteController();
            remoteController.stopPolling();
            remoteController.removeListener(this);
            pendingContext = null;
            pendingChannelNumber = null;
        }
    }

    @Override
    public void onSearchStarted() {
        // do nothing
    }

    @Override
    public void onDevicesFound(List<RemoteDevice> devices) {
        // do nothing
    }

    /**
     * The launch intent may be null, which leaves the app icon without a click action. The command
     * buttons are bound regardless.
     */
    private void bindButtons(Context context, RemoteViews views) {
        Intent buttonIntent = AppUtils.getLaunchIntent(context, context.getPackageName());
        if (buttonIntent != null) {
            PendingIntent pendingLaunchIntent = PendingIntent.getActivity(context, 0, buttonIntent, 0);

            views.setOnClickPendingIntent(R.id.widget_smart_icon, pendingLaunchIntent);
        }
        bindCommandButton(context, views, R.id.widget_vol_up, COMMAND_BUTTON_VOL_UP);
        bindCommandButton(context, views, R.id.widget_vol_down, COMMAND_BUTTON_VOL_DOWN);
        bindCommandButton(context, views, R.id.widget_vol_mute, COMMAND_BUTTON_VOL_MUTE);
        bindCommandButton(context, views, R.id.widget_channel_up, COMMAND_BUTTON_CHANNEL_UP);
        bindCommandButton(context, views, R.id.widget_channel_down, COMMAND_BUTTON_CHANNEL_DOWN);
        bindCommandButton(context, views, R.id.widget_channel_info, COMMAND_BUTTON_CHANNEL_INFO);
        bindCommandButton(context, views, R.id.widget_child_safety_lock, COMMAND_BUTTON_CHILD_SAFETY);
    }

    private void bindCommandButton(Context context, RemoteViews views, int viewId, String action) {
        // Each button gets an explicit broadcast to the concrete subclass that differs only by
        // action. Because PendingIntent matching compares actions, sharing request code 0 does not
        // make the buttons collide.
        Intent commandIntent = new Intent(context, getProviderClass());
        commandIntent.setAction(action);
        views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, 0, commandIntent, 0));
    }

    /**
     * No connection check here. It is reached through dispatchCommand, either from onReceive while
     * connected or from onDeviceConnected.
     */
    private void handleChannelClick(Context context, String channelNumber) {
        BaseApplication application = (BaseApplication) context.getApplicationContext();
        RemoteController remoteController = application.getRemoteController();
        remoteController.sendChannel(context, channelNumber);
    }

    /**
     * A null context does nothing, and an action matching no branch, such as REFRESH_ACTION, sends
     * nothing. Example: CLICK_ACTION with channelNumber "5" leads to sendChannel(context, "5"),
     * and COMMAND_BUTTON_VOL_UP leads to sendVolumeUp().
     */
    private void dispatchCommand(Context context, String action, String channelNumber) {
        if (context != null) {
            BaseApplication application = (BaseApplication) context.getApplicationContext();
            RemoteController remoteController = application.getRemoteController();

            if (CLICK_ACTION.equals(action)) {
                handleChannelClick(context, channelNumber);
            } else if (COMMAND_BUTTON_VOL_UP.equals(action)) {
                remoteController.sendVolumeUp();
            } else if (COMMAND_BUTTON_VOL_DOWN.equals(action)) {
                remoteController.sendVolumeDown();
            } else if (COMMAND_BUTTON_VOL_MUTE.equals(action)) {
                remoteController.sendMute();
            } else if (COMMAND_BUTTON_CHANNEL_UP.equals(action)) {
                remoteController.sendChannelUp(context);
            } else if (COMMAND_BUTTON_CHANNEL_DOWN.equals(action)) {
                remoteController.sendChannelDown(context);
            } else if (COMMAND_BUTTON_CHANNEL_INFO.equals(action)) {
                remoteController.sendInfo();
            } else if (COMMAND_BUTTON_CHILD_SAFETY.equals(action)) {
                // The child-lock button types the stored PIN through sendNumber, passing the two
                // ChildSafety flags alongside it.
                remoteController.sendNumber(ChildSafety.getPinCode(context),
                        ChildSafety.isPreEnter(context),
                        ChildSafety.isPostEnter(context));
            } else if (COMMAND_BUTTON_POWER.equals(action)) {
                remoteController.sendPowerOff();
            }
        }
    }

    /**
     * Gate for onReceive. Any action not listed, including the standard widget lifecycle actions,
     * goes straight to the superclass.
     */
    private boolean isWidgetAction(String action) {
        return CLICK_ACTION.equals(action)
                || COMMAND_BUTTON_VOL_UP.equals(action)
                || COMMAND_BUTTON_VOL_DOWN.equals(action)
                || COMMAND_BUTTON_VOL_MUTE.equals(action)
                || COMMAND_BUTTON_CHANNEL_UP.equals(action)
                || COMMAND_BUTTON_CHANNEL_DOWN.equals(action)
                || COMMAND_BUTTON_CHANNEL_INFO.equals(action)
                || COMMAND_BUTTON_CHILD_SAFETY.equals(action)
                || REFRESH_ACTION.equals(action)
                || COMMAND_BUTTON_POWER.equals(action);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // The map is keyed by the runtime subclass, so the dark and light providers each manage
        // their own entry.
        ChannelObserver observer = observers.remove(getClass());
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        BaseApplication application = (BaseApplication) context.getApplicationContext();
        RemoteController remoteController = application.getRemoteController();
        remoteController.removeListener(this);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        final ContentResolver resolver = context.getContentResolver();
        // An existing observer for this subclass is reused, and it is registered with the resolver
        // in either case.
        ChannelObserver observer = observers.get(getClass());
        if (observer == null) {
            // The observer keeps the context it was created with and runs onChange on the shared
            // worker thread.
            observer = new ChannelObserver(context, workerHandler);
            observers.put(getClass(), observer);
        }
        // notifyForDescendants is true, so a change to any URI below the channel URI, such as a
        // single row, also triggers a refresh.
        resolver.registerContentObserver(ChannelProvider.contentUri, true, observer);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (isWidgetAction(action)) {
            // Refresh only invalidates the grid's collection data for every widget id of this
            // subclass. Each factory's onDataSetChanged then requeries.
            if (REFRESH_ACTION.equals(action)) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.notifyAppWidgetViewDataChanged(
                        appWidgetManager.getAppWidgetIds(getComponent(context)),
                        R.id.channel_grid);
            } else {
                BaseApplication application = (BaseApplication) context.getApplicationContext();
                RemoteController remoteController = application.getRemoteController();

                // Every command broadcast is logged here, whether or not it can be delivered.
                AnalyticsTracker.logAppWidget();

                if (remoteController.isConnected()) {
                    // Only grid-item taps carry this extra, through the fill-in intent. For the
                    // buttons it is null and unused.
                    String channelNumber = intent.getStringExtra("channel_number");
                    dispatchCommand(context, action, channelNumber);
                } else {
                    // remember the command and run it once the connection is up
                    if (remoteController.hasSavedDevice()) {
                        pendingAction = action;
                        pendingChannelNumber = intent.getStringExtra("channel_number");
                        // This receiver instance becomes the listener, and pendingContext marks
                        // that a replay is pending.
                        remoteController.addListener(this);
                        this.pendingContext = context;
                        // The listener and pendingContext are set before refreshState, so a
                        // connection event it triggers finds the command ready.
                        remoteController.refreshState();
                    }
                    // Reached with or without a saved device, and with none the command is simply
                    // dropped. Unlike the connected path, the superclass also gets the broadcast
                    // here.
                    super.onReceive(context, intent);
                }
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int appWidgetId;

        for (int i = 0; i < appWidgetIds.length; i++) {
            appWidgetId = appWidgetIds[i];
            RemoteViews rv = null;
            boolean isKeyguardWidget = false;

            // Host-category options exist only from API 17. Older versions always use the home
            // layout and never count as keyguard.
            if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                // A missing category reads as -1, which is not the keyguard value, so the home
                // layout is chosen.
                int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
                isKeyguardWidget = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
                int layout = isKeyguardWidget ? getKeyguardLayoutId() : getLayoutId();
                rv = new RemoteViews(context.getPackageName(), layout);
            } else {
                rv = new RemoteViews(context.getPackageName(), getLayoutId());
            }
            bindButtons(context, rv);

            Intent remoteAdapter = new Intent(context, SmartTVWidgetRemoteViewService.class);
            remoteAdapter.setAction(CLICK_ACTION);
            // These extras tell the grid service which item layouts and logo treatment to use.
            remoteAdapter.putExtra("extra_is_keyguard_widget", isKeyguardWidget);
            remoteAdapter.putExtra("extra_is_light_widget", isLightWidget());
            remoteAdapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Setting the intent's own URI form as its data keeps adapters for different widget
            // ids from matching as equal intents, because extras are ignored in that comparison.
            remoteAdapter.setData(Uri.parse(remoteAdapter.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(appWidgetIds[i], R.id.channel_grid, remoteAdapter);

            // Set click intent
            Intent clickIntent = new Intent(context, getProviderClass());
            clickIntent.setAction(ChannelWidgetProvider.CLICK_ACTION);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // The same data step makes each widget's click template a separate PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras if it already exists.
            clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent clickPendingIntent = PendingIntent
                    .getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Grid items fill this template with their channel_number, so a tap arrives in
            // onReceive as CLICK_ACTION.
            rv.setPendingIntentTemplate(R.id.channel_grid, clickPendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
