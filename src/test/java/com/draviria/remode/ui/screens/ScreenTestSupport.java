package com.draviria.remode.ui.screens;

import static com.draviria.remode.Host.idle;

import android.content.Intent;
import android.os.Bundle;

import com.draviria.remode.ui.FragmentScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the screens as the app does (the TV and the waits are in {@link com.draviria.remode.Host}). */
final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    /** FragmentScreenActivity with extra_fragment, as TVRemoteActivity starts it. */
    static FragmentScreenActivity open(String fragment, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentScreenActivity.class)
                .putExtra("extra_fragment", fragment);
        if (args != null) {
            intent.putExtra("extra_fragment_args", args);
        }
        FragmentScreenActivity activity = Robolectric.buildActivity(FragmentScreenActivity.class, intent)
                .setup().get();
        idle();
        return activity;
    }
}
