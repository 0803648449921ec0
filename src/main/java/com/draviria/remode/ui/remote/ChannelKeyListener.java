/*
 * Turns taps on the channel pad into commands on the application's shared RemoteController:
 * channel up and down, info, teletext mix, previous channel and the ten digit keys. The controller
 * is fetched once in the constructor, so later calls all go to that same instance. When a repeated
 * touch ends, a boolean preference is read and, if it is set, the controller is asked for a
 * delayed info command.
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
 * Listens to channel switching buttons.
 *
 */
public class ChannelKeyListener implements OnClickListener, RepeatTouchFinishedListener {

    /**
     * The context in which the listener operates.
     */
    private final Context context;
    /**
     * Reference to the remote service.
     */
    private final RemoteController remoteService;

    /**
     * Creates a new listener to react to user clicks.
     *
     * @param context
     *            the context in which the listener operates to retrieve
     *            service references
     */
    public ChannelKeyListener(final Context context) {
        this.context = context;
        // The cast throws ClassCastException if the application context is not a
        // RemoteApplication, so this listener only works inside that application.
        final RemoteApplication app = (RemoteApplication) context.getApplicationContext();
        this.remoteService = app.getRemoteController();
    }

    @Override
    public void onRepeatTouchFinished() {
        // The preference is read on every call, so a change in settings takes effect without
        // recreating the listener.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The default is false, so no delayed info is sent until the setting has been stored as
        // true.
        if (settings.getBoolean(this.context.getString(R.string.settings_key_switch_chanel), false)) {
            this.remoteService.sendInfoDelayed();
        }
    }

    @Override
    public void onClick(final View view) {
        // -1 means no digit was pressed, since valid digits are 0 to 9; for example channel_key0
        // sets 0, which differs from -1, so sendDigit(0) is called after the switch.
        int digit = -1;
        switch (view.getId()) {
        case R.id.channel_up:
            // A null argument is passed here, while the touch panel passes its context for the
            // same command.
            this.remoteService.sendChannelUp(null);
            break;
        case R.id.channel_down:
            this.remoteService.sendChannelDown(null);
            break;
        case R.id.channel_info:
            this.remoteService.sendInfo();
            break;
        case R.id.channel_key1:
            digit = 1;
            break;
        case R.id.channel_key2:
            digit = 2;
            break;
        case R.id.channel_key3:
            digit = 3;
            break;
        case R.id.channel_key4:
            digit = 4;
            break;
        case R.id.channel_key5:
            digit = 5;
            break;
        case R.id.channel_key6:
            digit = 6;
            break;
        case R.id.channel_key7:
            digit = 7;
            break;
        case R.id.channel_key8:
            digit = 8;
            break;
        case R.id.channel_key9:
            digit = 9;
            break;
        case R.id.channel_key_txt:
            this.remoteService.sendTtxMix();
            break;
        case R.id.channel_key0:
            digit = 0;
            break;
        case R.id.channel_key_pre_ch:
            this.remoteService.sendPreCh();
            break;
        default:
            // Ignore
        }
        // Only the ten digit cases change the value; every other case has already sent its command
        // inside the switch.
        if (digit != -1) {
            // A digit was clicked
            this.remoteService.sendDigit(digit);
        }
    }

}
