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
        // The service is taken from the application once; the passed context is not kept.
        final RemoteApplication application = (RemoteApplication) context.getApplicationContext();
        this.remoteService = application.getBackendService();
    }

    @Override
    public void onClick(final View view) {
        // Unknown ids are ignored, so this listener can be attached to views it does not handle.
        switch (view.getId()) {
        case R.id.vol_up:
            this.remoteService.volumeUp();
            break;
        case R.id.vol_down:
            this.remoteService.volumeDown();
            break;
        case R.id.vol_mute:
            this.remoteService.mute();
            break;
        case R.id.media_key_3d:
            this.remoteService.threeD();
            break;
        case R.id.media_key_social:
            this.remoteService.social();
            break;
        case R.id.media_key_emanual:
            this.remoteService.openEManual();
            break;
        case R.id.media_key_psize:
            this.remoteService.togglePictureSize();
            break;
        case R.id.media_key_rew:
            this.remoteService.rewind();
            break;
        case R.id.media_key_fwd:
            this.remoteService.fastForward();
            break;
        case R.id.media_key_pause:
            this.remoteService.pause();
            break;
        case R.id.media_key_play:
            this.remoteService.play();
            break;
        case R.id.media_key_stop:
            this.remoteService.stop();
            break;
        case R.id.media_key_rec:
            this.remoteService.record();
            break;
        case R.id.media_key_search:
            this.remoteService.search();
            break;
        case R.id.media_key_ad_subt:
            this.remoteService.toggleAdSubtitle();
            break;
        default:
            // Ignore
        }
    }

    @Override
    public boolean onLongClick(final View view) {
        // Returns true only for rewind and fast forward, which consumes the long press so no click
        // follows it. Other keys return false and keep normal click handling.
        boolean result = true;
        switch (view.getId()) {
        case R.id.media_key_rew:
            // A long press starts continuous rewinding, whereas a click sends a single rewind.
            this.remoteService.startRewind();
            break;
        case R.id.media_key_fwd:
            this.remoteService.startFastForward();
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

}
