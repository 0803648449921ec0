/*
 * Receives messages from a paired watch through the Wearable message API and turns them into TV
 * remote actions. onMessageReceived passes the path and payload bytes to dispatchMessage, which
 * decodes the bytes to text and branches on the path. Button commands go to handleCommand, channel
 * picks go to handleChannelList, and a sync request pushes the channel list through WearDataSync.
 * Both handlers get the RemoteController from the application object and send nothing unless it
 * reports a connection, so watch input that arrives while disconnected is dropped, not queued.
 */
package com.draviria.remode.ui.wear;

import com.draviria.remode.BaseApplication;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.util.AppUtils;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class SmartWearListenerService extends WearableListenerService {

    /**
     * Handle TV commands from the watch.
     *
     * @param messageData command data
     */
    private void handleCommand(final String messageData) {
        // The controller is looked up on every call rather than cached, so the handler uses
        // whatever the application object returns at that moment.
        BaseApplication application = (BaseApplication) getApplication();
        RemoteController remoteController = application.getRemoteController();

        if (remoteController.isConnected()) {
            // Payloads are matched by exact, case-sensitive equality, and an unknown payload falls
            // through every branch and sends nothing. Channel steps get the application as a
            // Context, while volume and media commands take no argument.
            if ("command_channel_up".equals(messageData)) {
                remoteController.sendChannelUp(application);
            } else if ("command_channel_down".equals(messageData)) {
                remoteController.sendChannelDown(application);
            } else if ("command_volume_up".equals(messageData)) {
                remoteController.sendVolumeUp();
            } else if ("command_volume_down".equals(messageData)) {
                remoteController.sendVolumeDown();
            } else if ("command_volume_mute".equals(messageData)) {
                remoteController.sendMute();
            } else if ("command_media_next".equals(messageData)) {
                // The next command is sent as fast-forward, and the prev command below is sent as
                // rewind.
                remoteController.sendFastForward();
            } else if ("command_media_stop".equals(messageData)) {
                remoteController.sendStop();
            } else if ("command_media_prev".equals(messageData)) {
                remoteController.sendRewind();
            } else if ("command_media_pause".equals(messageData)) {
                remoteController.sendPause();
            } else if ("command_media_play".equals(messageData)) {
                remoteController.sendPlay();
            }
        }
    }

    // route messages from the watch by their path
    private void dispatchMessage(String path, byte[] messageData) {
        // Decoded with the platform default charset. An empty payload becomes an empty string,
        // which matches no command or control text.
        String dataText = new String(messageData);

        // Analytics are logged before the action runs, so a click is counted even when the
        // controller is not connected.
        if ("/tv_command".equals(path)) {
            AnalyticsTracker.logWearableButtonClicked();
            handleCommand(dataText);
        } else if ("/remote_control".equals(path)) {
            if ("control_sync_channels".equals(dataText)) {
                // The setup event is logged only while AppUtils reports the watch as not yet set
                // up. Later sync requests go straight to sending channels.
                if (!AppUtils.isWearableSetup(this)) {
                    AppUtils.setWearableSetup(this);
                    AnalyticsTracker.logWearableSetup();
                }
                WearDataSync.getInstance(this).sendChannels(this);
                // Logged after sendChannels returns, whether or not a push was started.
                AnalyticsTracker.logWearableStarted();
            }
        } else if ("/tv_channels".equals(path)) {
            AnalyticsTracker.logWearableChannelClicked();
            // The payload text is passed unchanged to sendChannel as the channel to switch to.
            handleChannelList(dataText);
        }
    }

    private void handleChannelList(final String dataText) {
        BaseApplication application = (BaseApplication) getApplication();
        RemoteController remoteController = application.getRemoteController();

        // A channel pick is dropped when the controller reports no connection.
        if (remoteController.isConnected()) {
            remoteController.sendChannel(application, dataText);
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        dispatchMessage(messageEvent.getPath(), messageEvent.getData());
    }
}
