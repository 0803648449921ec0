/*
 * Maps taps on volume and media buttons to single RemoteController commands, and long presses on
 * rewind and fast forward to their hold variants. The controller is taken once from the
 * RemoteApplication in the constructor and no other state is kept. A view ID missing from a switch
 * sends nothing on click and is reported as unhandled on long click.
 */
package com.draviria.remode.ui.remote;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.RemoteController;

/**
 * Listens for clicks and long clicks on media buttons (playback, volume).
 *
 */
public class MediaKeyListener implements OnClickListener, OnLongClickListener {

    /**
     * Reference to the remote service;
     */
    private final RemoteController remoteService;

    /**
     * Creates a listener for the key.
     *
     * @param context
     *            the context in which it operates
     */
    public MediaKeyListener(final Context context) {
        // The cast fails with ClassCastException unless the application context is a
        // RemoteApplication.
        final RemoteApplication application = (RemoteApplication) context.getApplicationContext();
        this.remoteService = application.getRemoteController();
    }

    @Override
    public void onClick(final View view) {
        // The command is chosen only by view ID, so the same listener can be attached to every
        // media button.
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
        case R.id.media_key_3d:
            this.remoteService.sendPanelChannelDown();
            break;
        case R.id.media_key_social:
            this.remoteService.sendTurbo();
            break;
        case R.id.media_key_emanual:
            this.remoteService.sendTopMenu();
            break;
        case R.id.media_key_psize:
            this.remoteService.sendPictureSize();
            break;
        case R.id.media_key_rew:
            this.remoteService.sendRewind();
            break;
        case R.id.media_key_fwd:
            this.remoteService.sendFastForward();
            break;
        case R.id.media_key_pause:
            this.remoteService.sendPause();
            break;
        case R.id.media_key_play:
            this.remoteService.sendPlay();
            break;
        case R.id.media_key_stop:
            this.remoteService.sendStop();
            break;
        case R.id.media_key_rec:
            this.remoteService.sendRecord();
            break;
        case R.id.media_key_search:
            this.remoteService.sendWLink();
            break;
        case R.id.media_key_ad_subt:
            this.remoteService.sendSubTitleAlt();
            break;
        default:
            // Ignore
        }
    }

    @Override
    public boolean onLongClick(final View view) {
        // Starts as handled; only the rewind and fast forward cases keep it true.
        boolean result = true;
        switch (view.getId()) {
        // Returning true consumes the long press, so Android does not also deliver onClick for
        // this press, and only the hold command is sent.
        case R.id.media_key_rew:
            this.remoteService.sendRewindHold();
            break;
        case R.id.media_key_fwd:
            this.remoteService.sendFastForwardHold();
            break;
        default:
            // Returning false leaves the long press unhandled, so on release Android still
            // performs the normal click and onClick sends the usual command.
            result = false;
            break;
        }
        return result;
    }

}
