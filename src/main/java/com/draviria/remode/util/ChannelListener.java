/*
 * Callbacks for per-channel progress during import and export, with positions counted from 1.
 */
package com.draviria.remode.util;

public interface ChannelListener {
    void onImportProgress(int position, String channelId);
    void onExportProgress(int position, String channelId);
}
