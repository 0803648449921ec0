package com.draviria.remode.ui.screens;

import static com.draviria.remode.Host.idle;

import android.content.Intent;
import android.os.Bundle;

import com.draviria.remode.ui.FragmentScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the screens as the app does (the TV and the waits are in {@link com.draviria.remode.Host}). */
final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    /** FragmentScreenActivity with extra_fragment, as TVRemoteActivity starts it. */
    static FragmentScreenActivity open(String fragment, Bundle args) {
        return start(fragment, args).get();
    }

    /** The same, as a controller that can re-create it as the system does on rotation. */
    static ActivityController<FragmentScreenActivity> start(String fragment, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentScreenActivity.class)
                .putExtra("extra_fragment", fragment);
        if (args != null) {
            intent.putExtra("extra_fragment_args", args);
        }
        ActivityController<FragmentScreenActivity> controller = Robolectric.buildActivity(FragmentScreenActivity.class, intent)
                .setup();
        idle();
        return controller;
    }
}
