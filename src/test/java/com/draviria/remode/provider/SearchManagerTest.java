/*
 * Runs logo searches through SearchManager against a SearchStandIn server, whose URL reaches the
 * code through the system property remode.search.url. The property is set before each test and
 * cleared after it. The server holds one photo for "arte": "Arte" is answered by Bing after Google
 * finds nothing, and a query with no photo ends in onNoResults. The server's request log confirms
 * the order, first Google with the plain query and then Bing with " logo" appended.
 */
package com.draviria.remode.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import com.draviria.remode.Host;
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

/** The logo search's fallback to Bing, and no result anywhere (Google's answer: ChannelEditorTest). */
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
        // Clears the property before stopping the server, so nothing else in the same JVM finds it
        // pointing at a stopped server.
        System.clearProperty("remode.search.url");
        standIn.stop();
    }

    @Test
    public void searchFallsBackToBingThenToNone() throws Exception {
        standIn.addPhoto("arte", 0x00897B);
        SearchManager manager = SearchManager.getInstance(RuntimeEnvironment.getApplication());

        // A photo only: Google (clipart) has nothing, Bing's results with their thumbnails are shown.
        assertEquals("Bing " + standIn.getImageUrl("arte") + " " + standIn.getImageUrl("arte") + "?thumb",
                search(manager, "Arte"));
        // Nothing anywhere.
        assertEquals("none", search(manager, "Nothing here"));
        // Each search asks Google first and then Bing, four requests for two queries; only Bing's
        // query gains " logo".
        assertEquals(Arrays.asList("google Arte", "bing Arte logo",
                "google Nothing here", "bing Nothing here logo"), standIn.getRequests());
    }

    /** Runs a search as the image-search screen does and returns what its callback got. */
    private static String search(SearchManager manager, String query) throws Exception {
        // Collects the callback's answer; only the first entry is returned.
        final List<String> answer = new ArrayList<>();
        manager.search(query, new SearchCallback() {
            @Override
            public void onResults(List<ImageResult> results, String provider) {
                StringBuilder text = new StringBuilder(provider);
                for (ImageResult result : results) {
                    // The first result follows the provider name after a space, and later ones
                    // after ", ". For example, "Bing" becomes "Bing <image> <thumb>", because its
                    // length then exceeds the provider name's.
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
        // Waits up to 10000 ms for either callback, and fails with "search answered" if none
        // comes.
        assertTrue("search answered", Host.await(() -> !answer.isEmpty(), 10000));
        return answer.get(0);
    }
}
