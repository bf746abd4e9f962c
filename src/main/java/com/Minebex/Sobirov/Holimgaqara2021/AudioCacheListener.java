/*
 * Declares the single callback through which an AudioCacheMap reports that one entry, keyed by its
 * URI, has a new download status.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

/**
 * Implemented by whoever follows the entries of an AudioCacheMap.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
