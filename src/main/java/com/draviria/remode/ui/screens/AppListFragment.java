package com.draviria.remode.ui.screens;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.apps.AppRepository;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.AppListAdapter;

/**
 * Shows the application list dialog and assigns the selected application to the given button.
 */
public class AppListFragment extends BannerAdFragment implements AdapterView.OnItemClickListener {
    /**
     * Filled in onCreateView. onItemClick reads it again to map the clicked position to an
     * application.
     */
    private AppRepository launcherStore;
    private String buttonId;

    /**
     * Removes this fragment, pops the back stack and finishes the hosting activity.
     */
    private void popBackAndFinish() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(this).commit();
        // The name must match the one the fragment was added to the back stack under. The
        // inclusive flag also pops that entry.
        fm.popBackStack("AppListFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Finish the hosting activity
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.app_launch_fragment, container, false);

        // Get the app repository
        launcherStore = ((RemoteApplication) getActivity().getApplicationContext()).getRepository();

        // Create and set the GridView adapter.
        GridView apps = (GridView) v.findViewById(R.id.application_grid);
        apps.setAdapter(new AppListAdapter(getActivity(), 0, launcherStore.getApps()));

        // Set the item click listener for the GridView.
        apps.setOnItemClickListener(this);

        TextView tv = (TextView) v.findViewById(R.id.dialog_title);
        if (tv != null) {
            tv.setText(R.string.app_list_header);
        }

        loadBanner(v, AdPlacement.SHORTCUT_LAUNCHER_BANNER);

        // Get the button id to modify.
        Bundle args = getArguments();
        if (args != null) {
            this.buttonId = args.getString("extra_button_id");
        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no arguments or no "extra_button_id", nothing is saved, but the screen still
        // closes.
        if (!TextUtils.isEmpty(buttonId)) {
            // The position maps into the same list that backed the adapter in onCreateView. This
            // holds only while getApps() keeps that order.
            ApplicationInfo app = launcherStore.getApps().get(position);

            launcherStore.saveSelectedApp(app, buttonId);
        }

        // Pop the backstack and finish the hosting activity.
        popBackAndFinish();
    }
}
