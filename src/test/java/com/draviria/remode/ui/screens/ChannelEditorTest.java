package com.draviria.remode.ui.screens;

import static com.draviria.remode.Host.app;
import static com.draviria.remode.Host.await;
import static com.draviria.remode.Host.freshProcess;
import static com.draviria.remode.Host.idle;
import static com.draviria.remode.ui.UiHost.launch;
import static com.draviria.remode.ui.UiHost.launcher;
import static com.draviria.remode.ui.UiHost.open;
import static com.draviria.remode.ui.UiHost.pastTutorial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draviria.remode.phone.R;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.remode.ui.TVRemoteActivity;
import com.draviria.standin.search.SearchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The channel editor as the main screen opens it: its new-channel button, or a long-pressed grid row. */
@RunWith(RobolectricTestRunner.class)
public class ChannelEditorTest {

    private SearchStandIn search;
    private TVRemoteActivity remote;

    @Before
    public void launchRemote() throws Exception {
        freshProcess();
        pastTutorial();
        remote = launch(launcher());
    }

    @After
    public void stopSearch() {
        if (search != null) {
            search.stop();
        }
        System.clearProperty("remode.search.url");
    }

    /** A channel cursor's rows in its order: "name/TV number", "+logo" where one is stored, "#" and the list position. */
    private static List<String> rows(Cursor c) {
        List<String> rows = new ArrayList<>();
        for (c.moveToPosition(-1); c.moveToNext(); ) {
            rows.add(c.getString(c.getColumnIndex("channel_id")) + "/" + c.getString(c.getColumnIndex("channel_list_number"))
                    + (c.isNull(c.getColumnIndex("channel_logo")) ? "" : "+logo") + "#" + c.getInt(c.getColumnIndex("channel_order")));
        }
        return rows;
    }

    private static List<String> stored() {
        try (Cursor c = app().getContentResolver().query(ChannelProvider.contentUri, null, null, null, "channel_order")) {
            return rows(c);
        }
    }

    /** Waits until the database holds these rows at list positions 0..n-1: a save's reordering has ended. */
    private static boolean awaitRows(final String... expected) throws Exception {
        List<String> numbered = new ArrayList<>();
        for (int i = 0; i < expected.length; i++) {
            numbered.add(expected[i] + "#" + i);
        }
        return await(() -> stored().equals(numbered), 5000);
    }

    /** Opens the editor from the remote: a long press on the grid row showing name, or for null the new-channel button. */
    private FragmentScreenActivity editor(String name) throws Exception {
        if (name == null) {
            remote.findViewById(R.id.main_control_panel_new_chanel_button).performClick();
        } else {
            GridView grid = (GridView) remote.findViewById(R.id.channel_grid);
            int[] row = {-1};
            // once the grid has reloaded after the last save: it shows the rows the database holds
            assertTrue(await(() -> {
                List<String> shown = rows(((CursorAdapter) grid.getAdapter()).getCursor());
                for (int i = 0; i < shown.size(); i++) {
                    row[0] = shown.get(i).startsWith(name + "/") ? i : row[0];
                }
                return row[0] >= 0 && shown.equals(stored());
            }, 5000));
            assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, row[0], grid.getAdapter().getItemId(row[0])));
        }
        return open(remote, FragmentScreenActivity.class, null);
    }

    private static FragmentScreenActivity fill(FragmentScreenActivity screen, String name, String tvNumber, String position) {
        ((TextView) screen.findViewById(R.id.new_chanel_name_textfield)).setText(name);
        ((TextView) screen.findViewById(R.id.new_chanel_tv_position)).setText(tvNumber);
        ((TextView) screen.findViewById(R.id.new_chanel_program_position)).setText(position);
        return screen;
    }

    @Test
    public void addEditAndDeleteChannels() throws Exception {
        // An empty name is refused with the error dialog; nothing is saved.
        FragmentScreenActivity screen = fill(editor(null), "", "7", "");
        screen.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG"));
        assertFalse(screen.isFinishing());
        assertFalse(screen.findViewById(R.id.new_channel_fragment_delete_button).isEnabled());

        // New channels: appended, or placed at the typed list position.
        fill(editor(null), "BBC One", "101", "").findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(awaitRows("BBC One/101"));
        fill(editor(null), "Sky News", "501", "").findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(awaitRows("BBC One/101", "Sky News/501"));
        screen = fill(editor(null), "CNN", "202", "1");
        screen.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(awaitRows("CNN/202", "BBC One/101", "Sky News/501"));

        // Edit: the form shows the channel; a new name, number and position (past the end: last) are saved.
        screen = editor("CNN");
        assertEquals("CNN", ((TextView) screen.findViewById(R.id.new_chanel_name_textfield)).getText().toString());
        assertEquals("1", ((TextView) screen.findViewById(R.id.new_chanel_program_position)).getText().toString());
        assertTrue(screen.findViewById(R.id.new_channel_fragment_delete_button).isEnabled());
        fill(screen, "CNN International", "203", "99").findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(awaitRows("BBC One/101", "Sky News/501", "CNN International/203"));

        // Delete: the row goes and the order closes up.
        editor("BBC One").findViewById(R.id.new_channel_fragment_delete_button).performClick();
        assertTrue(awaitRows("Sky News/501", "CNN International/203"));
        fill(editor(null), "MTV", "30", "").findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(awaitRows("Sky News/501", "CNN International/203", "MTV/30"));
    }

    @Test
    public void logoFromWebSearchIsSavedAndLongPressClearsIt() throws Exception {
        search = SearchStandIn.start("127.0.6.3", 0);
        System.setProperty("remode.search.url", search.getUrl());

        // The icon opens the image search for the typed name; Google's logos from the stand-in are listed.
        FragmentScreenActivity screen = fill(editor(null), "Sky News", "501", "");
        screen.findViewById(R.id.tv_channels_icon).performClick();
        idle();
        final GridView grid = (GridView) screen.findViewById(R.id.search_result_grid);
        assertNotNull(grid);
        assertTrue(await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 5000));
        assertEquals("Sky News", ((TextView) screen.findViewById(R.id.search_edit_text)).getText().toString());
        assertEquals(screen.getString(R.string.image_search_engine, "Google"),
                ((TextView) screen.findViewById(R.id.image_websearch_engine_text)).getText().toString());

        // A pick returns to the editor with that image as the icon; saving stores it.
        grid.performItemClick(null, 0, 0);
        idle();
        final ImageButton icon = (ImageButton) screen.findViewById(R.id.tv_channels_icon);
        assertEquals("Sky News", ((TextView) screen.findViewById(R.id.new_chanel_name_textfield)).getText().toString());
        assertTrue(await(() -> icon.getDrawable() != null, 5000));
        screen.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(awaitRows("Sky News/501+logo"));

        // A long press on the icon of a channel with a logo clears it.
        screen = editor("Sky News");
        assertTrue(screen.findViewById(R.id.tv_channels_icon).performLongClick());
        screen.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(awaitRows("Sky News/501"));
        // Without a logo the long press is not taken.
        assertFalse(editor("Sky News").findViewById(R.id.tv_channels_icon).performLongClick());
    }
}
