/*
 * Loads a stored cache file into a new map on the IntentService worker thread, then sends one
 * local broadcast named after the outcome: LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The map is
 * handed to AudioCacheService only when the read succeeds and onDestroy has not run in the
 * meantime.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map and registers it with AudioCacheService.putCache under the
 * file's name. MERGE_AND_DELETE is handed back in every broadcast.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read on the worker thread; volatile makes that
     * write visible to the worker.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        String event = "LOADED";
        try {
            // The map is bounded by the default capacity, so a file with more entries than that
            // keeps only the last ones read, and each entry pushed out has its cached file deleted
            // with no callback.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.readFrom(this, filename);
            // Checked only once the whole file has been read, so a read already under way is never
            // interrupted.
            if (destroyed) {
                event = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be reported separately.
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        // Passed through unchanged from the request, and false when the request did not set it.
        result.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
