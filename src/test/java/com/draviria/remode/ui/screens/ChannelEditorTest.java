package com.draviria.remode.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draviria.remode.Host;
import com.draviria.remode.phone.R;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.ui.FragmentScreenActivity;
import com.draviria.standin.search.SearchStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J13/J14: the channel editor as the main screen opens it (new, or a long-pressed channel). */
@RunWith(RobolectricTestRunner.class)
public class ChannelEditorTest {

    private SearchStandIn search;

    @After
    public void stopSearch() {
        if (search != null) {
            search.stop();
        }
        System.clearProperty("remode.search.url");
    }

    /** Rows as "name/tv number" in list order, a "+logo" suffix where a logo is stored. */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        Cursor c = Host.app().getContentResolver().query(ChannelProvider.contentUri, null, null, null,
                "channel_order");
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("channel_id")) + "/" + c.getString(c.getColumnIndex("channel_list_number"))
                    + (c.isNull(c.getColumnIndex("channel_logo")) ? "" : "+logo"));
        }
        c.close();
        return rows;
    }

    private static boolean awaitRows(final List<String> expected) throws Exception {
        return Host.await(() -> rows().equals(expected), 5000);
    }

    /** The arguments TVRemoteActivity passes for a long-pressed channel at position. */
    private static Bundle editArgs(int position) {
        Cursor c = Host.app().getContentResolver().query(ChannelProvider.contentUri, null, null, null,
                "channel_order");
        c.moveToPosition(position);
        Bundle extras = new Bundle();
        extras.putInt("channel_id", c.getInt(c.getColumnIndex("_id")));
        extras.putString("channel_tv_pos", c.getString(c.getColumnIndex("channel_list_number")));
        extras.putInt("channel_remote_pos", c.getInt(c.getColumnIndex("channel_order")));
        extras.putString("channel_name", c.getString(c.getColumnIndex("channel_id")));
        extras.putByteArray("channel_icon", c.getBlob(c.getColumnIndex("channel_logo")));
        c.close();
        return extras;
    }

    private static FragmentScreenActivity fill(Bundle args, String name, String tvNumber, String position) {
        FragmentScreenActivity screen = ScreenTestSupport.open("ChannelFragment", args);
        ((TextView) screen.findViewById(R.id.new_chanel_name_textfield)).setText(name);
        ((TextView) screen.findViewById(R.id.new_chanel_tv_position)).setText(tvNumber);
        ((TextView) screen.findViewById(R.id.new_chanel_program_position)).setText(position);
        return screen;
    }

    @Test
    public void addEditAndDeleteChannels() throws Exception {
        // An empty name is refused with the error dialog; nothing is saved.
        FragmentScreenActivity screen = fill(null, "", "7", "");
        screen.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG"));
        assertFalse(screen.isFinishing());
        assertFalse(screen.findViewById(R.id.new_channel_fragment_delete_button).isEnabled());

        // New channels: appended, or placed at the typed list position.
        fill(null, "BBC One", "101", "").findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(awaitRows(Arrays.asList("BBC One/101")));
        fill(null, "Sky News", "501", "").findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(awaitRows(Arrays.asList("BBC One/101", "Sky News/501")));
        screen = fill(null, "CNN", "202", "1");
        screen.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(awaitRows(Arrays.asList("CNN/202", "BBC One/101", "Sky News/501")));

        // Edit: the form shows the channel; a new name, number and position (past the end: last) are saved.
        screen = ScreenTestSupport.open("ChannelFragment", editArgs(0));
        assertEquals("CNN", ((TextView) screen.findViewById(R.id.new_chanel_name_textfield)).getText().toString());
        assertEquals("1", ((TextView) screen.findViewById(R.id.new_chanel_program_position)).getText().toString());
        assertTrue(screen.findViewById(R.id.new_channel_fragment_delete_button).isEnabled());
        fill(editArgs(0), "CNN International", "203", "99").findViewById(R.id.new_channel_fragment_ok_button)
                .performClick();
        assertTrue(awaitRows(Arrays.asList("BBC One/101", "Sky News/501", "CNN International/203")));

        // Delete: the row goes and the order closes up.
        ScreenTestSupport.open("ChannelFragment", editArgs(0)).findViewById(R.id.new_channel_fragment_delete_button)
                .performClick();
        assertTrue(awaitRows(Arrays.asList("Sky News/501", "CNN International/203")));
        fill(null, "MTV", "30", "").findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(awaitRows(Arrays.asList("Sky News/501", "CNN International/203", "MTV/30")));
    }

    @Test
    public void logoFromWebSearchIsSavedAndLongPressClearsIt() throws Exception {
        search = SearchStandIn.start("127.0.6.3", 0);
        System.setProperty("remode.search.url", search.getUrl());

        // The icon opens the image search for the typed name; the stand-in's logos are listed.
        FragmentScreenActivity screen = fill(null, "Sky News", "501", "");
        screen.findViewById(R.id.tv_channels_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final GridView grid = (GridView) screen.findViewById(R.id.search_result_grid);
        assertNotNull(grid);
        assertTrue(Host.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 5000));
        assertEquals("Sky News", ((TextView) screen.findViewById(R.id.search_edit_text)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.image_websearch_engine_text)).getText().length() > 0);

        // A pick returns to the editor with that image as the icon; saving stores it.
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        final ImageButton icon = (ImageButton) screen.findViewById(R.id.tv_channels_icon);
        assertEquals("Sky News", ((TextView) screen.findViewById(R.id.new_chanel_name_textfield)).getText().toString());
        assertTrue(Host.await(() -> icon.getDrawable() != null, 5000));
        screen.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(awaitRows(Arrays.asList("Sky News/501+logo")));

        // A long press on the icon of a channel with a logo clears it.
        screen = ScreenTestSupport.open("ChannelFragment", editArgs(0));
        assertTrue(screen.findViewById(R.id.tv_channels_icon).performLongClick());
        screen.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        assertTrue(awaitRows(Arrays.asList("Sky News/501")));
        // Without a logo the long press is not taken.
        screen = ScreenTestSupport.open("ChannelFragment", editArgs(0));
        assertFalse(screen.findViewById(R.id.tv_channels_icon).performLongClick());
    }
}
