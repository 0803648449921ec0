package com.draviria.remode.config.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draviria.remode.ConsumerIrHost;
import com.draviria.remode.RemoteApplication;
import com.draviria.remode.config.IrType;
import com.draviria.remode.device.DeviceType;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.ir.transmit.IrTransmitter;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.service.backend.InfraRedBackend;
import com.draviria.remode.util.DeviceTypeStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.HashMap;

/** J22 (built-in emitter), J21 mapping as sent, J19 emitter rule: the controller BaseApplication builds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsumerIrHost.class)
public class IrSendTest {

    /** The profile XML as the catalogue serves it; at 38 kHz a count is 26 µs, at 30 kHz 33 µs. */
    public static byte[] profile(String model, String keys) {
        return ("<configuration device_manufacturer=\"Acme\" device_model=\"" + model + "\">" + keys
                + "</configuration>").getBytes();
    }

    public static String key(String name, int frequency, String frame) {
        return "<key key=\"" + name + "\" frequency=\"" + frequency
                + "\" period=\"0\" periodTolerance=\"0\" repeatCount=\"1\" altName=\"\">" + frame + "</key>";
    }

    private RemoteApplication app;

    @Before
    public void setUp() {
        app = (RemoteApplication) RuntimeEnvironment.getApplication();
        CachedIrStore.getInstance().clear();
        CachedIrStore.getInstance().clearStore(app);
    }

    @After
    public void tearDown() {
        CachedIrStore.getInstance().clear();
        CachedIrStore.getInstance().clearStore(app);
    }

    private ConsumerIrHost emitter() {
        return Shadow.extract(app.getSystemService(Context.CONSUMER_IR_SERVICE));
    }

    @Test
    public void storedProfileKeysGoOutThroughBuiltInEmitter() throws Exception {
        DeviceTypeStore.saveData(app, DeviceType.TV, profile("TV1", key("KEY_POWEROFF", 38000, "[343,171,21,22]")
                + key("KEY_MENU", 38000, "[10,20]") + key("KEY_VOLUP", 56000, "[5,6]")));
        DeviceTypeStore.saveData(app, DeviceType.CABLE_BOX, profile("BOX1", key("KEY_MENU", 38000, "[30,40]")));
        CachedIrStore store = (CachedIrStore) app.getBilling().getProvider();
        HashMap<RemoteKey, DeviceType> mapping = store.getSignals(app);
        mapping.put(RemoteKey.KEY_MENU, DeviceType.CABLE_BOX);
        store.putSignals(app, mapping);

        InfraRedBackend backend = new InfraRedBackend(app);
        backend.connect(RemoteDevice.getIRDevice());
        backend.sendKey(RemoteKey.KEY_POWEROFF);
        backend.sendKey(RemoteKey.KEY_MENU);
        // the hi-fi slot has no profile: the TV's code goes out, at the emitter's lowest carrier
        backend.sendKey(RemoteKey.KEY_VOLUP);
        // IR setup's power test
        app.getBilling().sendSignal(store.getStore(DeviceType.TV).getKeyPattern(RemoteKey.KEY_POWEROFF));

        assertEquals(Arrays.asList("38000:[8918, 4446, 546, 572]", "38000:[780, 1040]", "30000:[165, 198]",
                "38000:[8918, 4446, 546, 572]"), emitter().getTransmitted());
    }

    @Test
    public void builtInEmitterIsPickedOnlyWhenThePhoneHasOne() {
        assertTrue(app.getBilling().isConnected());
        assertEquals(IrType.INTERNAL, app.getBilling().getType());
        emitter().emitter = false;
        assertNull(IrTransmitter.create(app));
    }
}
