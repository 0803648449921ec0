package com.draviria.remode.infrared.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.colortiger.anymotesdk.a_2;
import com.colortiger.anymotesdk.b_2;
import com.draviria.R;
import com.draviria.remode.RemoteApplication;
import com.draviria.remode.config.IrType;
import com.draviria.remode.config.payload.CachedIrStore;
import com.draviria.remode.config.payload.IrSendTest;
import com.draviria.remode.device.DeviceType;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.i.b.anymote.AnymoteProvider;
import com.draviria.remode.i.b.zmote.ZmoteProvider;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.permission.PermissionManager;
import com.draviria.remode.service.backend.InfraRedBackend;
import com.draviria.remode.util.DeviceTypeStore;
import com.draviria.standin.zmote.ZmoteStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** J23 scan/add/enable/disable/remove/confirm at manager level, and J22 keys through each blaster. */
@RunWith(RobolectricTestRunner.class)
public class ExternalBlasterTest {

    private RemoteApplication app;
    private ZmoteStandIn zmote;
    private final List<com.draviria.remode.infrared.device.RemoteDevice> found = new CopyOnWriteArrayList<>();
    private final List<String> updates = new CopyOnWriteArrayList<>();
    private final DeviceListener listener = new DeviceListener() {
        public void onDeviceAdded(com.draviria.remode.infrared.device.RemoteDevice device) {
            found.add(device);
        }

        public void onDeviceRemoved(com.draviria.remode.infrared.device.RemoteDevice device) {
        }

        public void onDeviceStateChanged(com.draviria.remode.infrared.device.RemoteDevice device) {
        }

        public void onUpdated() {
            updates.add("updated");
        }
    };

    @Before
    public void setUp() throws Exception {
        app = (RemoteApplication) RuntimeEnvironment.getApplication();
        resetProviders();
        DeviceTypeStore.saveData(app, DeviceType.TV,
                IrSendTest.profile("TV1", IrSendTest.key("KEY_POWEROFF", 38000, "[343,171,21,22]")));
    }

    @After
    public void tearDown() throws Exception {
        if (zmote != null) {
            zmote.stop();
        }
        ZmoteProvider.getInstance(app).clearDevices();
        resetProviders();
    }

    /** The providers are process singletons that keep the context of the test that made them. */
    private static void resetProviders() throws Exception {
        for (Class<?> provider : new Class<?>[] {AnymoteProvider.class, ZmoteProvider.class}) {
            java.lang.reflect.Field instance = provider.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        CachedIrStore.getInstance().clear();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void sendPowerByIr() throws Exception {
        InfraRedBackend backend = new InfraRedBackend(app);
        backend.connect(RemoteDevice.getIRDevice());
        backend.sendKey(RemoteKey.KEY_POWEROFF);
    }

    @Test
    public void zmoteIsFoundConnectedAndSentTo() throws Exception {
        zmote = new ZmoteStandIn("127.0.3.1", 0, "CI00c0ffee");
        zmote.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("zmote_discovery_address", "127.0.3.1").commit();
        final RemoteDeviceManager manager = RemoteDeviceManager.createManager(app, IrType.EXTERNAL_ZMOTE.name());
        manager.addListener(listener);

        manager.startPairing(null);
        await(() -> !found.isEmpty());
        final com.draviria.remode.infrared.device.RemoteDevice blaster = found.get(0);
        assertEquals("CI00c0ffee", blaster.getLabel());
        manager.addDevice(blaster);
        manager.enableDevice(blaster);
        await(() -> manager.getDeviceState(blaster) == R.string.zmote_state_connected);
        assertTrue(manager.connect());
        assertEquals(IrType.EXTERNAL_ZMOTE, app.getBilling().getType());

        sendPowerByIr();
        await(() -> zmote.getReceived().size() == 1);
        assertEquals("sendir,1:1,0,38000,1,1,343,171,21,22", zmote.getReceived().get(0));

        // confirming again restores the saved blaster: still one in the list
        manager.connect();
        assertEquals(1, manager.getDevices().size());
    }

    @Test
    public void anymoteIsScannedConnectedSentToAndRemoved() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RemoteDeviceManager manager = RemoteDeviceManager.createManager(app, IrType.EXTERNAL_ANYMOTE.name());
        manager.addListener(listener);
        String location = Manifest.permission.ACCESS_COARSE_LOCATION;

        // location refused: the scan ends with nothing found
        manager.startPairing(activity);
        PermissionManager.getInstance().onRequestPermissionsResult(112, new String[] {location},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(1, updates.size());
        assertTrue(found.isEmpty());

        shadowOf(app).grantPermissions(location);
        manager.startPairing(activity);
        await(() -> updates.size() == 2);
        final com.draviria.remode.infrared.device.RemoteDevice blaster = found.get(0);
        assertEquals(b_2.NAME, blaster.getLabel());
        manager.addDevice(blaster);
        manager.enableDevice(blaster);
        await(() -> manager.getDeviceState(blaster) == R.string.external_ir_device_state_connected);
        assertTrue(manager.connect());

        int before = a_2.getReceived(b_2.ADDRESS).size();
        sendPowerByIr();
        List<String> received = a_2.getReceived(b_2.ADDRESS);
        assertEquals(before + 1, received.size());
        assertEquals("38000,343,171,21,22", received.get(before));

        manager.disableDevice(blaster);
        assertEquals(R.string.external_ir_device_state_not_connected, manager.getDeviceState(blaster));
        manager.removeDevice(blaster);
        assertTrue(manager.getDevices().isEmpty());
        manager.clearDevices();
    }
}
