/*
 * Marks one downloaded URI as cached in a named cache file and writes that file back, working as a
 * foreground service on the IntentService worker thread. It uses the map registered for the file
 * when there is one, otherwise a fresh map read from disk. It reports SAVED, CANCELLED or ERROR
 * with all of the request's extras copied onto the broadcast.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY is marked
 * cached at PATH in the file AUDIO_CACHE_FILENAME. Its broadcasts carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this, 3);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request with any other action is dropped without a broadcast.
        if (intent == null || !"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        String event = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // With no registered map, the file is read into a private map, so the change reaches
            // only the file and no map in memory.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try {
                    map.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // A file not written yet starts empty.
                }
            }
            if (destroyed) {
                event = "CANCELLED";
            } else {
                // setPath and setCacheFlag each add the entry when it is missing, and that add can
                // evict the least recently used entry and delete its file.
                map.setPath(key, intent.getStringExtra("com.example.audioplayer.extra.PATH"));
                map.setCacheFlag(key, true);
                // The whole map is written, so when a registered map is used, any other unsaved
                // changes in it reach the file as well.
                map.writeTo(this, filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent result = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so the broadcast carries KEY, PATH and
        // AUDIO_CACHE_FILENAME.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
