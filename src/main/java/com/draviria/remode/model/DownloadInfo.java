/*
 * Holds a single download count, exposed read-only through its getter.
 */
package com.draviria.remode.model;

public class DownloadInfo
{
    private int downloadNumber;

    public int getDownloadNumber() {
        return downloadNumber;
    }
}
