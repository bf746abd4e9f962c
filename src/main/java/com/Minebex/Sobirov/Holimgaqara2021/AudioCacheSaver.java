/*
 * Writes a registered cache map to its file on the IntentService worker thread while running as a
 * foreground service. It then sends a local broadcast named SAVED, CANCELLED or ERROR that carries
 * FILENAME. The static goForeground helper is shared with AudioCacheUpdater.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME with AudioCacheService.putCache to that cache file.
 * It is started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a helper that is started as a foreground service, in AudioCacheService's
     * channel.
     */
    static void goForeground(IntentService service, int id) {
        // The notification has only a small icon. The id keeps each helper's notification apart: 2
        // for this saver and 3 for the updater.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued, so the service is already in the
        // foreground while earlier intents are still being handled.
        goForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, and it covers both a filename with no registered map and a write
        // that failed.
        String event = "ERROR";
        // Checked once before writing, so a write already under way runs to completion.
        if (destroyed) {
            event = "CANCELLED";
        } else if (map != null) {
            try {
                map.writeTo(this, filename);
                event = "SAVED";
            } catch (IOException e) {
                // The failure is only logged here; the broadcast below still reports ERROR.
                e.printStackTrace();
            }
        }
        Intent result = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
