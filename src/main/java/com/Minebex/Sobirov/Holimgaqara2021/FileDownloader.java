/*
 * Handles download requests one at a time on the IntentService worker thread. Each request names a
 * source URI and a target path, and each outcome goes out as local broadcasts named DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. The destroyed flag, set by onDestroy on the main
 * thread, stops the copy loop between reads, and a partly written file is deleted on cancellation
 * or failure. Optional extras control overwriting, the Accept header and the MIME types to reject.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one URI at a time to a file. Every broadcast carries the request's extras, so the
 * receiver can tell which request and which cache file it belongs to.
 */
public class FileDownloader extends IntentService {

    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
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
        String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.example.audioplayer.extra.TO_PATH"));
        // Sent before any check, so even a request that fails at once gets DOWNLOADING followed by
        // ERROR.
        broadcast(intent, "DOWNLOADING", null);
        // An existing file is kept unless OVERWRITE is true, and this error path does not delete
        // it.
        if (file.exists() && !intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false)) {
            broadcast(intent, "ERROR", "File exists: " + file);
            return;
        }
        HttpURLConnection connection = null;
        try {
            // openConnection does not contact the server; the request is made by getResponseCode
            // below.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is treated as an error, including 3xx responses that
            // were not followed automatically.
            if (code < 200 || code > 299) {
                broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
            // Example: a Content-Type of Text/HTML; charset=utf-8 is cut down to text/html before
            // the lookup, so list entries must be lowercase and have no parameters.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcast(intent, "ERROR", "Unacceptable type " + type + ": " + fromUri);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // destroyed is checked before every read, so cancelling waits for at most one read
                // to return. The loop ends at the end of the stream, where read returns -1.
                for (int count; !destroyed && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // One PROGRESS broadcast is sent per chunk of up to 65536 bytes, and each one
                    // copies all of the request's extras.
                    Intent progressIntent = broadcastIntent(intent, "PROGRESS");
                    progressIntent.putExtra("com.example.audioplayer.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.example.audioplayer.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                }
            }
            // Checked after both streams are closed, so a cancelled download leaves no partial
            // file behind.
            if (destroyed) {
                file.delete();
                broadcast(intent, "CANCELLED", null);
            } else {
                broadcast(intent, "DOWNLOADED", null);
            }
        } catch (IOException | RuntimeException e) {
            // The target file is deleted on any failure, including one that happens partway
            // through writing.
            file.delete();
            broadcast(intent, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                // Runs after every outcome, including the early returns above.
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(Intent request, String event) {
        Intent intent = new Intent("com.example.audioplayer.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied so that receivers can match the broadcast to its request.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String event, String errorMessage) {
        Intent intent = broadcastIntent(request, event);
        if (errorMessage != null) {
            intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
