/*
 * Runs a full-screen channel zap. A CursorLoader reads every channel from ChannelProvider, ordered
 * by channel_order, passes the cursor to a ChannelLogoLoader and starts it. The loader reports
 * back through ChannelLogoListener, and most callbacks post their view changes to the UI thread:
 * they swap the logo between the two ImageViews of a ViewSwitcher, recolour the channel name when
 * zapping starts or stops, and finish the activity at the end. onAttach must run first because it
 * creates zapController, which every later method uses. onDestroy releases the controller, closes
 * the cursor and clears the keep-screen-on flag that onAttach set.
 */
package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.phone.R;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.util.ChannelLogoController;
import com.draviria.remode.util.ChannelLogoListener;
import com.draviria.remode.util.ChannelLogoLoader;

/**
 * Fragment used to start the channel zapping.
 */
public class ChannelZapFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        ChannelLogoListener {
    private ViewSwitcher channelSwitcher;
    private TextView channelNameView;

    /**
     * Created in onAttach; onDestroy removes the listener and releases it.
     */
    private ChannelLogoController zapController;
    private Context context;
    /**
     * Holds the last cursor the loader delivered so that onDestroy can close it; onLoaderReset
     * sets it to null.
     */
    private Cursor cursor;

    public ChannelZapFragment() {
        // Default constructor
    }

    public ChannelZapFragment(Context context) {
        this.context = context;
    }

    /**
     * Starts the zapping.
     */
    private void startZapping() {
        zapController.start();
    }

    /* listeners */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Serves loader id 1 from onCreate. The null projection and selection return every column
        // of every channel, sorted by channel_order.
        return new CursorLoader(context, ChannelProvider.contentUri, null, null, null, "channel_order");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        this.cursor = null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        this.cursor = c;
        // Each delivered cursor replaces the controller's data and calls start again, so a reload
        // by the loader restarts zapping.
        zapController.setCursor(cursor);

        // Start zapping once the channels are loaded
        startZapping();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity replaces the context set through the constructor, so a fragment that the
        // system re-creates with the no-argument constructor has it too.
        context = activity;
        RemoteController remoteController = ((RemoteApplication) context.getApplicationContext()).getRemoteController();

        // Read the "extra_show_info_channel" flag, false by default
        Bundle args = getArguments();
        boolean showInfo = false;
        if (args != null) {
            // showInfo stays false when there are no arguments or no flag; it is passed to
            // ChannelLogoLoader.
            showInfo = args.getBoolean("extra_show_info_channel", false);
        }
        zapController = new ChannelLogoLoader(activity, remoteController, showInfo);
        // Keeps the screen on while zapping; onDestroy clears the flag through the activity stored
        // in context.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.channel_zap_channel_switcher:
                // A tap on the switcher toggles zapping: a running zap stops and a stopped one
                // starts again.
                if (zapController.isRunning()) {
                    zapController.stop();
                } else {
                    zapController.start();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so zapController exists when the loader and listener are
        // set up. A fresh query each time: a loader kept across re-creation still holds the
        // cursor that onDestroy closed.
        getLoaderManager().restartLoader(1, null, this);
        zapController.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.channel_zap_fragment, container, false);

        channelNameView = (TextView) v.findViewById(R.id.channel_zap_channel_name);
        channelSwitcher = (ViewSwitcher) v.findViewById(R.id.channel_zap_channel_switcher);
        channelSwitcher.setOnClickListener(this);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The listener is removed before release so the controller no longer calls into a
        // destroyed fragment.
        zapController.removeListener(this);
        zapController.release();

        // cursor is null if the loader never delivered one or has been reset.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public void onZapStarted() {
        // Callbacks may arrive off the UI thread, so the view change is posted with runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // White marks a running zap; onZapStopped restores default_blue_color.
                channelNameView.setTextColor(Color.WHITE);
            }
        });
    }

    @Override
    public void onZapStopped() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelNameView.setTextColor(context.getResources().getColor(R.color.default_blue_color));
            }
        });
    }

    @Override
    public void onFinished() {
        // The controller has ended its run; finishing the activity leads to onDestroy, which
        // releases it.
        getActivity().finish();
    }

    @Override
    public void onLogoLoaded(final String name, final Bitmap logo) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelNameView.setText(name);
                // The new logo goes into the hidden child, which is then shown. With child 0
                // displayed, child 1 gets the bitmap and showNext displays it. With child 1
                // displayed, child 0 gets it and showPrevious displays it.
                if (channelSwitcher.getDisplayedChild() == 0) {
                    ((ImageView) channelSwitcher.getChildAt(1)).setImageBitmap(logo);
                    channelSwitcher.showNext();
                } else {
                    ((ImageView) channelSwitcher.getChildAt(0)).setImageBitmap(logo);
                    channelSwitcher.showPrevious();
                }
            }
        });
    }
}
