package com.draviria.remode.util;

import android.support.v4.util.LruCache;

/**
 * An in-memory cache that drops its least recently used entries past its maximum size.
 */
public class MemoryCache extends LruCache<Object, Object> {

    public MemoryCache(int maxSize) {
        super(maxSize);
    }
}
