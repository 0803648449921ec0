/*
 * Reads channel lists from files in CHANNEL_DIR and inserts them through the ChannelProvider
 * content Uri. Files ending in .seix give digital_service elements with name and rcn attributes.
 * Other files give channel elements with channel_id, channel_list_number and optional Base64 logo
 * text, in the layout ChannelExporter writes. importChannels first checks the file with
 * isValidFile, which runs a full counting pass through countChannels. It then optionally clears
 * the provider, parses the file again and saves the file name in default SharedPreferences. Any
 * failure during a pass comes out as ImportException.
 */
package com.draviria.remode.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.draviria.remode.provider.ChannelProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChannelImporter extends ChannelStorage {

    /**
     * Counts channel and digital_service start tags in any case, whatever the file extension; any
     * parser or I/O error becomes ImportException.
     */
    public static int countChannels(String fileName) throws ImportException {
        if (TextUtils.isEmpty(fileName)) {
            throw new ImportException();
        }
        FileInputStream input = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            File importFile = new File(CHANNEL_DIR + File.separator + fileName);
            input = new FileInputStream(importFile);
            xpp.setInput(new InputStreamReader(input));
            int eventType = xpp.getEventType();
            int channelCount = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String startTag = xpp.getName();
                    if ("channel".equalsIgnoreCase(startTag)) {
                        channelCount++;
                    } else if ("digital_service".equalsIgnoreCase(startTag)) {
                        channelCount++;
                    }
                }
                eventType = xpp.next();
            }
            return channelCount;
        } catch (Exception ex) {
            throw new ImportException();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }


    public static String getLastImportFileName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("last_import_file_name", "");
    }

    /**
     * Reads the attributes of the current start tag, reports progress with countIndex and inserts
     * one row with channel_order set to order. An element missing its id or number is still
     * reported but not inserted, while the caller still advances order.
     */
    private static void parseChannel(Context context, ChannelListener listener,
                                     XmlPullParser xpp, int order, int countIndex, boolean importFromTS) throws IOException, XmlPullParserException {
        String channelId;
        String channelNumber;
        byte[] logo = null;
        if (importFromTS) {
            channelId = xpp.getAttributeValue(null, "name");
            if (listener != null) {
                listener.onImportProgress(countIndex, channelId);
            }
            channelNumber = xpp.getAttributeValue(null, "rcn");
        } else {
            channelId = xpp.getAttributeValue(null, "channel_id");
            if (listener != null) {
                listener.onImportProgress(countIndex, channelId);
            }
            channelNumber = xpp.getAttributeValue(null, "channel_list_number");
            // next() consumes the event after the start tag, and a logo is read only when that
            // event is text. The outer loop then continues from this advanced position.
            if (xpp.next() == XmlPullParser.TEXT) {
                String enc = xpp.getText();
                if (!TextUtils.isEmpty(enc)) {
                    logo = Base64.decode(enc, Base64.DEFAULT);
                }
            }
        }
        if (!TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(channelNumber)) {
            ContentValues cv = new ContentValues();
            // Trimming happens after the emptiness check, so a whitespace-only id is stored as an
            // empty string.
            cv.put("channel_id", channelId.trim());
            cv.put("channel_list_number", channelNumber.trim());
            cv.put("channel_order", Integer.valueOf(order));
            if (logo != null) {
                cv.put("channel_logo", logo);
            }
            context.getContentResolver().insert(ChannelProvider.contentUri, cv);
        }
    }

    private static void saveLastImportFileName(Context context, String fileName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_import_file_name", fileName);
        editor.commit();
    }

    /**
     * orderBegin is the channel_order of the first matching element and goes up by one per
     * element, so orderBegin 10 with three channels gives 10, 11 and 12.
     */
    public static void importChannels(Context context, String fileName, int orderBegin,
                                      ChannelListener listener, boolean overwrite) throws ImportException {
        if (TextUtils.isEmpty(fileName)) {
            throw new ImportException();
        }
        // Validation runs before the delete, so a missing, unreadable or channel-free file leaves
        // the existing channels in place.
        if (!isValidFile(fileName)) {
            throw new ImportException();
        }
        FileInputStream input = null;
        try {
            if (overwrite) {
                // With overwrite, all provider rows are deleted before parsing. If parsing fails
                // later, only the rows inserted up to that point remain.
                context.getContentResolver().delete(ChannelProvider.contentUri, null, null);
            }
            // The extension alone chooses the layout: channel elements in a .seix file and
            // digital_service elements in an .xml file are skipped, although countChannels counts
            // both.
            boolean importFromTS = fileName.endsWith(".seix");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            File importFile = new File(CHANNEL_DIR + File.separator + fileName);
            input = new FileInputStream(importFile);
            xpp.setInput(new InputStreamReader(input));
            int eventType = xpp.getEventType();
            int order = orderBegin;
            int countIndex = 1;
            if (importFromTS) {
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String startTag = xpp.getName();
                        if ("digital_service".equalsIgnoreCase(startTag)) {
                            parseChannel(context, listener, xpp, order, countIndex, importFromTS);
                            order++;
                            countIndex++;
                        }
                    }
                    eventType = xpp.next();
                }
            } else {
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String startTag = xpp.getName();
                        if ("channel".equalsIgnoreCase(startTag)) {
                            parseChannel(context, listener, xpp, order, countIndex, importFromTS);
                            order++;
                            countIndex++;
                        }
                    }
                    eventType = xpp.next();
                }
            }
            // The name is saved only when the whole parse succeeds.
            saveLastImportFileName(context, fileName);
        } catch (Exception ex) {
            throw new ImportException();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns bare names of .xml and .seix files, or an empty array when the directory is missing
     * or cannot be listed.
     */
    public static String[] listExportFiles() {
        File exportDir = new File(CHANNEL_DIR);
        String[] fileNames = exportDir.list(new ExportFileFilter());
        if (fileNames == null) {
            return new String[0];
        }
        return fileNames;
    }

    private static boolean isValidFile(String fileName) {
        try {
            // A file passes only when a full parse finds at least one channel or digital_service
            // element; any error counts as invalid.
            return countChannels(fileName) > 0;
        } catch (ImportException ex) {

        }
        return false;
    }

    public static class ExportFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(".xml") || filename.endsWith(".seix");
        }
    }
}
