package com.draviria.remode.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviria.remode.model.ImageResult;
import com.draviria.standin.search.SearchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J14: logo search through SearchManager, Google first, then Bing, against the search stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchManagerTest {

    private SearchStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = SearchStandIn.start("127.0.4.2", 0);
        System.setProperty("remode.search.url", standIn.getUrl());
    }

    @After
    public void stopStandIn() {
        System.clearProperty("remode.search.url");
        standIn.stop();
    }

    @Test
    public void searchAsksGoogleThenBing() throws Exception {
        standIn.addPhoto("arte", 0x00897B);
        SearchManager manager = SearchManager.getInstance(RuntimeEnvironment.getApplication());

        // Google's clipart search finds it; Bing is not asked.
        assertEquals("Google " + standIn.getImageUrl("bbc-one") + " " + standIn.getImageUrl("bbc-one")
                + ", " + standIn.getImageUrl("bbc-two") + " " + standIn.getImageUrl("bbc-two"), search(manager, "BBC One"));
        // A photo only: Google (clipart) has nothing, Bing's results with their thumbnails are shown.
        assertEquals("Bing " + standIn.getImageUrl("arte") + " " + standIn.getImageUrl("arte") + "?thumb",
                search(manager, "Arte"));
        // Nothing anywhere.
        assertEquals("none", search(manager, "Nothing here"));
        assertEquals(Arrays.asList("google BBC One", "google Arte", "bing Arte logo",
                "google Nothing here", "bing Nothing here logo"), standIn.getRequests());
    }

    /** Runs a search as the image-search screen does and returns what its callback got. */
    private static String search(SearchManager manager, String query) throws InterruptedException {
        final List<String> answer = new ArrayList<>();
        manager.search(query, new SearchCallback() {
            @Override
            public void onResults(List<ImageResult> results, String provider) {
                StringBuilder text = new StringBuilder(provider);
                for (ImageResult result : results) {
                    text.append(text.length() > provider.length() ? ", " : " ")
                            .append(result.getImageURL()).append(" ").append(result.getThumbURL());
                }
                answer.add(text.toString());
            }

            @Override
            public void onNoResults() {
                answer.add("none");
            }
        });
        for (long end = System.currentTimeMillis() + 10000; answer.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("search answered", !answer.isEmpty());
        return answer.get(0);
    }
}
