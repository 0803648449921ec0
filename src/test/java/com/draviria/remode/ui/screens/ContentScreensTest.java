package com.draviria.remode.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.draviria.remode.Host;
import com.draviria.remode.model.BaseItem;
import com.draviria.remode.model.ChannelItem;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.FragmentScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** More apps, news, help videos and FAQ, opened as SettingsActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((ChannelItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    /** Taps the grid item at position and returns the link the screen opened. */
    private static String tap(FragmentScreenActivity screen, GridView grid, int position) {
        grid.performItemClick(null, position, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static GridView open(String tag, List<String> expected) throws Exception {
        FragmentScreenActivity screen = ScreenTestSupport.open(tag, null);
        final GridView grid = (GridView) screen.findViewById(R.id.content_list);
        Host.await(() -> grid.getAdapter() != null, 3000);
        assertEquals(tag, expected, titles(grid));
        return grid;
    }

    @Test
    public void listsShowActiveItemsInOrderAndTapsOpenLinks() throws Exception {
        GridView grid = open("MoreAppsFragment", Arrays.asList("Media Player", "Photo Frame", "Screen Mirror"));
        assertEquals("https://example.com/apps/screen-mirror", tap((FragmentScreenActivity) grid.getContext(), grid, 2));
        grid = open("NewsFragment", Arrays.asList("Voice control", "Channel list editor", "Remote widget"));
        assertEquals("https://example.com/news/1", tap((FragmentScreenActivity) grid.getContext(), grid, 1));
        // A row reused for news without a description shows none.
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("", ((TextView) grid.getAdapter().getView(2, row, grid).findViewById(R.id.news_description)).getText().toString());
        // A user who last saw an older version of the help videos: the settings' "new" badge is on
        // until they are opened.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putLong("TutorialVideos", 0).commit();
        assertTrue(Host.app().getRemoteDataSource().hasNewData(BaseItem.DataType.TYPE_VIDEO));
        grid = open("HelpFragment", Arrays.asList("Connecting to your TV", "Smart bar", "Infrared setup"));
        assertEquals("https://example.com/videos/connect", tap((FragmentScreenActivity) grid.getContext(), grid, 0));
        assertFalse(Host.app().getRemoteDataSource().hasNewData(BaseItem.DataType.TYPE_VIDEO));
    }

    @Test
    public void faqFilterKeepsMatchingItemsAndOpensTheShownOne() throws Exception {
        GridView grid = open("FAQFragment", Arrays.asList("Why does the TV not appear?", "How do I allow the remote on the TV?"));
        FragmentScreenActivity screen = (FragmentScreenActivity) grid.getContext();
        EditText search = (EditText) screen.findViewById(R.id.search_faq);
        // Matches the description of the first item only.
        search.setText("wi-fi");
        assertEquals(Arrays.asList("Why does the TV not appear?"), titles(grid));
        // Matches the title of the second only; the tap opens that item, not the list's first.
        search.setText("ALLOW");
        assertEquals(Arrays.asList("How do I allow the remote on the TV?"), titles(grid));
        assertEquals("https://example.com/faq/2", tap(screen, grid, 0));
        // No match: nothing shown, nothing to open.
        search.setText("inactive");
        assertEquals(new ArrayList<String>(), titles(grid));
        search.setText("");
        assertEquals(2, titles(grid).size());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
