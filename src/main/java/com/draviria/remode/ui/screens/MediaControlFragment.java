/*
 * A pad of media and channel keys in which each tap calls one send method of the application's
 * RemoteController. The controller comes from the constructor that takes a context or from
 * onAttach, and onAttach always sets it again. Any exception from a send is caught, and the
 * controller is fetched from the application again for the next press. The layout is inflated with
 * a themed inflater, and all fourteen key views are bound to the same click handler.
 */
package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.RemoteController;

public class MediaControlFragment extends Fragment implements View.OnClickListener {

    private Context context;
    private RemoteController mediaService;

    /**
     * Leaves context and mediaService to onAttach, as when the system re-creates the fragment.
     */
    public MediaControlFragment() {

    }

    /**
     * Gets the controller at construction time. onAttach replaces both the context and the
     * controller once the fragment is attached.
     */
    public MediaControlFragment(Context context) {
        this.context = context;
        final RemoteApplication application = (RemoteApplication) context.getApplicationContext();
        mediaService = application.getRemoteController();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Also sets both for a pad that the system re-creates through the empty constructor.
        context = activity.getApplicationContext();
        // The context set just above is the Application object, which is why it can be cast to
        // RemoteApplication directly.
        mediaService = ((RemoteApplication) context).getRemoteController();
    }

    /**
     * Every id must exist in media_control_pad, or findViewById returns null and the
     * setOnClickListener call throws.
     */
    private void bindKeys(View targetView) {
        targetView.findViewById(R.id.channel_key_ch_list).setOnClickListener(this);
        targetView.findViewById(R.id.media_key_3d).setOnClickListener(this);
        targetView.findViewById(R.id.media_key_social).setOnClickListener(this);
        targetView.findViewById(R.id.media_key_ad).setOnClickListener(this);
        targetView.findViewById(R.id.media_key_subt).setOnClickListener(this);
        targetView.findViewById(R.id.media_key_emanual).setOnClickListener(this);
        targetView.findViewById(R.id.media_key_psize).setOnClickListener(this);
        targetView.findViewById(R.id.channel_media_p).setOnClickListener(this);
        targetView.findViewById(R.id.media_key_rew).setOnClickListener(this);
        targetView.findViewById(R.id.media_key_pause).setOnClickListener(this);
        targetView.findViewById(R.id.media_key_fwd).setOnClickListener(this);
        targetView.findViewById(R.id.media_key_rec).setOnClickListener(this);
        targetView.findViewById(R.id.media_key_play).setOnClickListener(this);
        targetView.findViewById(R.id.media_key_stop).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every exception from a send is caught here, including a null controller, so a failed key
        // press never crashes the pad.
        try {
            // Ids that have no case here do nothing.
            switch (v.getId()) {
                case R.id.channel_key_ch_list:
                    mediaService.sendChannelList();
                    break;
                case R.id.media_key_3d:
                    mediaService.sendPanelChannelDown();
                    break;
                case R.id.media_key_social:
                    mediaService.sendTurbo();
                    break;
                case R.id.media_key_ad:
                    mediaService.sendAd();
                    break;
                case R.id.media_key_subt:
                    mediaService.sendSubTitle();
                    break;
                case R.id.media_key_emanual:
                    mediaService.sendTopMenu();
                    break;
                case R.id.media_key_psize:
                    mediaService.sendPictureSize();
                    break;
                case R.id.channel_media_p:
                    mediaService.sendWLink();
                    break;
                case R.id.media_key_rec:
                    mediaService.sendRecord();
                    break;
                case R.id.media_key_rew:
                    mediaService.sendRewind();
                    break;
                case R.id.media_key_pause:
                    mediaService.sendPause();
                    break;
                case R.id.media_key_fwd:
                    mediaService.sendFastForward();
                    break;
                case R.id.media_key_play:
                    mediaService.sendPlay();
                    break;
                case R.id.media_key_stop:
                    mediaService.sendStop();
                    break;
            }
        } catch (Exception e) {
            // fetch the service again after a failed key press
            if (context != null) {
                // The context is null only if neither the context constructor nor onAttach has
                // run. In that case the controller stays as it was.
                mediaService = ((RemoteApplication) context.getApplicationContext()).getRemoteController();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Theming the inflater gives the pad the same theme_dialog_remote style as the IR setup
        // screen.
        final ContextThemeWrapper cthw = new ContextThemeWrapper(getActivity(), R.style.theme_dialog_remote);
        final LayoutInflater localInflater = inflater.cloneInContext(cthw);
        final View contentView = localInflater.inflate(R.layout.media_control_pad, container,
                false);
        bindKeys(contentView);
        return contentView;
    }

}
