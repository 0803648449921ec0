package com.draviria.remode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part that a phone gives the app and Robolectric lacks (GUIDE.md "The host"). The two
 * shadows are registered for every run in robolectric.properties.
 */
public final class Host {

    private Host() {
    }

    /** MultiDex has nothing to install on a JVM. */
    @Implements(className = "android.support.multidex.MultiDex")
    public static class MultiDexShadow {
        @Implementation
        protected static void install(Context context) {
        }
    }

    /**
     * Binds a service as the system does: after the caller's code has run, the real service is
     * created and the connection gets the binder its onBind returns.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindingContextShadow extends ShadowContextImpl {
        @Override
        @Implementation
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            final ComponentName component = intent.getComponent();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Service service = Robolectric.buildService(
                                Class.forName(component.getClassName()).asSubclass(Service.class), intent).create().get();
                        connection.onServiceConnected(component, service.onBind(intent));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            });
            return true;
        }
    }

    /** The phone is on a connected Wi-Fi network. */
    public static void connectWifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
