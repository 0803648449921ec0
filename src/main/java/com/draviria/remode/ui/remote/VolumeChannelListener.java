/*
 * Sends volume, mute, channel up and down and info commands to the shared RemoteController when
 * the matching button is tapped. After a repeated touch ends it sends a delayed info command, but
 * only if the channel-switch preference is true. It has no digit keys.
 */
package com.draviria.remode.ui.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.ui.views.RepeatTouchFinishedListener;

/**
 * Handles button presses on the volume and channel buttons.
 *
 */
public class VolumeChannelListener implements OnClickListener, RepeatTouchFinishedListener {

    /**
     * Context in which the listener operates.
     */
    private final Context context;
    /**
     * Reference to the remote service.
     */
    private final RemoteController remoteService;

    /**
     * Creates a new listener in the provided context.
     *
     * @param context
     *            the context in which the listener operates
     */
    public VolumeChannelListener(final Context context) {
        this.context = context;
        // The cast requires the application context to be a RemoteApplication, otherwise
        // ClassCastException is thrown.
        final RemoteApplication app = (RemoteApplication) context.getApplicationContext();
        this.remoteService = app.getRemoteController();
    }

    @Override
    public void onRepeatTouchFinished() {
        // The preference is read on every call, so a settings change applies at once.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        // With a default of false, nothing is sent until the setting has been stored as true.
        if (settings.getBoolean(this.context.getString(R.string.settings_key_switch_chanel), false)) {
            this.remoteService.sendInfoDelayed();
        }
    }

    @Override
    public void onClick(final View view) {
        // IDs not listed fall through to the default case and send nothing.
        switch (view.getId()) {
        case R.id.vol_up:
            this.remoteService.sendVolumeUp();
            break;
        case R.id.vol_down:
            this.remoteService.sendVolumeDown();
            break;
        case R.id.vol_mute:
            this.remoteService.sendMute();
            break;
        case R.id.channel_up:
            // A null argument is passed here, as in ChannelKeyListener.
            this.remoteService.sendChannelUp(null);
            break;
        case R.id.channel_down:
            this.remoteService.sendChannelDown(null);
            break;
        case R.id.channel_info:
            this.remoteService.sendInfo();
            break;
        default:
            // Do nothing
        }
    }

}
