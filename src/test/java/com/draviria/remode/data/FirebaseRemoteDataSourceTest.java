package com.draviria.remode.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.config.payload.DeviceProfile;
import com.draviria.remode.device.DeviceType;
import com.draviria.remode.model.BaseItem;
import com.draviria.remode.model.ChannelItem;
import com.draviria.remode.model.DeviceInfo;
import com.draviria.remode.util.DeviceTypeStore;
import com.draviria.remode.util.RatingPrompt;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J20 data side, J25 content lists and badges, J27 rating threshold, against the Firebase stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteDataSourceTest {

    private RemoteApplication app;
    private RemoteDataSource source;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = (RemoteApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        source = app.getAuthManager();
    }

    @After
    public void signInAgain() {
        source.signIn(FirebaseAuth.ACCOUNT_EMAIL, FirebaseAuth.ACCOUNT_PASSWORD, null);
    }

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

    private List<String> titles(List<ChannelItem> items) {
        List<String> titles = new ArrayList<>();
        for (ChannelItem item : items) {
            titles.add(item.key + ":" + item.title);
        }
        return titles;
    }

    @Test
    public void contentListsComeOrderedWithoutInactiveAndBadgesClearOnceShown() {
        List<ChannelItem> apps = new ArrayList<>();
        source.loadApps(record(apps));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[app2:Media Player, app1:Photo Frame, app4:Screen Mirror]", titles(apps).toString());
        List<ChannelItem> videos = new ArrayList<>();
        source.loadVideos(record(videos));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[video1:Connecting to your TV, video3:Smart bar, video2:Infrared setup]", titles(videos).toString());
        List<ChannelItem> news = new ArrayList<>();
        source.loadNews(record(news));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[news2:Voice control, news1:Channel list editor]", titles(news).toString());

        // A fresh install has seen every current version; one that last saw version 0 of the news
        // gets the badge until the news are shown.
        assertFalse(source.hasNewData(BaseItem.DataType.TYPE_NEWS));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("News", 0).commit();
        source.fetchConfig(new FetchCallback() {
            @Override
            public void onSuccess() {
                events.add("fetched");
            }

            @Override
            public void onFailure() {
                events.add("fetch failed");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("fetched"));
        assertTrue(source.hasNewData(BaseItem.DataType.TYPE_NEWS));
        assertFalse(source.hasNewData(BaseItem.DataType.TYPE_FAQ));
        source.saveDataVersion(BaseItem.DataType.TYPE_NEWS);
        assertFalse(source.hasNewData(BaseItem.DataType.TYPE_NEWS));
    }

    @Test
    public void irCatalogueListsByManufacturerDownloadsIntoStoreAndCounts() throws Exception {
        List<DeviceInfo> configs = new ArrayList<>();
        source.loadIrConfigs(record(configs));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> models = new ArrayList<>();
        for (DeviceInfo info : configs) {
            models.add(info.getManufacturer() + " " + info.getModel());
        }
        assertEquals("[Alpha A100, Beta B20, Gamma G5]", models.toString());
        DeviceInfo alpha = configs.get(0);

        final List<Integer> totals = new ArrayList<>();
        final List<DeviceProfile> profiles = new ArrayList<>();
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onDownloadFailed(DeviceType deviceType) {
                events.add("failed " + deviceType);
            }

            @Override
            public void onDownloadSucceeded(DeviceType deviceType, DeviceProfile profile) {
                events.add("stored " + deviceType);
                profiles.add(profile);
            }

            @Override
            public void onDownloadCountChanged(Integer count) {
                totals.add(count);
            }
        };
        source.addDownloadListener(listener);
        source.downloadIrConfig(DeviceType.TV, alpha, listener, true);
        source.downloadIrConfig(DeviceType.CABLE_BOX, configs.get(2), listener, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[stored TV, stored CABLE_BOX]", events.subList(1, 3).toString());
        assertEquals("ir_alpha_a100", profiles.get(0).getLabel());
        assertArrayEquals(Files.readAllBytes(new File("stubs/storage/ir/tv_alpha_a100.xml").toPath()),
                DeviceTypeStore.loadData(app, DeviceType.TV));

        int total = totals.get(totals.size() - 1);
        source.incrementIrDownloadCount(alpha.getKey());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(total + 1, (int) totals.get(totals.size() - 1));
        // An entry the catalogue does not hold is not counted.
        source.incrementIrDownloadCount("no_such_config");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(total + 1, (int) totals.get(totals.size() - 1));
        source.removeDownloadListener(listener);

        List<DeviceInfo> again = new ArrayList<>();
        source.loadIrConfigs(record(again));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(alpha.getDownloadNumber() + 1, again.get(0).getDownloadNumber());

        // The database stand-in lives as long as the test run: put the counts back.
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.child("IRConfiguration").child(alpha.getKey()).child("downloadNumber").setValue((long) alpha.getDownloadNumber());
        root.child("AppConfiguration").child("downloadNumber").setValue((long) total);
    }

    @Test
    public void failedSignInGivesEmptyListsAndFailedDownloads() {
        List<DeviceInfo> configs = new ArrayList<>();
        source.loadIrConfigs(record(configs));
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> results = new ArrayList<>();
        source.signIn(FirebaseAuth.ACCOUNT_EMAIL, "wrong password", new AuthCallback() {
            @Override
            public void onResult(boolean succeeded) {
            }

            @Override
            public void onSuccess() {
                results.add("signed in");
            }

            @Override
            public void onFailure() {
                results.add("sign-in failed");
            }
        });
        assertFalse(source.isSignedIn());
        source.loadFaqs(record(new ArrayList<ChannelItem>()));
        source.downloadIrConfig(DeviceType.HIFI, configs.get(0), new DownloadListener() {
            @Override
            public void onDownloadFailed(DeviceType deviceType) {
                results.add("failed " + deviceType);
            }

            @Override
            public void onDownloadSucceeded(DeviceType deviceType, DeviceProfile profile) {
                results.add("stored " + deviceType);
            }

            @Override
            public void onDownloadCountChanged(Integer count) {
            }
        }, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[sign-in failed, failed HIFI]", results.toString());
        assertEquals("empty", events.get(events.size() - 1));
    }

    @Test
    public void remoteConfigSetsRatingThresholdAndFlags() {
        // The defaults hold a threshold of 10: the prompt stays away for nine starts.
        int shown = 0;
        for (int start = 1; start <= 12; start++) {
            if (RatingPrompt.getInstance().shouldShowRating(app)) {
                shown = shown == 0 ? start : shown;
            }
        }
        assertEquals(10, shown);
        assertTrue(source.isRateDialogEnabled());
        assertTrue(source.hasImageProvider("bing"));
        assertTrue(source.isRemoteTypeEnabled(AdPlacement.MAIN_SCREEN_BANNER, app.getString(com.draviria.R.string.ads_prefix)));
        assertFalse(source.isRemoteTypeEnabled(AdPlacement.MAIN_SCREEN_BANNER, "NO_SUCH_PREFIX_"));
    }
}
