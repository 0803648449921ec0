package com.draviria.remode.config.payload;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.draviria.remode.Host;
import com.draviria.remode.device.DeviceType;
import com.draviria.remode.device.RemoteKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/** The key mapping's error path, beside the key-setup screen (IrScreensTest): an unreadable mapping file. */
@RunWith(RobolectricTestRunner.class)
public class IrStoreTest {

    @Test
    public void anUnreadableMappingFileLeavesTheDefaults() throws Exception {
        Context context = Host.app();
        try (FileOutputStream out = context.openFileOutput("infraredKeySetup", Context.MODE_PRIVATE)) {
            out.write("not a mapping".getBytes());
        }
        // As at the next start of the app: the mapping is read from its file again.
        Host.freshProcess();
        assertEquals(DeviceType.CABLE_BOX, CachedIrStore.getInstance().resolveType(context, RemoteKey.KEY_CHUP));
    }
}
