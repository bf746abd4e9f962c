/*
 * Holds the changeable record for one cached URI, which AudioCacheMap creates, updates and writes
 * to cache files.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

/**
 * One entry of an AudioCacheMap: the URI it is keyed by, the path of its file, whether that file
 * holds the whole download, and the state and progress of the download.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    /**
     * An empty string, never null, means there is no path; AudioCacheMap deletes nothing for an
     * entry with an empty path.
     */
    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    /**
     * Like status, this value is not stored in cache files.
     */
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item for a key that has no entry.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
