package com.draviria.remode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviria.remode.data.ListCallback;
import com.draviria.remode.model.ChannelItem;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J01: the Application built from the manifest creates every service and signs in to the backend. */
@RunWith(RobolectricTestRunner.class)
public class RemoteApplicationTest {

    @Test
    public void onCreateBuildsServicesAndSignsIn() {
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getBackendService());
        assertNotNull(app.getBilling());
        assertNotNull(app.getDataStore());
        assertNotNull(app.getSmartBarController());
        assertNotNull(app.getPadController());
        assertNotNull(app.getRepository());
        assertNotNull(app.getMemoryCache());
        assertTrue(app.getAuthManager().isSignedIn());

        // The credentials onCreate took from the hidden strings sign in again when the session
        // has ended.
        FirebaseAuth.getInstance().signOut();
        final List<String> titles = new ArrayList<>();
        app.getAuthManager().loadFaqs(new ListCallback<ChannelItem>() {
            @Override
            public void onLoaded(List<ChannelItem> items) {
                for (ChannelItem item : items) {
                    titles.add(item.title);
                }
            }

            @Override
            public void onEmpty() {
                titles.add("empty");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, titles.size());
        assertTrue(app.getAuthManager().isSignedIn());
    }
}
