/*
 * Keeps one record per URI for the audio cache in an access-ordered LinkedHashMap bounded by
 * capacity, and stores those records as JSON. Eviction happens inside each put through
 * removeEldestEntry, which deletes the evicted entry's file when it was marked cached and then
 * reports through deleteCallback. Reads, writes and file I/O synchronize on the map object.
 * setStatus calls statusListener outside that lock, and mergeFrom locks the other map and then
 * this one in turn, never both at once.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file, keyed by URI. It holds at most capacity entries: past that, the
 * least recently used entry is dropped and its cached file deleted. A cache file stores the
 * entries' keys, paths and cached flags as a JSON array in the app's private files.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With capacity 0, every entry that is put in is evicted straight away, so this shared map
     * never holds anything.
     */
    static AudioCacheMap empty = new AudioCacheMap(0, null);

    /**
     * Read without the lock in setStatus; while it is null, status changes are not reported.
     */
    AudioCacheListener.StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * The third constructor argument, true, orders entries by access, so get moves a key to the
     * end just as put does, and the eldest entry is the least recently used one. Example: with
     * capacity 2 and keys a then b, calling get(a) and then put(c) evicts b.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after every put. It evicts only once the size has gone past capacity, and at
            // most one entry per put.
            if (size() <= capacity) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // An entry not yet marked cached, or one with an empty path, is dropped without
            // touching any file and without a callback.
            if (item.cached && item.path.length() > 0) {
                File file = new File(item.path);
                // The file also counts as deleted when it was already gone before the call.
                boolean deleted = file.delete() || !file.exists();
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(item.key, item.path, deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The entry for the key, added when there is none.
     */
    private CacheItem item(String key) {
        // This uses get, so even looking up an existing entry moves it to the most recently used
        // end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            // This put can evict the least recently used entry. Every caller already holds the
            // map's lock here.
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        // containsKey does not change the access order, unlike get.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a fresh detached item instead of null, and no entry is added, so
        // changes made to that item are not stored.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // False for an unknown key, and no entry is added for it.
        return item != null && item.cached;
    }

    public synchronized void setCacheFlag(String key, boolean cached) {
        // Adds the entry when it is absent, which can evict another entry and delete that entry's
        // file.
        item(key).cached = cached;
    }

    /**
     * Tells statusListener when the entry's status changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // Compared under the lock, so when two threads set the same status only the first one
            // reports a change.
            changed = item.status != status;
            item.status = status;
        }
        // The listener is read once and called outside the lock, so it can call back into this map
        // without holding the lock.
        AudioCacheListener.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        // The two setters take the lock separately, so another thread can act on the entry between
        // them.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The entry's path, set before its download starts; empty when there is none.
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * The last path segment of the URI, or empty.
     */
    public String getCacheFileName(String key) {
        // Example: a URI whose path ends in /music/song.mp3 gives song.mp3, and a URI with no path
        // gives null, which is turned into an empty string.
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    /**
     * A path in the cache folder that no file holds yet: the URI's file name, numbered before its
     * extension when that name is taken.
     */
    public String createPath(String key) {
        String name = getCacheFileName(key);
        // Requiring dot > 0 keeps a leading dot as part of the base name, so a name like .hidden
        // gets no extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        File file = new File(directory, name);
        // Example: when song.mp3 and song-1.mp3 both exist, the loop tries song-1.mp3 and then
        // stops at song-2.mp3.
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    public String getDirectory() {
        // This folder is on external storage, apart from the app's private files, where the cache
        // files themselves are kept.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * Copies the other map's entries in; for a key in both, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        synchronized (other) {
            // The other map's values are copied under its own lock, and that lock is released
            // before this one is taken, so two maps merging into each other cannot deadlock.
            others = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem from : others) {
                // The items themselves are not shared: their fields are copied into this map's own
                // entry, and adding that entry may evict one here.
                CacheItem item = item(from.key);
                item.path = from.path;
                item.cached = from.cached;
                item.status = from.status;
                item.progress = from.progress;
            }
        }
    }

    /**
     * Adds the entries of a cache file. A missing file throws FileNotFoundException, content that
     * is not a cache file IOException.
     */
    synchronized void readFrom(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Stops at the end of the stream, where read returns -1.
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            // Entries are added on top of what the map already holds. For a key already present,
            // the path and cached flag are overwritten while status and progress are kept.
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = item(entry.getString("key"));
                item.path = entry.getString("path");
                item.cached = entry.getBoolean("cached");
            }
        } catch (JSONException e) {
            // Any JSON problem, including a missing or mistyped field, becomes an IOException, so
            // callers only need one catch.
            throw new IOException("Not a cache file: " + filename, e);
        }
    }

    synchronized void writeTo(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating over values does not change the access order, so writing the file leaves
            // the eviction order as it was.
            for (CacheItem item : items.values()) {
                // Only key, path and cached are stored, so status and progress return to their
                // defaults when the file is read back.
                array.put(new JSONObject().put("key", item.key).put("path", item.path).put("cached", item.cached));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the whole file on each write instead of appending to it.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
