/*
 * Checks two refusals of ChannelProvider through the application's content resolver: an insert on
 * a single-row URI and a query on an unknown path both throw IllegalArgumentException. The one
 * channel added beforehand must remain the only channel afterwards.
 */
package com.draviria.remode.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.draviria.remode.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel provider's refusals (the editor's writes: ChannelEditorTest). */
@RunWith(RobolectricTestRunner.class)
public class ChannelProviderTest {

    @Test
    public void aSingleRowTakesNoInsertAndAnUnknownPathIsRefused() {
        ContentResolver resolver = Host.app().getContentResolver();
        Host.addChannel("MTV", "25", 0);
        try {
            // contentUri with "/1" appended addresses a single row; fail() runs only if the insert
            // returns.
            resolver.insert(Uri.withAppendedPath(ChannelProvider.contentUri, "1"), new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // "programs" is a path the provider does not match.
            resolver.query(Uri.parse("content://com.draviria.remode.provider.ChannelProvider/programs"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Still exactly one channel, so neither refused call changed the table.
        assertEquals(1, Host.channels().size());
    }
}
