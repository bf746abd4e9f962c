/*
 * Keeps audio cache maps in a static table keyed by cache filename and sends the work to helper
 * services. download() starts FileDownloader, loadCache() starts AudioCacheLoader and saveCache()
 * starts AudioCacheSaver, while a finished download tagged with a cache file other than the
 * current one goes to AudioCacheUpdater. Their results return as local broadcasts to four inner
 * receivers, which update cacheMap, pendingDownloads and activeDownloads and re-send them under
 * AudioCache actions. Status changes stamp lastChangeTime, and saveCurrentIfChanged writes the map
 * only when that time is later than lastSaveTime. Each of loadingFilename and savingFilename holds
 * one name in flight, and a load waiting in pendingFilename starts once the matching save reports
 * back.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service that owns the in-memory cache map for the current cache file. It starts
 * downloads, loads and saves, and turns their local broadcasts into AudioCache broadcasts.
 * activeDownloads counts started downloads that have not finished, and the foreground notification
 * stays up until that count drops back to zero.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Treats a downloader event as its own when the event's cache filename equals currentFilename
     * or its URI is already a key of cacheMap. The terminal events DOWNLOADED, CANCELLED and ERROR
     * release the pending entry and lower activeDownloads, but only for a download that is ours or
     * recorded in pendingDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            // download() tags each request with currentFilename, so this is true for downloads
            // started while the same cache file was current. A null filename extra makes it false.
            boolean ours = filename != null && filename.equals(currentFilename);

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A DOWNLOADING event records the URI as pending but does not raise
                    // activeDownloads, which only startForegroundNotification increments.
                    if (ours || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // pendingDownloads is a set, so repeated DOWNLOADING events for one URI
                        // leave a single entry.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
                        // Relays the event as an AudioCache DOWNLOADING broadcast with the same
                        // FROM_URI and TO_PATH extras.
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    // A download for another cache file is handed to the updater below, whose
                    // answer sends the DOWNLOADED broadcast and autoplay, so they are not sent here.
                    boolean handedOn = !ours && filename != null && !filename.isEmpty()
                            && toPath != null && !toPath.isEmpty();
                    // The cache flag and DOWNLOADED status are set whenever the URI is known here,
                    // including downloads that are also handed on to the updater below.
                    if (ours || cacheMap.contains(fromUri)) {
                        cacheMap.setCacheFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                        if (autoplay && !handedOn) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the rest of the
                                    // finishing steps still run.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // Read before the URI is removed below, because once it is removed
                        // isPending would return false and the count would never be lowered for a
                        // pending download that is not ours.
                        boolean wasPending = ours || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it empties. isPending and
                                // addPendingDownload both accept a null set, so null means no
                                // downloads are pending.
                                pendingDownloads = null;
                            }
                        }

                        if (!handedOn) {
                            broadcastDownloaded(fromUri, toPath);
                        }

                        // Example: two downloads started give activeDownloads 2. The first
                        // DOWNLOADED lowers it to 1 and the notification stays. The second lowers
                        // it to 0, saves the map if it changed and removes the notification.
                        // Testing <= 0 also catches a count pushed below zero and resets it to 0.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The save is requested before leaving the foreground, and it only
                                // runs when a status change happened after the last completed
                                // save.
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // handedOn is computed outside the contains check, so the updater is started
                    // even when the URI is not a key of the current map. Its SAVED, CANCELLED or
                    // ERROR answer comes back to AudioCacheUpdaterReceiver.
                    if (handedOn) {
                        Intent updaterIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copies every extra from the downloader broadcast, autoplay ones
                        // included, before the three puts below set the filename, KEY and PATH the
                        // updater reads.
                        updaterIntent.putExtras(intent.getExtras());

                        updaterIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.example.audioplayer.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.example.audioplayer.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            // PROGRESS only redraws the notification and does not touch the cache map. Example: a
            // TO_PATH of "/music/cache/song.mp3" shows "song.mp3". A path with no '/' is split on
            // '\\' instead, and a path with neither separator is shown whole.
            if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (ours || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    String filenameOnly = "";
                    if (toPath != null) {
                        filenameOnly = toPath;
                        int idx = filenameOnly.lastIndexOf('/');
                        if (idx < 0) {
                            idx = filenameOnly.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            filenameOnly = filenameOnly.substring(idx + 1);
                        }
                    }
                    // The shared builder keeps what earlier calls set, so each PROGRESS overwrites
                    // the text and progress left by the previous one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameOnly)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download gets the CANCELLED status but no AudioCache broadcast is sent.
            // The count is handled the same way as for DOWNLOADED.
            if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (ours || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (ours || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // The downloader's message, when present, is relayed in the FILE extra of an
            // AudioCache ERROR. Without a message, broadcastError sends one with an empty FILE.
            if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (ours || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String msg = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.audioplayer.extra.FILE", msg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (ours || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's answers for downloads handed on from FileDownloaderReceiver, where KEY
     * is the source URI. A SAVED answer always sends the DOWNLOADED broadcast that was held back
     * there. Each of the three answers lowers activeDownloads only for a key that is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");

                    // This is the autoplay that FileDownloaderReceiver skips for handed-on
                    // downloads. It is read from this broadcast's own extras.
                    boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // A key that is not pending still gets its DOWNLOADED broadcast in the else
                    // branch, but the count is left alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled or failed update only releases the pending key and the count, and sends
            // no AudioCache broadcast.
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Static

    private final static int DEFAULT_CAPACITY = 1024;

    /**
     * Package-visible accessor for the capacity used for every map this service creates.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Shared by every service instance in the process and keyed by cache filename. It stays null
     * until the first putCache, which is why getCache checks it.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * The name under which cacheMap is the active map. It is compared with the
     * AUDIO_CACHE_FILENAME extra of downloader broadcasts and with the names in loader results.
     */
    String currentFilename = "";
    /**
     * A load to start once the save in flight reports back. loadCache and a matching LOADED result
     * clear it.
     */
    private String pendingFilename = "";

    /**
     * A null or empty filename is ignored. A null map removes the entry, so putCache(name, null)
     * unregisters a file.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                caches.put(filename, map);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null when the name is empty, no map was ever registered, or this name has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Turns deletion results reported by AudioCacheMap into DELETED broadcasts, or into ERROR
     * broadcasts whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
        new AudioCacheMap.DeleteCallback() {

            @Override
            public void onDeleted(String fromUri, String toPath, boolean deleted) {
                if (deleted) {
                    broadcastDeleted(fromUri, toPath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };

    /**
     * This initial map has no statusListener. onCreate or setCurrentFile attaches one.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);

    private AudioCacheListener.StatusListener statusListener;
    /**
     * Each change stamps lastChangeTime, which makes hasChangedSinceSave true until a later save
     * completes. It then broadcasts STATUS_CHANGE with the enum name and forwards to the optional
     * statusListener.
     */
    private AudioCacheListener.StatusListener cacheStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            intent.putExtra("com.example.audioplayer.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * For an unregistered filename, a new empty map is registered under it and a load is started.
     * When LOADED arrives for the current file, the loader receiver calls this again with merge
     * true and takes the second branch. For a registered map, the callbacks are reattached, and
     * with merge the entries of the map being replaced are merged into it. currentFilename is
     * updated last on both paths.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.putCache(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheStatusListener;
            // The map found in the table receives entries from the outgoing cacheMap. It is
            // skipped when both are the same object, because a map does not need to merge into
            // itself.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * The number of downloads started by download() whose terminal event has not yet been counted.
     */
    private int activeDownloads;

    /**
     * Milliseconds since the epoch. Example: a change at 1000 followed by a save reported at 1500
     * means unchanged, and a further change at 1600 means changed again. Both start at 0, so a
     * fresh service counts as unchanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * The name whose save is in flight, or "" when none is. saveCache skips a request for the same
     * name and overwrites this with any other name.
     */
    private String savingFilename;
    /**
     * The name whose load is in flight, or "" when none is. loadCache skips a request for the same
     * name, and loader results are only relayed when they match this.
     */
    private String loadingFilename;
    private NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs of downloads in flight. The set is null rather than empty when there are none.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private void startForegroundNotification(final Notification notification) {
        // Incremented once for every download that is started. Terminal
        // downloader or updater events decrement it, and the service leaves the foreground only
        // when it reaches zero.
        activeDownloads++;
        // Each call reposts the same notification id, so several downloads share one foreground
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the entry is marked cached and its file still exists, so no new
     * download is started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage below fills both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.audioplayer.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reacts only to results whose FILENAME equals savingFilename and ignores the others. Each of
     * the three outcomes clears savingFilename and starts any load waiting in pendingFilename, and
     * only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Stamped when the saver reports, which makes hasChangedSinceSave false until
                    // the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    // A waiting load starts here once the save has ended, whether it succeeded,
                    // was cancelled or failed.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Records a true flag named "notfound_" plus the filename in this service's private
     * preferences. apply() writes it in the background, and an empty or null filename is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A LOADED result either adopts the current file's map or, with MERGE_AND_DELETE, folds
     * another file's map into the current one. Other results are relayed only when they match
     * loadingFilename, and merge-and-delete failures are not relayed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // Example: with current "a" and loaded "b", b's map receives a's entries,
                    // becomes cacheMap and is registered under "a". Then the stored "b" file is
                    // deleted, marked not found and removed from the table.
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                        boolean ok = false;
                        // If the loaded file is the current file, ok stays false and no LOADED
                        // broadcast is sent.
                        if (!filename.equals(currentFilename)) {

                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = cacheStatusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                putCache(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file is looked for.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete runs in the background and its result is ignored.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // do nothing
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                ok = true;
                            }
                        }
                        if (ok) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Loads finishing for a file that is no longer current are not adopted, but
                        // they still end the load in flight, so that file can be loaded again.
                        // merge=true keeps entries added to the in-memory map while the load was
                        // running.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            // The waiting request is satisfied by this load, so it is cleared
                            // rather than loading the same file again after a save.
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared after adopting the map, so a later loadCache for this name
                            // starts a new load.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            // Relayed as an AudioCache CANCELLED only when it matches the load in flight.
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            // In merge-and-delete mode a missing file is only marked and nothing is broadcast.
            // loadingFilename is left as it was.
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            // Errors from merge-and-delete loads are dropped entirely. Otherwise an error matching
            // the load in flight is relayed and the load is ended.
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Creates the set on first use to match the null-when-empty rule kept by the receivers.
     */
    private void addPendingDownload(String downloadKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(downloadKey);
    }

    /**
     * A single builder is created once on the "audio_cache" channel that onCreate registers on API
     * 26 and later. Callers change its text and progress before each build, and the builder keeps
     * those values for later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Strictly later, so a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * An empty name or the name already loading is ignored. AudioCacheLoader is started with plain
     * startService and without the MERGE_AND_DELETE extra, so its results take the non-merge paths
     * of the loader receiver.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                loadingFilename = filename;
                AudioCacheService.this.startService(loadIntent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Registers the map in the static table under filename before starting AudioCacheSaver as a
     * foreground service. A null map, an empty name or the name already being saved does nothing.
     */
    private void saveCache(String filename, AudioCacheMap map) {

        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {

                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                AudioCacheService.putCache(filename, map);
                saverIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
            }
        }
    }

    /**
     * Saves the current map under the given name, which can differ from currentFilename.
     */
    final void startSave(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Returns true when a connection is reported and the entry is marked cached, even if the path
     * is empty or the delete is still running. Otherwise it returns false. A missing file is
     * unmarked at once without a DELETED broadcast, while an existing file is unmarked and
     * broadcast only after the background delete succeeds.
     */
    public final boolean deleteCache(final String filename) {
        if (cacheMap != null && filename != null && filename.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cacheMap.isCached(filename)) {

                    final String path = cacheMap.getCachedPath(filename);
                    // Captured so the delete result updates the map that was current when the
                    // delete started, even if cacheMap has been replaced by then.
                    final AudioCacheMap map = cacheMap;
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        map.setCacheFlag(filename, false);
                                        map.setStatus(filename, CacheItem.Status.READY);
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cacheMap.setCacheFlag(filename, false);
                            cacheMap.setStatus(filename, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null-safe for both the set and the key, so callers need no checks of their own.
     */
    final boolean isPending(String filename) {
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * Returns CacheItem.empty() once onDestroy has cleared cacheMap.
     */
    public final CacheItem getCacheItem(final String filename) {
        if (cacheMap != null) {
            return cacheMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    public final boolean containsEntry(final String filename) {
        if (cacheMap != null) {
            return cacheMap.contains(filename);
        }
        return false;
    }

    public final boolean isCached(final String filename) {
        if (cacheMap != null) {
            return cacheMap.isCached(filename);
        }
        return false;
    }

    /**
     * Downloads without overwriting, without autoplay and without an autoplay intent.
     */
    public final boolean downloadFile(String filename) {
        return download(filename, false, false, null);
    }

    public final void setStatus(String filename, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    public final void setProgressWithStatus(String filename, int progress, final CacheItem.Status newStatus) {
        if (cacheMap != null) {
            cacheMap.setProgressWithStatus(filename, progress, newStatus);
        }
    }

    public final void setProgress(String filename, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, percent);
        }
    }

    /**
     * Returns true for a key that is already pending, for a cached entry whose file exists, and
     * for a newly started download. The pending check comes first, so a second request for the
     * same URI starts nothing. An entry marked cached whose file is gone falls through and is
     * downloaded again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getCachedPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // The URI is queued in the map before the downloader starts. FileDownloader's
                // DOWNLOADING broadcast later moves it on.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                File directory = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored, and it returns false when the directory already
                // exists.
                directory.mkdirs();
                String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);
                // The path sent to the downloader is the one getCachedPath returns after setPath,
                // which is also what later broadcasts carry in TO_PATH.
                final String toPath = cacheMap.getCachedPath(fromUri);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
                intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at start. If currentFilename
                // changes before it finishes, its DOWNLOADED event takes the handed-on path in
                // FileDownloaderReceiver.
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached-file check above is skipped.
                intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                // Lists text/html as a type the downloader should not accept.
                intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                Notification notification = getNotificationBuilder().setContentText("").build();
                // activeDownloads is raised here, before the downloader is started, so the
                // terminal event that lowers it always follows the increment.
                startForegroundNotification(notification);

                startService(intent);

                // Recorded as pending so later requests for the same URI return early and the
                // terminal events can lower the count.
                addPendingDownload(fromUri);

                return true;
            }
        }
        // Also reached when there is no connection or the key is empty. No download was started,
        // so neither the notification nor the count was touched.
        return false;
    }

    public final String getCacheFileName(final String filename) {
        if (cacheMap != null) {
            return cacheMap.getCacheFileName(filename);
        }
        return "";
    }

    public final String getCachedPath(final String filename) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(filename);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final void setCacheFlag(final String filename, boolean inCache) {
        if (cacheMap != null) {
            cacheMap.setCacheFlag(filename, inCache);
        }
    }

    // Lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder holding this instance, through which they call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because every broadcast helper and receiver registration below uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from API 26 on. The id "audio_cache" matches the builder's, and the
        // channel is low importance, hidden on the lock screen and without badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the empty sentinel map with a fresh one and attaches the status listener, which
        // the field initializer's map lacks.
        if (cacheMap == null || cacheMap == AudioCacheMap.empty) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered once and guarded by its null field. All four filters require
        // CATEGORY_DEFAULT, which every broadcast sent in this class adds.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            // No save can be in flight for a receiver that was just registered, so the name is
            // reset.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first so no late result changes the map during shutdown.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is cleared because saveCache needs the map. saveCache also
        // registers it in the static table, where it outlives this instance.
        saveCurrentIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // From here on, the public accessors return their empty defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unrecognised actions fall through without any work.
        String action = intent.getAction();
        if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. If both are empty, saveCache
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED true, a change at 1600 after a save at 1500 saves
            // again, while no change since 1500 skips the save. Without the extra, the save always
            // starts.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                startSave(filename);
            }
        } else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE. If both names are empty, loadCache does
            // nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            // The result is ignored, so a download refused for lack of connection produces no
            // broadcast.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            // The result is ignored in the same way, and a refused delete sends no broadcast.
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the platform does not restart this service
        // to redeliver commands.
        return START_NOT_STICKY;
    }
}
