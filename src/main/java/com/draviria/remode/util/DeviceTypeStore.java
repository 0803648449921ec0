/*
 * Keeps two things for each device type, both named by the enum constant's name: an enabled flag
 * in the default shared preferences and a private app file holding raw bytes. saveData and
 * loadData handle the file, setEnabled and isEnabled handle the flag, and deleteDevice removes
 * both. deleteAll calls deleteDevice for four types: TV, cable box, hi-fi and media.
 */
package com.draviria.remode.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draviria.remode.device.DeviceType;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DeviceTypeStore {

    public static void deleteAll(final Context context) {

        deleteDevice(context, DeviceType.TV);
        deleteDevice(context, DeviceType.CABLE_BOX);
        deleteDevice(context, DeviceType.HIFI);
        deleteDevice(context, DeviceType.MEDIA);
    }

    public static void setEnabled(Context context, final DeviceType deviceType, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(deviceType.name(), enabled);
        editor.commit();
    }

    public static void saveData(Context context, final DeviceType deviceType, byte[] data) {
        // Null or empty data writes nothing and leaves any earlier file in place; a write error is
        // swallowed.
        if ( data != null && data.length > 0) {
            String filename = deviceType.name();
            // MODE_PRIVATE replaces the whole file on each save.
            try (FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                outputStream.write(data);
                outputStream.flush();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * A type with no saved file throws FileNotFoundException, while a read error after opening
     * returns null.
     */
    public static byte[] loadData(Context context, final DeviceType deviceType) throws FileNotFoundException {
        FileInputStream inputStream = context.openFileInput(deviceType.name());
        try (inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads in 1024-byte chunks until read returns -1, so any file size is read in full.
            while ((n = inputStream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isEnabled(Context context, final DeviceType deviceType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A type with no stored flag counts as enabled.
        return prefs.getBoolean(deviceType.name(), true);
    }

    public static boolean deleteDevice(Context context, final DeviceType deviceType) {
        removePreference(context, deviceType);
        // The preference is removed first, and the result reports only whether the file was
        // deleted.
        return context.deleteFile(deviceType.name());
    }

    private static void removePreference(Context context, final DeviceType deviceType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(deviceType.name());
        editor.commit();
    }
}
