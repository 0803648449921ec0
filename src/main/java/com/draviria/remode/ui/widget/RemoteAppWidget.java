/*
 * Turns taps on a TV-remote app widget into commands sent through the application's
 * RemoteController. onUpdate builds the views for each widget id, picking a lock-screen or
 * home-screen layout, and binds each button to a broadcast whose action names the command, aimed
 * at the subclass returned by getReceiverClass. onReceive gets those broadcasts and sends the
 * command at once when the controller is connected. Otherwise, when a device is saved, it stores
 * the command in pendingAction and pendingContext, registers itself as a TvEventListener and asks
 * the controller to refresh its state. onDeviceConnected then sends the stored command, and
 * onDisconnected discards it; both stop polling and unregister.
 */
package com.draviria.remode.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.draviria.remode.BaseApplication;
import com.draviria.remode.RemoteApplication;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.service.TvEventListener;
import com.draviria.remode.ui.TVRemoteActivity;
import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.ChildSafety;

import java.util.List;

public abstract class RemoteAppWidget extends AppWidgetProvider implements
    TvEventListener {

  /**
   * The smart icon opens TVRemoteActivity directly, while every other button sends a broadcast
   * back to this provider rather than acting in the host process.
   */
  private void bindClickIntents(Context ctx, RemoteViews views) {
    views.setOnClickPendingIntent(R.id.widget_smart_icon, PendingIntent
        .getActivity(ctx, 0, new Intent(ctx, TVRemoteActivity.class), 0));

    // Buttons
    bindButtonBroadcast(ctx, views, R.id.widget_vol_up,
        "com.draviria.remode.widget.COMMAND_BUTTON_VOL_UP");
    bindButtonBroadcast(ctx, views, R.id.widget_vol_down,
        "com.draviria.remode.widget.COMMAND_BUTTON_VOL_DOWN");
    bindButtonBroadcast(ctx, views, R.id.widget_vol_mute,
        "com.draviria.remode.widget.COMMAND_BUTTON_VOL_MUTE");
    bindButtonBroadcast(ctx, views, R.id.widget_channel_up,
        "com.draviria.remode.widget.COMMAND_BUTTON_CHANNEL_UP");
    bindButtonBroadcast(ctx, views, R.id.widget_channel_down,
        "com.draviria.remode.widget.COMMAND_BUTTON_CHANNEL_DOWN");
    bindButtonBroadcast(ctx, views, R.id.widget_channel_info,
        "com.draviria.remode.widget.COMMAND_BUTTON_CHANNEL_INFO");

    bindButtonBroadcast(ctx, views, R.id.widget_child_safety,
        "com.draviria.remode.widget.COMMAND_BUTTON_CHILD_SAFETY");
  }

  /**
   * The intent is explicit for getReceiverClass, so the tap returns to the concrete subclass.
   * Every PendingIntent uses request code 0, but each has a different action, so Android keeps one
   * PendingIntent per button instead of reusing a single one.
   */
  private void bindButtonBroadcast(Context ctx, RemoteViews views,
      int resourceId, String action) {
    Intent buttonIntent = new Intent(ctx, getReceiverClass());
    buttonIntent.setAction(action);
    views.setOnClickPendingIntent(resourceId, PendingIntent.getBroadcast(ctx, 0,
        buttonIntent, 0));
  }

  /**
   * A null context returns without sending. An action matching no branch, including null, sends
   * nothing.
   */
  private void dispatchCommand(Context ctx, String action) {

    if (ctx == null) {
      return;
    }

    RemoteController controller = ((RemoteApplication) ctx
        .getApplicationContext()).getRemoteController();
    if ("com.draviria.remode.widget.COMMAND_BUTTON_VOL_UP".equals(action)) {
      controller.sendVolumeUp();
    } else if ("com.draviria.remode.widget.COMMAND_BUTTON_VOL_DOWN".equals(action)) {
      controller.sendVolumeDown();
    } else if ("com.draviria.remode.widget.COMMAND_BUTTON_VOL_MUTE".equals(action)) {
      controller.sendMute();
    } else if ("com.draviria.remode.widget.COMMAND_BUTTON_CHANNEL_UP"
        .equals(action)) {
      controller.sendChannelUp(ctx);
    } else if ("com.draviria.remode.widget.COMMAND_BUTTON_CHANNEL_DOWN"
        .equals(action)) {
      controller.sendChannelDown(ctx);
    } else if ("com.draviria.remode.widget.COMMAND_BUTTON_CHANNEL_INFO"
        .equals(action)) {
      controller.sendInfo();
    } else if ("com.draviria.remode.widget.COMMAND_BUTTON_CHILD_SAFETY"
        .equals(action)) {
      // Sends the PIN stored by ChildSafety, together with its flags for pressing enter before and
      // after the digits.
      controller.sendNumber(ChildSafety.getPinCode(ctx),
          ChildSafety.isPreEnter(ctx), ChildSafety.isPostEnter(ctx));
    } else if ("com.draviria.remode.widget.COMMAND_BUTTON_POWER"
        .equals(action)) {
      controller.sendPowerOff();
    }
  }

  /**
   * Lists the same eight actions that dispatchCommand handles. A new button needs its action in
   * bindClickIntents, here and in dispatchCommand, or its taps fall through to super.onReceive
   * unsent.
   */
  private boolean isCommandAction(String action) {
    return "com.draviria.remode.widget.COMMAND_BUTTON_VOL_UP".equals(action)
        || "com.draviria.remode.widget.COMMAND_BUTTON_VOL_DOWN".equals(action)
        || "com.draviria.remode.widget.COMMAND_BUTTON_VOL_MUTE".equals(action)
        || "com.draviria.remode.widget.COMMAND_BUTTON_CHANNEL_UP".equals(action)
        || "com.draviria.remode.widget.COMMAND_BUTTON_CHANNEL_DOWN".equals(action)
        || "com.draviria.remode.widget.COMMAND_BUTTON_CHANNEL_INFO".equals(action)
        || "com.draviria.remode.widget.COMMAND_BUTTON_CHILD_SAFETY".equals(action)
        || "com.draviria.remode.widget.COMMAND_BUTTON_POWER".equals(action);
  }

  /**
   * Holds at most one queued command. A second tap before the device connects overwrites the
   * first, so only the latest is sent.
   */
  public String pendingAction;

  /**
   * Non-null only while a command is waiting. The listener callbacks test this field, not
   * pendingAction, to decide whether anything is queued.
   */
  public Context pendingContext;

  @Override
  public void onDeviceConnected(RemoteDevice connectedDevice) {
    // After sending, this stops polling and unregisters, then clears both fields, so later
    // connection events cannot send the command again.
    if (pendingContext != null) {
      dispatchCommand(pendingContext, pendingAction);
      ((RemoteApplication) pendingContext.getApplicationContext()).getRemoteController()
          .stopPolling();
      ((RemoteApplication) pendingContext.getApplicationContext()).getRemoteController()
          .removeListener(this);
      pendingContext = null;
      pendingAction = null;
    }
  }

  @Override
  public void onDisabled(Context context) {
    // Runs when the last widget of this provider is removed, so this instance stops getting
    // controller events.
    super.onDisabled(context);
    ((BaseApplication) context.getApplicationContext()).getRemoteController().removeListener(
        this);
  }

  @Override
  public void onDevicesFound(List<RemoteDevice> availableDevices) {
  }

  @Override
  public void onDisconnected() {
    if (pendingContext != null) {
      // Drops the queued command without sending it, then releases polling and the listener as on
      // connect.
      pendingAction = null;
      ((RemoteApplication) pendingContext.getApplicationContext()).getRemoteController()
          .stopPolling();
      ((RemoteApplication) pendingContext.getApplicationContext()).getRemoteController()
          .removeListener(this);
      pendingContext = null;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (this.isCommandAction(intent.getAction())) {
      AnalyticsTracker.logAppWidget();
      RemoteController controller = ((RemoteApplication) context
          .getApplicationContext()).getRemoteController();
      if (controller.isConnected()) {
        // When already connected, any earlier registration of this instance is removed before
        // sending, so a later connect event does not also send a stale pending command.
        controller.removeListener(this);
        this.dispatchCommand(context, intent.getAction());
      } else {
        // Not connected: keep the command and send it once the device connects
        if (controller.hasSavedDevice()) {
          // Both fields are set before refreshState is called, so a connect event it triggers
          // finds the command ready. With no saved device, the tap is discarded.
          this.pendingAction = intent.getAction();
          controller.addListener(this);
          this.pendingContext = context;
          controller.refreshState();
        }
        super.onReceive(context, intent);
      }
    } else {
      super.onReceive(context, intent);
    }
  }

  @Override
  public void onSearchStarted() {
  }

  @Override
  public void onUpdate(Context context,
      AppWidgetManager appWidgetManager, int[] appWidgetIds) {

    for (int id : appWidgetIds) {

      RemoteViews views;

      // Host options exist only from API 17. A missing category reads as -1 and gets the
      // home-screen layout.
      if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        Bundle b = appWidgetManager.getAppWidgetOptions(id);
        int category = b.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
            -1);
        boolean isKeyguard = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
        views = new RemoteViews(context.getPackageName(),
            isKeyguard ? getKeyguardLayoutId() : getLayoutId());
      } else {
        views = new RemoteViews(context.getPackageName(), getLayoutId());
      }

      // Rebinding on every update is needed because each new RemoteViews starts with no click
      // handlers.
      bindClickIntents(context, views);
      appWidgetManager.updateAppWidget(id, views);
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  /**
   * Subclasses supply the home-screen and lock-screen layouts, and the receiver class that gets
   * button broadcasts.
   */
  protected abstract int getLayoutId();
  protected abstract int getKeyguardLayoutId();
  protected abstract Class<? extends RemoteAppWidget> getReceiverClass();
}
