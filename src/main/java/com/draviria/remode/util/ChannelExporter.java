/*
 * Writes channel rows from a Cursor as XML, either to a file under CHANNEL_DIR or to a byte array,
 * and brings files picked from other places into that directory. Both export paths write a
 * SmartTVChannels root with one channel element per row. Each element holds channel_id and
 * channel_list_number attributes and the logo as Base64 text. The file path also reports progress,
 * keeps the file name in default SharedPreferences and broadcasts a media scan. resolveFileName
 * gets a bare name from a file or content Uri and, when the file is not already in the directory,
 * copies it there under a free name chosen by createExportFile.
 */
package com.draviria.remode.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.draviria.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class ChannelExporter extends ChannelStorage {

    /**
     * Returns the name saved by the last completed exportChannels call, or an empty string if none
     * was saved.
     */
    public static String getLastExportFileName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("last_export_file_name", "");
    }

    public static String exportChannels(Context context, Cursor c, String fileName,
                                        ChannelListener listener, boolean overwrite) throws IOException {
        // A null or empty cursor, or an empty file name, is rejected before any directory or file
        // is created.
        if (c == null || c.getCount() == 0) {
            throw new ChannelFileException();
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new ChannelFileException();
        }

        // The directory must exist first, because createNewFile inside createExportFile throws an
        // IOException when the parent directory is missing.
        ensureExportDir();
        // The created file can have a different name from fileName, for example a numbered suffix,
        // so the method returns its absolute path while the preference keeps the requested
        // fileName.
        File expFile = createExportFile(fileName, overwrite);
        FileOutputStream fos = new FileOutputStream(expFile);

        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setOutput(fos, "UTF-8");
        xmlSerializer.startDocument("UTF-8", Boolean.valueOf(true));
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
                true);
        xmlSerializer.startTag("", "SmartTVChannels");
        // Iteration starts from the cursor's current position, so rows before it are skipped;
        // position 0 is reported as 1.
        while (c.moveToNext()) {
            if (listener != null) {
                listener.onExportProgress(c.getPosition() + 1, c.getString(c.getColumnIndex("channel_id")));
            }
            writeChannel(xmlSerializer, c);
        }
        xmlSerializer.endTag("", "SmartTVChannels");
        xmlSerializer.endDocument();
        xmlSerializer.flush();
        fos.close();
        // The name is saved only after the file has been fully written and closed.
        saveLastExportFileName(context, fileName);
        //Trigger system media scan for the exported file
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(expFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
        return expFile.getAbsolutePath();
    }

    /**
     * Returns a bare name inside CHANNEL_DIR, or null when the Uri is null or any step throws; the
     * name can change when the copy has to take a numbered name.
     */
    public static final String resolveFileName(Context context, Uri data) {
        String fileName = null;
        try {
            if (data != null) {
                if ("file".equals(data.getScheme())) {
                    fileName = data.getLastPathSegment();
                } else {
                    fileName = queryDisplayName(context, data);
                }
                // Only the last path component is kept, so any folders in a display name or path
                // segment are dropped before the name is joined to CHANNEL_DIR.
                fileName = new File(fileName).getName();
                //Copy the file into the channel directory if it is not already there
                if (!isInExportDir(data, fileName)) {
                    fileName = copyToFile(context, data, fileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        }
        return fileName;
    }

    private static String copyToFile(Context context, Uri uri, String fileName) throws IOException {
        // Overwrite is off here, so an existing file with the same name gets a numbered sibling
        // instead of being replaced, and the returned name reflects that.
        InputStream input = context.getContentResolver().openInputStream(uri);
        File expFile = createExportFile(fileName, false);
        fileName = expFile.getName();
        OutputStream output = new FileOutputStream(expFile);
        try {
            byte[] buffer = new byte[1024];
            int size;
            while ((size = input.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
            output.flush();
        } finally {
            output.close();
        }
        return fileName;
    }

    public static void ensureExportDir() {
        File expDir = new File(CHANNEL_DIR);
        if (!expDir.exists()) {
            // mkdir creates only the last directory level, so the parent of CHANNEL_DIR must
            // already exist.
            expDir.mkdir();
        }
    }

    private static boolean isInExportDir(Uri uri, String fileName) {
        String path = uri.getPath();
        // Parsing the joined path as a Uri makes both sides decoded paths before they are
        // compared.
        String indir = CHANNEL_DIR + File.separator + fileName;
        Uri uriInDir = Uri.parse(indir);
        return path.equals(uriInDir.getPath());
    }

    private static void saveLastExportFileName(Context context, String fileName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_export_file_name", fileName);
        // commit writes synchronously, so the name is stored before exportChannels returns.
        editor.commit();
    }

    private static void writeChannel(XmlSerializer xmlSerializer, Cursor c) throws IOException {
        xmlSerializer.startTag("", "channel");
        writeAttribute(xmlSerializer, c, "channel_id");
        writeAttribute(xmlSerializer, c, "channel_list_number");
        // A null logo column writes no text, which leaves the channel element empty.
        byte[] logo = c.getBlob(c.getColumnIndex("channel_logo"));
        if (logo != null) {
            xmlSerializer.text(Base64.encodeToString(logo, Base64.DEFAULT));
        }
        xmlSerializer.endTag("", "channel");
    }


    private static void writeAttribute(XmlSerializer xmlSerializer, Cursor c, String columnName) throws IOException {
        xmlSerializer.attribute("", columnName, c.getString(c.getColumnIndex(columnName)));
    }

    /**
     * Falls back to a default resource name when the display name is missing or empty. The result
     * ends in ".xml" or ".seix", so "channels" becomes "channels.xml".
     */
    private static String queryDisplayName(Context context, Uri data) {
        String fileName = null;
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(data, null, null, null, null);
        c.moveToFirst();
        int fileNameColumn = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (fileNameColumn >= 0) {
            fileName = c.getString(fileNameColumn);
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = context.getString(R.string.import_name_default);
        }
        //Ensure the file has the .xml or .seix extension
        if (!fileName.endsWith(".xml") && !fileName.endsWith(".seix")) {
            fileName += ".xml";
        }
        c.close();
        return fileName;
    }

    /**
     * Uses the same XML layout as exportChannels but writes to memory, adds a salt attribute to
     * the root only when salt is non-empty, and has no progress callbacks and no saved name.
     */
    public static byte[] exportChannelsToBytes(Cursor c, String salt) throws IOException {
        if (c == null || c.getCount() == 0) {
            throw new ChannelFileException();
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setOutput(bos, "UTF-8");
        xmlSerializer.startDocument("UTF-8", Boolean.valueOf(true));
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
                true);
        xmlSerializer.startTag("", "SmartTVChannels");
        if (!TextUtils.isEmpty(salt)) {
            xmlSerializer.attribute("", "salt", salt);
        }
        while (c.moveToNext()) {
            writeChannel(xmlSerializer, c);
        }
        xmlSerializer.endTag("", "SmartTVChannels");
        xmlSerializer.endDocument();
        xmlSerializer.flush();
        return bos.toByteArray();
    }

    /**
     * Cuts the name at its first ".xml", so "a.xml.xml" becomes "a". Without overwrite, it tries
     * "list.xml", then "list(1).xml", "list(2).xml" and so on until one is free. With overwrite,
     * an existing file is deleted and recreated empty. A ".seix" name (an opened file) keeps ".seix"
     * the same way, so the importer still reads it as .seix.
     */
    private static File createExportFile(String fileName, boolean overwrite) throws IOException {
        int i = 1;
        // A name that ends in neither extension gets ".xml" appended with nothing trimmed, so
        // "list" becomes "list.xml".
        String ext = fileName.endsWith(".seix") ? ".seix" : ".xml";
        if (fileName.endsWith(ext)) {
            fileName = fileName.substring(0, fileName.indexOf(ext));
        }
        File expFile = new File(CHANNEL_DIR + File.separator + fileName + ext);
        if (overwrite) {
            if (expFile.exists()) {
                expFile.delete();
                expFile = new File(CHANNEL_DIR + File.separator + fileName + ext);
            }
        } else {
            while (expFile.exists()) {
                expFile = new File(CHANNEL_DIR + File.separator + fileName + "(" + i + ")" + ext);
                i++;
            }
        }
        expFile.createNewFile();
        return expFile;
    }


}
