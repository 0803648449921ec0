package com.draviria.remode.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.util.AccountUtils;
import com.draviria.remode.util.AppUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** J30/J31: voice-assistant pairing through the app's AssistantController and the database stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssistantManagerTest implements DeviceRegistrationListener, UserRegistrationListener {

    private RemoteApplication app;
    private AssistantController manager;
    private String appId;
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        app = (RemoteApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        manager = app.getDataStore();
        appId = AppUtils.getOrCreateAppId(app);
    }

    static DatabaseReference db(String path) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        for (String segment : path.split("/")) {
            ref = ref.child(segment);
        }
        return ref;
    }

    /** The value at path now (the stand-in answers on the main thread, after the caller's code). */
    static Object read(String path) {
        final Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private String last() {
        return states.isEmpty() ? "" : states.get(states.size() - 1);
    }

    private boolean lastIs(final String prefix) throws Exception {
        return await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return last().startsWith(prefix);
            }
        });
    }

    @Test
    public void userRegistersByMailHashAndUnregisters() throws Exception {
        String hash = AccountUtils.md5Hex("jane.doe@example.com");
        manager.addUserListener(this, appId);
        manager.register("  Jane.Doe@Example.COM ", appId);
        assertTrue(lastIs("user started"));
        assertEquals(appId, read("AssistantMatch/" + hash));
        assertEquals(hash, read("AssistantUser/" + appId + "/phrase"));

        db("AssistantUser/" + appId + "/userID").setValue("user-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user registered", last());

        // The same address again: its code is taken, so the one try fails and listeners reset.
        manager.register("jane.doe@example.com", "another-install");
        assertTrue(lastIs("user unregistered"));
        assertEquals(appId, read("AssistantMatch/" + hash));

        states.clear();
        manager.unregisterDevice(appId);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user unregistered", last());
        assertNull(read("AssistantUser/" + appId));
        assertNull(read("AssistantMatch/" + hash));
        manager.removeUserListener(this, appId);
    }

    @Override
    public void onRegistrationStarted(String phrase) {
        states.add("code " + phrase);
    }

    @Override
    public void onDeviceRegistered() {
        states.add("device registered");
    }

    @Override
    public void onDeviceUnregistered() {
        states.add("device unregistered");
    }

    @Override
    public void onUserRegistrationStarted() {
        states.add("user started");
    }

    @Override
    public void onUserRegistered() {
        states.add("user registered");
    }

    @Override
    public void onUserUnregistered() {
        states.add("user unregistered");
    }
}
