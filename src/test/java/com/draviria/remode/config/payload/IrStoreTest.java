package com.draviria.remode.config.payload;

import static com.draviria.remode.config.payload.IrSendTest.key;
import static com.draviria.remode.config.payload.IrSendTest.profile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draviria.remode.device.DeviceType;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.util.DeviceTypeStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

/** J20 profile storage and J21 key mapping at store level; the profile XML parser's bad entries. */
@RunWith(RobolectricTestRunner.class)
public class IrStoreTest {

    private Context context;
    private CachedIrStore store;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        store = CachedIrStore.getInstance();
        store.clear();
        freshKeyMap();
    }

    @After
    public void tearDown() throws Exception {
        store.clear();
        freshKeyMap();
    }

    /** As at the next start of the app: the mapping is read from its file again. */
    private static void freshKeyMap() throws Exception {
        Field instance = KeyMapStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private int[] frameOf(RemoteKey key) {
        return store.getSignals(key).get(0).getFrame();
    }

    @Test
    public void profilesAreStoredEnabledAndDeleted() {
        DeviceTypeStore.saveData(context, DeviceType.TV,
                profile("TV1", key("KEY_POWEROFF", 38000, "[1,1]") + key("KEY_CHUP", 38000, "[1,2]")));
        DeviceTypeStore.saveData(context, DeviceType.CABLE_BOX,
                profile("BOX1", key("KEY_POWEROFF", 38000, "[3,3]") + key("KEY_CHUP", 38000, "[3,4]")));

        DeviceTypeStore.setEnabled(context, DeviceType.CABLE_BOX, false);
        assertTrue(store.reloadAll(context));
        assertFalse(store.getStore(DeviceType.CABLE_BOX).isEnabled());
        // a disabled profile: its keys come from the TV profile, power goes to the TV only
        assertArrayEquals(new int[] {1, 2}, frameOf(RemoteKey.KEY_CHUP));
        assertEquals(1, store.getSignals(RemoteKey.KEY_POWEROFF).size());

        DeviceTypeStore.setEnabled(context, DeviceType.CABLE_BOX, true);
        store.reloadAll(context);
        assertArrayEquals(new int[] {3, 4}, frameOf(RemoteKey.KEY_CHUP));
        assertEquals(2, store.getSignals(RemoteKey.KEY_POWEROFF).size());

        // deleted as IR setup does it
        store.removeStore(DeviceType.CABLE_BOX);
        assertTrue(DeviceTypeStore.deleteDevice(context, DeviceType.CABLE_BOX));
        assertTrue(store.reloadAll(context));
        assertArrayEquals(new int[] {1, 2}, frameOf(RemoteKey.KEY_CHUP));
        assertFalse(DeviceTypeStore.deleteDevice(context, DeviceType.CABLE_BOX));

        DeviceTypeStore.deleteAll(context);
        store.clear();
        assertFalse(store.reloadAll(context));
        assertTrue(store.getSignals(RemoteKey.KEY_CHUP).isEmpty());
    }

    @Test
    public void keyMappingIsSavedAndReset() throws Exception {
        HashMap<RemoteKey, DeviceType> mapping = store.getSignals(context);
        assertEquals(DeviceType.CABLE_BOX, mapping.get(RemoteKey.KEY_CHUP));
        mapping.put(RemoteKey.KEY_CHUP, DeviceType.TV);
        mapping.put(RemoteKey.KEY_MENU, DeviceType.MEDIA);
        store.putSignals(context, mapping);

        freshKeyMap();
        assertEquals(DeviceType.TV, store.resolveType(context, RemoteKey.KEY_CHUP));
        assertEquals(DeviceType.MEDIA, store.resolveType(context, RemoteKey.KEY_MENU));

        // reset, then confirm
        store.clearStore(context);
        store.putSignals(context, store.getSignals(context));
        freshKeyMap();
        assertEquals(DeviceType.CABLE_BOX, store.resolveType(context, RemoteKey.KEY_CHUP));
        assertEquals(DeviceType.TV, store.resolveType(context, RemoteKey.KEY_MENU));

        // an unreadable mapping file leaves the defaults
        FileOutputStream out = context.openFileOutput("infraredKeySetup", Context.MODE_PRIVATE);
        out.write("not a mapping".getBytes());
        out.close();
        freshKeyMap();
        assertEquals(DeviceType.CABLE_BOX, store.resolveType(context, RemoteKey.KEY_CHUP));
    }

    @Test
    public void profileXmlKeepsTheKeysReadBeforeABadEntry() {
        DeviceProfile parsed = new DeviceProfile(true);
        parsed.parseXml(profile("M1", key("KEY_MENU", 38000, "[1, x, 3]") + key("KEY_UP", 36000, "4,5")
                + key("", 38000, "[9]") + key("KEY_NO_SUCH", 38000, "[6]") + key("KEY_DOWN", 38000, "[7]")));

        assertEquals("Acme", parsed.getManufacturer());
        assertEquals("M1", parsed.getModel());
        assertArrayEquals(new int[] {1, 0, 3}, parsed.getKeyPattern(RemoteKey.KEY_MENU).getFrame());
        assertEquals(36000, parsed.getKeyPattern(RemoteKey.KEY_UP).getFrequency());
        assertArrayEquals(new int[] {4, 5}, parsed.getKeyPattern(RemoteKey.KEY_UP).getFrame());
        assertFalse(parsed.hasKeyPattern(RemoteKey.KEY_DOWN));
    }
}
