/*
 * Keeps bitmaps keyed by a long id in a MemoryCache and gives each entry's size in bytes through
 * sizeOf, which casts the key and value and hands them to computeSize.
 */
package com.draviria.remode.util;

import android.graphics.Bitmap;
import android.os.Build;

public class BitmapLruCache extends MemoryCache {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    protected int computeSize(Long key, Bitmap bitmap) {

        int cacheSize = 0;

        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            cacheSize = bitmap.getByteCount();
        } else {
            // On older API levels the size is row bytes times height, so 400 row bytes over 50
            // rows gives 20000.
            cacheSize = bitmap.getRowBytes() * bitmap.getHeight();
        }

        return cacheSize;
    }

    public Bitmap getBitmap(long id) {
        return (Bitmap) get(Long.valueOf(id));
    }

    @Override
    protected int sizeOf(Object key, Object bitmap) {
        return computeSize((Long)key, (Bitmap)bitmap);
    }

}
