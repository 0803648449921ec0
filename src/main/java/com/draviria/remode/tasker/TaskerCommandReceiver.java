/*
 * Runs remote-control commands sent by the automation host. onReceive accepts only the
 * FIRE_SETTING action with a valid command bundle. If the shared RemoteController is connected it
 * runs the command at once. Otherwise it stores the bundle and context, registers itself as a
 * listener and asks the controller to refresh its state. onDeviceConnected then runs the pending
 * command, or onDisconnected drops it and stops polling; both clear the stored fields and
 * unregister. executeCommand maps each TvCommand ordinal to one RemoteController call.
 */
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

public final class TaskerCommandReceiver extends BroadcastReceiver implements TvEventListener {

    /**
     * Non-null only while a command waits for a connection; it doubles as the pending flag that
     * the listener callbacks check.
     */
    private Context context;
    /**
     * Command waiting for the connection; cleared together with context.
     */
    private Bundle bundle;

    private void executeCommand(Context context, Bundle bundle) {
        // A null bundle does nothing; the bundles passed here have already been checked by
        // hasCommand in onReceive.
        if (bundle != null) {
            RemoteController remoteController = ((BaseApplication) context.getApplicationContext())
                    .getRemoteController();
            // getInt would return 0 for a missing key, but hasCommand requires the key to be
            // present.
            int commandId = bundle.getInt("com.draviria.remode.extra.COMMAND_ID");
            // The channel command is handled on its own because it carries text data; empty text
            // sends nothing.
            if (TvCommand.TV_COMMAND_CHANNEL.ordinal() == commandId) {
                String channelNumberText = bundle.getString("com.draviria.remode.extra.COMMAND_DATA");
                if (!TextUtils.isEmpty(channelNumberText)) {
                    // The channel text is passed unparsed, as it was entered in the editor.
                    remoteController.sendChannel(context, channelNumberText);
                }
            } else {
                // The ordinal indexes TvCommand directly, so it must be in range; hasCommand
                // checks that before a bundle is stored or run.
                switch (TvCommand.values()[commandId]) {
                    // Every constant other than TV_COMMAND_CHANNEL has a case, so default is not
                    // reached for ordinals that passed hasCommand.
                    case TV_COMMAND_CHANNEL_DOWN: {
                        remoteController.sendChannelDown(context);
                        break;
                    }
                    // Channel stepping passes the context, unlike most other calls here.
                    case TV_COMMAND_CHANNEL_UP: {
                        remoteController.sendChannelUp(context);
                        break;
                    }
                    case TV_COMMAND_MUTE: {
                        remoteController.sendMute();
                        break;
                    }
                    // The four HDMI commands map one to one onto the HdmiPort constants.
                    case TV_COMMAND_SOURCE_HDMI1: {
                        remoteController.sendHdmi(HdmiPort.HDMI1);
                        break;
                    }
                    case TV_COMMAND_SOURCE_HDMI2: {
                        remoteController.sendHdmi(HdmiPort.HDMI2);
                        break;
                    }
                    case TV_COMMAND_SOURCE_HDMI3: {
                        remoteController.sendHdmi(HdmiPort.HDMI3);
                        break;
                    }
                    case TV_COMMAND_SOURCE_HDMI4: {
                        remoteController.sendHdmi(HdmiPort.HDMI4);
                        break;
                    }
                    // Component, PC, TV and EXT1 go through sendInputSource with the matching
                    // SourceInput.
                    case TV_COMMAND_SOURCE_COMP: {
                        remoteController.sendInputSource(SourceInput.COMPONENT);
                        break;
                    }
                    case TV_COMMAND_SOURCE_PC: {
                        remoteController.sendInputSource(SourceInput.PC);
                        break;
                    }
                    case TV_COMMAND_SOURCE_TV: {
                        remoteController.sendInputSource(SourceInput.TV);
                        break;
                    }
                    case TV_COMMAND_SOURCE_EXT1: {
                        remoteController.sendInputSource(SourceInput.EXT1);
                        break;
                    }
                    // This sends power off only; none of the constants turns the TV on.
                    case TV_COMMAND_TURN_OFF_TV: {
                        remoteController.sendPowerOff();
                        break;
                    }
                    case TV_COMMAND_VOLUME_DOWN: {
                        remoteController.sendVolumeDown();
                        break;
                    }
                    case TV_COMMAND_VOLUME_UP: {
                        remoteController.sendVolumeUp();
                        break;
                    }
                    // Each cursor command passes the CursorDirection of the same name.
                    case CURSOR_DOWN: {
                        remoteController.sendDirection(CursorDirection.DOWN);
                        break;
                    }
                    case CURSOR_LEFT: {
                        remoteController.sendDirection(CursorDirection.LEFT);
                        break;
                    }
                    case CURSOR_RIGHT: {
                        remoteController.sendDirection(CursorDirection.RIGHT);
                        break;
                    }
                    case CURSOR_UP: {
                        remoteController.sendDirection(CursorDirection.UP);
                        break;
                    }
                    // SMART has no call of the same name and goes to sendRss.
                    case SMART: {
                        remoteController.sendRss();
                        break;
                    }
                    case ENTER: {
                        remoteController.sendEnter();
                        break;
                    }
                    case EXIT: {
                        remoteController.sendExit();
                        break;
                    }
                    // Digit commands pass their own digit, so NUM_0 to NUM_9 send 0 to 9.
                    case NUM_0: {
                        remoteController.sendDigit(0);
                        break;
                    }
                    case NUM_1: {
                        remoteController.sendDigit(1);
                        break;
                    }
                    case NUM_2: {
                        remoteController.sendDigit(2);
                        break;
                    }
                    case NUM_3: {
                        remoteController.sendDigit(3);
                        break;
                    }
                    case NUM_4: {
                        remoteController.sendDigit(4);
                        break;
                    }
                    case NUM_5: {
                        remoteController.sendDigit(5);
                        break;
                    }
                    case NUM_6: {
                        remoteController.sendDigit(6);
                        break;
                    }
                    case NUM_7: {
                        remoteController.sendDigit(7);
                        break;
                    }
                    case NUM_8: {
                        remoteController.sendDigit(8);
                        break;
                    }
                    case NUM_9: {
                        remoteController.sendDigit(9);
                        break;
                    }
                    // RETURN, TOOLS and SOURCE_LIST map to sendReturn, sendTools and sendSource.
                    case RETURN: {
                        remoteController.sendReturn();
                        break;
                    }
                    case TOOLS: {
                        remoteController.sendTools();
                        break;
                    }
                    case SOURCE_LIST: {
                        remoteController.sendSource();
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
        // A null context means nothing is pending. The fields are cleared, and the receiver leaves
        // the controller's listeners, after running so the command fires once.
        if (context != null) {
            // The stored context is used because the callback supplies only the device.
            executeCommand(context, bundle);
            ((BaseApplication) context.getApplicationContext()).getRemoteController().removeListener(this);
            bundle = null;
            context = null;
        }
    }

    @Override
    public void onDisconnected() {
        // A disconnect drops the pending command and also tells the remote controller to disconnect.
        if (context != null) {
            // The stored context is needed to reach the controller, so it is cleared last.
            bundle = null;
            ((BaseApplication) context.getApplicationContext()).getRemoteController().stopPolling();
            ((BaseApplication) context.getApplicationContext()).getRemoteController().removeListener(this);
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
        // Any other action is ignored, so the receiver reacts only when the host fires a saved
        // setting.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            return;
        }
        Bundle data = intent.getBundleExtra(
                "com.twofortyfouram.locale.intent.extra.BUNDLE");
        // Bundles with no command id, an out-of-range id, or a channel command without data are
        // ignored.
        if (CommandBundles.hasCommand(data)) {
            RemoteController remoteController = ((BaseApplication) context.getApplicationContext())
                    .getRemoteController();
            if (remoteController.isConnected()) {
                // Removing the listener first clears any registration this receiver left from an
                // earlier pending command before running this one directly.
                remoteController.removeListener(this);
                executeCommand(context, data);
            } else {
                // Run the command once the connection is established
                remoteController.addListener(this);
                // These fields stay set until onDeviceConnected or onDisconnected clears them.
                bundle = data;
                this.context = context;
                // Reconnect the saved TV, as the widgets do, so the pending command can run
                remoteController.refreshState();
            }
        }
    }
}
