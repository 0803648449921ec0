package com.draviria.remode.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J12/J13: channel rows through content://…/channels, written as the channel editor writes them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void channelsAreAddedEditedReorderedAndDeleted() {
        byte[] logo = ImageLoader.toPngBytes(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        insert("BBC One", "1", 0, logo);
        insert("CNN", "12", 1, null);
        insert("MTV", "25", 2, null);

        // Edit as the editor does: by _id, new name and number, logo set; another row's logo cleared.
        ContentValues values = new ContentValues();
        values.put("channel_id", "CNN International");
        values.put("channel_list_number", "13");
        values.put("channel_logo", logo);
        assertEquals(1, resolver.update(ChannelProvider.contentUri, values, "_id=?", new String[] {id("CNN")}));
        values = new ContentValues();
        values.putNull("channel_logo");
        assertEquals(1, resolver.update(Uri.withAppendedPath(ChannelProvider.contentUri, id("BBC One")), values, null, null));

        // Drag the last channel to the top; orders are rewritten.
        AppUtils.moveChannel(context, 2, 0);
        assertEquals(Arrays.asList("0 MTV 25", "1 BBC One 1", "2 CNN International 13"), rows());
        assertArrayEquals(logo, logo("CNN International"));
        assertNull(logo("BBC One"));

        // Delete as the editor does: move to the end, then delete the row.
        String bbc = id("BBC One");
        AppUtils.moveChannel(context, 1, 2);
        assertEquals(1, resolver.delete(ChannelProvider.contentUri, "_id=?", new String[] {bbc}));
        assertEquals(Arrays.asList("0 MTV 25", "1 CNN International 13"), rows());

        // A single-row URI takes no insert, and an unknown path is refused.
        try {
            resolver.insert(Uri.withAppendedPath(ChannelProvider.contentUri, id("MTV")), new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.query(Uri.parse("content://com.draviria.remode.provider.ChannelProvider/programs"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(2, rows().size());
    }

    private void insert(String name, String number, int order, byte[] logo) {
        ContentValues values = new ContentValues();
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_order", order);
        values.put("channel_logo", logo);
        resolver.insert(ChannelProvider.contentUri, values);
    }

    private String id(String name) {
        try (Cursor c = resolver.query(ChannelProvider.contentUri, new String[] {"_id"}, "channel_id=?", new String[] {name}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private byte[] logo(String name) {
        try (Cursor c = resolver.query(Uri.withAppendedPath(ChannelProvider.contentUri, id(name)), null, null, null, null)) {
            c.moveToFirst();
            return c.getBlob(c.getColumnIndex("channel_logo"));
        }
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(ChannelProvider.contentUri, null, null, null, "channel_order")) {
            while (c.moveToNext()) {
                rows.add(c.getInt(c.getColumnIndex("channel_order")) + " " + c.getString(c.getColumnIndex("channel_id"))
                        + " " + c.getString(c.getColumnIndex("channel_list_number")));
            }
        }
        return rows;
    }
}
