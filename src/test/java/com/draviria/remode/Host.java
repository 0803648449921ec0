package com.draviria.remode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.draviria.remode.billing.BillingManager;
import com.draviria.remode.config.payload.CachedIrStore;
import com.draviria.remode.config.payload.KeyMapStore;
import com.draviria.remode.i.b.anymote.AnymoteProvider;
import com.draviria.remode.i.b.zmote.ZmoteProvider;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.ui.panel.PanelController;
import com.draviria.remode.util.BackgroundTask;
import com.draviria.standin.tv.StandInTv;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part that a phone gives the app and Robolectric lacks. The two
 * shadows are registered for every run in robolectric.properties. The steps the tests share follow them.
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

    /**
     * The app's process-wide singletons start afresh, as in a new process (each keeps the context or
     * state of the test that made it: the phone/tablet panel, billing, the blaster providers, the IR
     * key mapping read from its file, the IR codes, whose cache the application already holds).
     */
    public static void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {PanelController.class, BillingManager.class, AnymoteProvider.class,
                ZmoteProvider.class, KeyMapStore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        CachedIrStore.getInstance().clear();
    }

    /** The application under test. */
    public static RemoteApplication app() {
        return (RemoteApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results); false after millis. */
    public static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** The app's background tasks running or queued; the remote drops a key pressed while a send runs. */
    public static int tasks() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BackgroundTask.executor;
        return executor.getActiveCount() + executor.getQueue().size();
    }

    /** Starts a D-series stand-in TV on host, without an SSDP listener on port 1900. */
    public static StandInTv startTv(String host) throws Exception {
        StandInTv tv = new StandInTv('D', host);
        tv.ssdpPort = 0;
        return tv.start();
    }

    /** Connects the app over Wi-Fi to the TV as the connection screen does, and waits for it. */
    public static void connect(StandInTv tv) throws Exception {
        connectWifi();
        idle();
        RemoteDevice device = RemoteDevice.getDeviceForType(RemoteDevice.DeviceType.D_SERIES);
        device.setHostName("TV");
        device.setIpAddress(InetAddress.getByName(tv.host));
        device.setKeyMappingType(RemoteDevice.DeviceType.D_SERIES);
        app().getRemoteController().setDevice(device);
        assertTrue("TV connects", await(() -> app().getRemoteController().isConnected(), 8000));
    }

    /** Starts a D-series stand-in TV on host and connects the app to it. */
    public static StandInTv connectTv(String host) throws Exception {
        StandInTv tv = startTv(host);
        connect(tv);
        return tv;
    }

    /** Adds a channel row (name, TV number, order; no logo) as the channel editor does. */
    public static void addChannel(String name, String number, int order) {
        addChannel(name, number, order, null);
    }

    /** Adds a channel row with its logo (PNG bytes, or null for none). */
    public static void addChannel(String name, String number, int order, byte[] logo) {
        ContentValues values = new ContentValues();
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_order", order);
        if (logo != null) {
            values.put("channel_logo", logo);
        }
        app().getContentResolver().insert(ChannelProvider.contentUri, values);
    }

    /** The channel rows in list order, as "name/TV number", with "+logo" where a logo is stored. */
    public static List<String> channels() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(ChannelProvider.contentUri, null, null, null, "channel_order")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("channel_id")) + "/" + c.getString(c.getColumnIndex("channel_list_number"))
                        + (c.isNull(c.getColumnIndex("channel_logo")) ? "" : "+logo"));
            }
        }
        return rows;
    }

    /** The value at path ("a/b/c") in the backend's database now; the stand-in answers on the main thread. */
    public static Object read(String path) {
        DatabaseReference node = FirebaseDatabase.getInstance().getReference();
        for (String child : path.split("/")) {
            node = node.child(child);
        }
        final Object[] value = new Object[1];
        node.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** Runs the action (a key press) and returns the keys the TV got for it once none came for 800 ms. */
    public static List<String> press(StandInTv tv, Runnable action) throws Exception {
        int before = tv.keys().size();
        action.run();
        // The first key within 3 s; then more until quiet: a send holds the controller for its
        // command timeout, and a channel's ENTER follows its digits.
        await(() -> tv.keys().size() > before, 3000);
        int seen;
        do {
            seen = tv.keys().size();
            tv.awaitKeys(seen + 1, 800);
            idle();
        } while (tv.keys().size() > seen);
        List<String> keys = tv.keys();
        return keys.subList(before, keys.size());
    }
}
