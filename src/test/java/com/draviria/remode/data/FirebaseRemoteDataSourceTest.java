/*
 * Exercises the remote data source that the application provides, through a download count for an
 * unknown config id and a sign-in with a wrong password. The helper listeners write every callback
 * as short text into one shared events list, so each test compares a sequence of callbacks rather
 * than single values. Host.idle runs the queued work between calls. After each test the fixed
 * account signs in again, so every test starts signed in.
 */
package com.draviria.remode.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.draviria.remode.Host;
import com.draviria.remode.config.payload.DeviceProfile;
import com.draviria.remode.device.DeviceType;
import com.draviria.remode.model.ChannelItem;
import com.draviria.remode.model.DeviceInfo;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The backend's branches that no screen reaches: a failed sign-in, a count for an entry the IR catalogue lacks. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteDataSourceTest {

    private RemoteDataSource source;
    /**
     * Shared by every listener the helpers create, in the order the callbacks arrive.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Idles before fetching the source so that work queued at application start has run.
        Host.idle();
        source = Host.app().getRemoteDataSource();
    }

    @After
    public void signInAgain() {
        // Passes a null callback because the result of this sign-in is not checked.
        source.signIn(FirebaseAuth.ACCOUNT_EMAIL, FirebaseAuth.ACCOUNT_PASSWORD, null);
    }

    /**
     * On a load, copies the items into the given list and logs "loaded N" with the item count; an
     * empty load logs "empty" and adds nothing.
     */
    private <T> ListCallback<T> record(final List<T> into) {
        return new ListCallback<T>() {
            @Override
            public void onLoaded(List<T> items) {
                into.addAll(items);
                events.add("loaded " + items.size());
            }

            @Override
            public void onEmpty() {
                events.add("empty");
            }
        };
    }

    /** Records downloads as "stored TYPE" / "failed TYPE" and the catalogue's total as "total N". */
    private DownloadListener downloads() {
        return new DownloadListener() {
            @Override
            public void onDownloadFailed(DeviceType deviceType) {
                events.add("failed " + deviceType);
            }

            @Override
            public void onDownloadSucceeded(DeviceType deviceType, DeviceProfile profile) {
                events.add("stored " + deviceType);
            }

            @Override
            public void onDownloadCountChanged(Integer count) {
                events.add("total " + count);
            }
        };
    }

    @Test
    public void anEntryTheCatalogueDoesNotHoldIsNotCounted() {
        DownloadListener listener = downloads();
        source.addDownloadListener(listener);
        Host.idle();
        // After the listener is added and the queue has run, the newest event is taken as the
        // current total; incrementing an unknown id must leave it the newest.
        String total = events.get(events.size() - 1);
        source.incrementIrDownloadCount("no_such_config");
        Host.idle();
        assertEquals(total, events.get(events.size() - 1));
        // Removes the listener so its callbacks stop adding events.
        source.removeDownloadListener(listener);
    }

    @Test
    public void failedSignInGivesEmptyListsAndFailedDownloads() {
        List<DeviceInfo> configs = new ArrayList<>();
        // Loads the configs while still signed in; the first of them, configs.get(0), is the entry
        // downloaded later.
        source.loadIrConfigs(record(configs));
        Host.idle();
        // onResult stays empty, so only onSuccess and onFailure show up in events.
        source.signIn(FirebaseAuth.ACCOUNT_EMAIL, "wrong password", new AuthCallback() {
            @Override
            public void onResult(boolean succeeded) {
            }

            @Override
            public void onSuccess() {
                events.add("signed in");
            }

            @Override
            public void onFailure() {
                events.add("sign-in failed");
            }
        });
        assertFalse(source.isSignedIn());
        source.loadFaqs(record(new ArrayList<ChannelItem>()));
        // Passes a fresh downloads() listener directly rather than registering one, so only this
        // download's outcome is recorded.
        source.downloadIrConfig(DeviceType.HIFI, configs.get(0), downloads(), true);
        Host.idle();
        // Traced in order: "loaded 3" comes from the earlier config load, "sign-in failed" from
        // the wrong password, "empty" from the FAQ load, and "failed HIFI" from the download.
        assertEquals("[loaded 3, sign-in failed, empty, failed HIFI]", events.toString());
    }
}
