/*
 * Registers an e-mail with the assistant controller under this install's app id, then tries the
 * same address under a second id and checks that the second try is refused. The test is its own
 * UserRegistrationListener: each callback appends a label to states, and the assertions poll that
 * list with Host.await. Afterwards the match record, keyed by the MD5 hex of the address, must
 * still hold the first app id. Cleanup unregisters the device, idles, and only then removes the
 * listener.
 */
package com.draviria.remode.assistant;

import static com.draviria.remode.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draviria.remode.Host;
import com.draviria.remode.util.AccountUtils;
import com.draviria.remode.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** An e-mail whose code another install has taken: the one try fails and the listeners reset. */
@RunWith(RobolectricTestRunner.class)
public class AssistantManagerTest implements UserRegistrationListener {

    /**
     * Holds callback labels in arrival order; the second wait reads only the newest entry.
     */
    private final List<String> states = new ArrayList<>();

    @Test
    public void anAddressAlreadyTakenIsRefused() throws Exception {
        Host.idle();
        AssistantController manager = Host.app().getAssistantController();
        String appId = AppUtils.getOrCreateAppId(Host.app());
        // Gives the key of the match record read at the end: the MD5 hex of the same address that
        // is registered.
        String hash = AccountUtils.md5Hex("jane.doe@example.com");
        manager.addUserListener(this, appId);
        manager.register("jane.doe@example.com", appId);
        // Waits up to 5000 ms for the started callback only; the first registration's later
        // callbacks are not required here.
        assertTrue(Host.await(() -> states.contains("user started"), 5000));

        manager.register("jane.doe@example.com", "another-install");
        // states already holds at least one label from the first wait, so size() - 1 is never -1
        // here.
        assertTrue(Host.await(() -> "user unregistered".equals(states.get(states.size() - 1)), 5000));
        // The refused second install leaves the record pointing at the first app id.
        assertEquals(appId, read("AssistantMatch/" + hash));

        // The database stand-in lives as long as the test run: leave it as found.
        manager.unregisterDevice(appId);
        Host.idle();
        manager.removeUserListener(this, appId);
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
