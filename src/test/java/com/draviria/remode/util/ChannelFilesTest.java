/*
 * Exercises channel export and import in the phone's channel folder. An export picks a free file
 * name, an import either appends after the existing channels or replaces them, and a truncated
 * file is rejected while the channel list stays as it was. A second test reads a .seix service
 * list both from the folder and from a content URI offered by a provider; resolveFileName copies
 * the URI's file into the folder before the import reads it by name. The folder is emptied before
 * and after each test because other tests use it too.
 */
package com.draviria.remode.util;

import static com.draviria.remode.Host.addChannel;
import static com.draviria.remode.Host.channels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.draviria.remode.provider.ChannelProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Channel import and export branches beside the settings' ones (SettingsActivityTest): export names,
 * append mode, broken files, .seix files from the folder and opened by content URI.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelFilesTest {

    /**
     * Three services: the second name has spaces around it and the third has no rcn. countChannels
     * counts all three, while an import keeps only the two with a number, names trimmed.
     */
    private static final String SEIX = "<?xml version=\"1.0\"?><service_list><digital_services>"
            + "<digital_service name=\"Das Erste\" rcn=\"1\"/><digital_service name=\" ZDF \" rcn=\"2\"/>"
            + "<digital_service name=\"No number\"/></digital_services></service_list>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The folder path from ChannelStorage; the importer reads files from here by name.
     */
    private final File dir = new File(ChannelStorage.CHANNEL_DIR);

    /** The folder is the phone's, shared with the settings' export (SettingsActivityTest). */
    @Before
    @After
    public void emptyChannelFolder() throws IOException {
        // mkdirs comes first because listFiles returns null for a folder that does not exist yet.
        dir.mkdirs();
        for (File file : dir.listFiles()) {
            Files.delete(file.toPath());
        }
    }

    @Test
    public void exportKeepsEarlierFilesAndImportAppendsOrRefusesABrokenFile() throws Exception {
        // Plain bytes stored as a logo; the test only checks that a logo survives export and
        // import, shown as "+logo" in channels().
        byte[] logo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        addChannel("BBC One", "1", 0, logo);
        addChannel("CNN", "12", 1);

        // A name already used gets a number.
        assertEquals(new File(dir, "backup.xml").getPath(), export("backup"));
        // Asking for "backup.xml" again, with the extension this time, gives "backup(1).xml": the
        // same base name with a counter, because the first export already took it.
        assertEquals(new File(dir, "backup(1).xml").getPath(), export("backup.xml"));
        // Position 2 without overwrite puts the two imported channels after the two already there,
        // with the logo kept.
        ChannelImporter.importChannels(context, "backup(1).xml", 2, null, false);
        assertEquals(Arrays.asList("BBC One/1+logo", "CNN/12", "BBC One/1+logo", "CNN/12"), channels());

        // A broken file is refused before overwrite deletes anything.
        Files.write(new File(dir, "broken.xml").toPath(), "<SmartTVChannels><channel channel_id=".getBytes(StandardCharsets.UTF_8));
        try {
            // true asks to overwrite; the ImportException has to come before anything is deleted.
            ChannelImporter.importChannels(context, "broken.xml", 0, null, true);
            fail();
        } catch (ImportException expected) {
        }
        // All four channels from before are still in the list.
        assertEquals(4, channels().size());
    }

    @Test
    public void seixFileImportsItsServicesFromTheFolderAndWhenOpened() throws Exception {
        Files.write(new File(dir, "dvb.seix").toPath(), SEIX.getBytes(StandardCharsets.UTF_8));
        // Counts every service element, the one without a number included.
        assertEquals(3, ChannelImporter.countChannels("dvb.seix"));
        // With overwrite, the list holds only the imported services.
        ChannelImporter.importChannels(context, "dvb.seix", 0, null, true);
        assertEquals(Arrays.asList("Das Erste/1", "ZDF/2"), channels());

        // Opened from another app: content://…/services.seix is copied into the channel folder first.
        File downloads = Files.createTempDirectory("opened").toFile();
        Files.write(new File(downloads, "services.seix").toPath(), SEIX.getBytes(StandardCharsets.UTF_8));
        // Set before the provider is registered, so openFile resolves names in this folder.
        OpenedFiles.dir = downloads;
        // Registers the provider under the authority that the content URI below names.
        Robolectric.setupContentProvider(OpenedFiles.class, "opened.files");
        // Reads the display name from the provider's query and copies the file into the channel
        // folder, returning the name the copy has there.
        String name = ChannelExporter.resolveFileName(context, Uri.parse("content://opened.files/services.seix"));
        // Imported at position 2 without overwrite, so the copy's services follow the two already
        // in the list.
        ChannelImporter.importChannels(context, name, 2, null, false);
        assertEquals(Arrays.asList("Das Erste/1", "ZDF/2", "Das Erste/1", "ZDF/2"), channels());
        // The copy stays in the channel folder after the import.
        assertTrue(new File(dir, name).isFile());
    }

    private String export(String name) throws IOException {
        // Sorted by channel_order so the file keeps the list's order; try-with-resources closes
        // the cursor after the export.
        try (Cursor c = context.getContentResolver().query(ChannelProvider.contentUri, null, null, null, "channel_order")) {
            // Returns the path of the file written, which the assertions compare against the
            // folder.
            return ChannelExporter.exportChannels(context, c, name, null, false);
        }
    }

    /** Another app's files, offered by content URI with a display name, as a file manager offers them. */
    public static class OpenedFiles extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets it before
         * registering the provider.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns the one DISPLAY_NAME column whatever projection is asked, with the URI's
            // last segment as the name.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the named file in dir read-only; a missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Only query and openFile are needed to open a file; getType, insert, delete and
            // update answer null or zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
