/*
 * Routes taps on navigation, menu, cursor and color buttons to the shared RemoteController,
 * choosing the command from the view ID. Arrow keys and color keys pass an enum value to one
 * controller method instead of having a method each. The controller is fetched once in the
 * constructor and no other state is kept, so one instance can serve all these buttons at once.
 */
package com.draviria.remode.ui.remote;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.ColorKey;
import com.draviria.remode.service.CursorDirection;
import com.draviria.remode.service.RemoteController;

/**
 * Single implementation that handles {@link OnClickListener}s of the remote
 * buttons.
 *
 */
public class RemoteButtonListener implements OnClickListener {

    /**
     * Reference to the remote service;
     */
    private final RemoteController remoteService;

    /**
     * Creates a new listener.
     *
     * @param context
     *            the context in which it operatres
     */
    public RemoteButtonListener(final Context context) {
        // The cast throws ClassCastException if the application context is not a
        // RemoteApplication.
        final RemoteApplication app = (RemoteApplication) context.getApplicationContext();
        this.remoteService = app.getRemoteController();
    }

    @Override
    public void onClick(final View view) {
        // Any view ID not listed below reaches the default case and sends nothing.
        switch (view.getId()) {
        case R.id.channel_key_ch_list:
            this.remoteService.sendChannelList();
            break;
        case R.id.button_smart:
            this.remoteService.sendRss();
            break;
        case R.id.button_tools:
            this.remoteService.sendTools();
            break;
        case R.id.channel_key_guide:
            this.remoteService.sendGuide();
            break;
        case R.id.channel_key_menu:
            this.remoteService.sendMenu();
            break;
        case R.id.button_exit:
            this.remoteService.sendExit();
            break;
        case R.id.button_return:
            this.remoteService.sendReturn();
            break;
        case R.id.button_enter:
            this.remoteService.sendEnter();
            break;
        case R.id.arrow_up:
            // The four arrows share sendDirection and differ only in the CursorDirection value
            // passed.
            this.remoteService.sendDirection(CursorDirection.UP);
            break;
        case R.id.arrow_right:
            this.remoteService.sendDirection(CursorDirection.RIGHT);
            break;
        case R.id.arrow_down:
            this.remoteService.sendDirection(CursorDirection.DOWN);
            break;
        case R.id.arrow_left:
            this.remoteService.sendDirection(CursorDirection.LEFT);
            break;
        case R.id.button_red:
            // The four color buttons share sendColorKey and differ only in the ColorKey value
            // passed.
            this.remoteService.sendColorKey(ColorKey.RED);
            break;
        case R.id.button_green:
            this.remoteService.sendColorKey(ColorKey.GREEN);
            break;
        case R.id.button_yellow:
            this.remoteService.sendColorKey(ColorKey.YELLOW);
            break;
        case R.id.button_blue:
            this.remoteService.sendColorKey(ColorKey.BLUE);
            break;
        default:
            // Ignore
        }
    }

}
