package com.draviria.remode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draviria.remode.data.ListCallback;
import com.draviria.remode.model.ChannelItem;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Application built from the manifest signs in to the backend, and again when the session has ended. */
@RunWith(RobolectricTestRunner.class)
public class RemoteApplicationTest {

    @Test
    public void onCreateSignsInAndSignsInAgainWhenTheSessionHasEnded() {
        Host.idle();
        assertTrue(Host.app().getRemoteDataSource().isSignedIn());

        // The credentials onCreate took from the hidden strings sign in again.
        FirebaseAuth.getInstance().signOut();
        final List<String> titles = new ArrayList<>();
        Host.app().getRemoteDataSource().loadFaqs(new ListCallback<ChannelItem>() {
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
        Host.idle();
        assertEquals(2, titles.size());
        assertTrue(Host.app().getRemoteDataSource().isSignedIn());
    }
}
