/*
 * Holds one constant: a smarttv_channels folder path under the external storage root.
 */
package com.draviria.remode.util;

import android.os.Environment;

import java.io.File;

public abstract class ChannelStorage {

    public static final String CHANNEL_DIR = Environment.getExternalStorageDirectory() + File.separator + "smarttv_channels";
}
