package com.draviria.remode.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.draviria.remode.BaseApplication;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.service.CursorDirection;
import com.draviria.remode.service.HdmiPort;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.service.SourceInput;
import com.draviria.remode.service.TvEventListener;

import java.util.List;

/**
 * Runs plug-in commands. If the TV is not connected, the command is kept on this instance and sent
 * from onDeviceConnected. Only one command is held at a time.
 */
public final class TaskerCommandReceiver extends BroadcastReceiver implements TvEventListener {

    private Context context;
    private Bundle bundle;

    /**
     * Callers pass only bundles that passed hasCommand, which keeps the ordinal inside
     * TvCommand.values() for the lookup below. A null bundle does nothing.
     */
    private void executeCommand(Context context, Bundle bundle) {
        if (bundle != null) {
            RemoteController remoteController = ((BaseApplication) context.getApplicationContext())
                    .getBackendService();
            int commandId = bundle.getInt("com.draviria.remode.extra.COMMAND_ID");
            if (TvCommand.TV_COMMAND_CHANNEL.ordinal() == commandId) {
                String channelNumberText = bundle.getString("com.draviria.remode.extra.COMMAND_DATA");
                // An empty channel text sends nothing.
                if (!TextUtils.isEmpty(channelNumberText)) {
                    remoteController.setChannel(context, channelNumberText);
                }
            } else {
                // Every constant other than TV_COMMAND_CHANNEL has a case here. That constant is
                // handled above, so no valid ordinal reaches the default branch.
                switch (TvCommand.values()[commandId]) {
                    case TV_COMMAND_CHANNEL_DOWN: {
                        remoteController.channelDown(context);
                        break;
                    }
                    case TV_COMMAND_CHANNEL_UP: {
                        remoteController.channelUp(context);
                        break;
                    }
                    case TV_COMMAND_MUTE: {
                        remoteController.mute();
                        break;
                    }
                    case TV_COMMAND_SOURCE_HDMI1: {
                        remoteController.selectHdmi(HdmiPort.HDMI1);
                        break;
                    }
                    case TV_COMMAND_SOURCE_HDMI2: {
                        remoteController.selectHdmi(HdmiPort.HDMI2);
                        break;
                    }
                    case TV_COMMAND_SOURCE_HDMI3: {
                        remoteController.selectHdmi(HdmiPort.HDMI3);
                        break;
                    }
                    case TV_COMMAND_SOURCE_HDMI4: {
                        remoteController.selectHdmi(HdmiPort.HDMI4);
                        break;
                    }
                    case TV_COMMAND_SOURCE_COMP: {
                        remoteController.selectSource(SourceInput.COMPONENT);
                        break;
                    }
                    case TV_COMMAND_SOURCE_PC: {
                        remoteController.selectSource(SourceInput.PC);
                        break;
                    }
                    case TV_COMMAND_SOURCE_TV: {
                        remoteController.selectSource(SourceInput.TV);
                        break;
                    }
                    case TV_COMMAND_SOURCE_EXT1: {
                        remoteController.selectSource(SourceInput.EXT1);
                        break;
                    }
                    case TV_COMMAND_TURN_OFF_TV: {
                        remoteController.turnOff();
                        break;
                    }
                    case TV_COMMAND_VOLUME_DOWN: {
                        remoteController.volumeDown();
                        break;
                    }
                    case TV_COMMAND_VOLUME_UP: {
                        remoteController.volumeUp();
                        break;
                    }
                    case CURSOR_DOWN: {
                        remoteController.moveCursor(CursorDirection.DOWN);
                        break;
                    }
                    case CURSOR_LEFT: {
                        remoteController.moveCursor(CursorDirection.LEFT);
                        break;
                    }
                    case CURSOR_RIGHT: {
                        remoteController.moveCursor(CursorDirection.RIGHT);
                        break;
                    }
                    case CURSOR_UP: {
                        remoteController.moveCursor(CursorDirection.UP);
                        break;
                    }
                    case SMART: {
                        remoteController.pressSmart();
                        break;
                    }
                    case ENTER: {
                        remoteController.pressEnter();
                        break;
                    }
                    case EXIT: {
                        remoteController.pressExit();
                        break;
                    }
                    case NUM_0: {
                        remoteController.pressNumber(0);
                        break;
                    }
                    case NUM_1: {
                        remoteController.pressNumber(1);
                        break;
                    }
                    case NUM_2: {
                        remoteController.pressNumber(2);
                        break;
                    }
                    case NUM_3: {
                        remoteController.pressNumber(3);
                        break;
                    }
                    case NUM_4: {
                        remoteController.pressNumber(4);
                        break;
                    }
                    case NUM_5: {
                        remoteController.pressNumber(5);
                        break;
                    }
                    case NUM_6: {
                        remoteController.pressNumber(6);
                        break;
                    }
                    case NUM_7: {
                        remoteController.pressNumber(7);
                        break;
                    }
                    case NUM_8: {
                        remoteController.pressNumber(8);
                        break;
                    }
                    case NUM_9: {
                        remoteController.pressNumber(9);
                        break;
                    }
                    case RETURN: {
                        remoteController.pressReturn();
                        break;
                    }
                    case TOOLS: {
                        remoteController.pressTools();
                        break;
                    }
                    case SOURCE_LIST: {
                        remoteController.showSourceList();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDeviceConnected(RemoteDevice device) {
        // A null context means nothing is pending. The fields are cleared after running so the
        // command fires once, not on every later connection.
        if (context != null) {
            executeCommand(context, bundle);
            bundle = null;
            context = null;
        }
    }

    @Override
    public void onDisconnected() {
        // A disconnect drops the pending command and also tells the backend service to disconnect.
        if (context != null) {
            bundle = null;
            ((BaseApplication) context.getApplicationContext()).getBackendService().disconnect();
            context = null;
        }
    }

    @Override
    public void onSearchStarted() {
    }

    @Override
    public void onDevicesFound(List<RemoteDevice> devices) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the fire-setting action is handled. Any other action is ignored.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            return;
        }
        Bundle data = intent.getBundleExtra(
                "com.twofortyfouram.locale.intent.extra.BUNDLE");
        // Bundles that fail hasCommand are ignored, including channel commands without text.
        if (CommandBundles.hasCommand(data)) {
            RemoteController remoteController = ((BaseApplication) context.getApplicationContext())
                    .getBackendService();
            if (remoteController.isConnected()) {
                // When already connected, this instance stops listening and the command runs
                // immediately.
                remoteController.removeListener(this);
                executeCommand(context, data);
            } else {
                // Run the command once the connection is established
                remoteController.addListener(this);
                // onDeviceConnected and onDisconnected act on this context and bundle. A newer
                // command replaces an older pending one.
                bundle = data;
                this.context = context;
            }
        }
    }
}
