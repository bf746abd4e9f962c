/*
 * Robolectric tests for the audio cache service, which drive it both through start-command intents
 * and through the object its binder returns. setUp serves fixed bytes from a local HTTP server on
 * a free port, records the service's broadcasts into one list and creates and binds a service.
 * AsyncTask work runs inline on the calling thread, so queued work completes while the test runs
 * started services. Tests then check broadcasts, statuses, cached paths and file contents.
 * tearDown destroys the service, stops the server and puts null for the cacheA and cacheB caches,
 * so no state carries into the next test.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are built by appending a suffix to these prefixes, for
     * example ACTION plus "DOWNLOAD".
     */
    private static final String ACTION = "com.example.audioplayer.AudioCache.action.";
    private static final String BROADCAST = "com.example.audioplayer.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.extra.";
    /**
     * setUp fills each slot i with (byte) i, a pattern that repeats every 256 bytes, so a
     * truncated or shifted copy fails assertArrayEquals.
     */
    private static final byte[] SONG_A = new byte[200000];
    /**
     * A body of a few bytes next to the large SONG_A, so the two downloads differ in size and
     * content.
     */
    private static final byte[] SONG_B = "a short song".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    private List<Intent> received;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Raised before each command, so every startCommand gets a new id, much as the platform would
     * assign.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Makes every AsyncTask run synchronously on the thread that executes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (int i = 0; i < SONG_A.length; i++) {
            SONG_A[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // a.mp3 and b.mp3 return the songs, and every other path returns a small HTML page.
            byte[] body = path.equals("/a.mp3") ? SONG_A : path.equals("/b.mp3") ? SONG_B : "<html></html>".getBytes();
            // Only .mp3 paths are labelled audio/mpeg, which lets the page.html download show that
            // a text/html reply is refused.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // missing.mp3 answers 404 with the HTML body; every other path answers 200.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every broadcast with one of these actions is appended to received in arrival order, and
        // the list keeps growing for the whole test.
        received = Host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The test calls the service through the same object that onBind hands to a bound client.
        service = bind(controller);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: a service left running would still receive.
        controller.destroy();
        server.stop(0);
        // These caches are static and keyed by file name, so they outlive the destroyed service
        // and have to be reset here.
        AudioCacheService.putCache("cacheA", null);
        AudioCacheService.putCache("cacheB", null);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // The cast depends on onBind returning a ServiceBinder; the type argument is erased at
        // runtime, so the warning is suppressed.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private void command(String action, Intent extras) {
        // Sends one start command with the extras copied into an intent whose action is ACTION
        // plus the given suffix.
        controller.withIntent(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtras(extras)).startCommand(0, ++startId);
    }

    private static Intent extras(String name, String value) {
        return new Intent().putExtra(EXTRA + name, value);
    }

    /** DOWNLOAD of the served file, run to its end. */
    private Intent download(String name, int count) {
        // count is the total number of DOWNLOADED broadcasts expected so far, because received is
        // never cleared; a test's second download passes 2.
        command("DOWNLOAD", extras("FROM_URI", base + name));
        Host.runStartedServices();
        return Host.await(received, BROADCAST + "DOWNLOADED", count);
    }

    /**
     * Returns, in arrival order, the STATUS extra of every STATUS_CHANGE broadcast whose FILE
     * extra equals key.
     */
    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void boundServiceAnswersFromItsEntries() {
        // The host can never resolve, so everything here comes from the service's in-memory
        // entries and nothing touches the network.
        String key = "http://example.invalid/music/x.mp3";
        service.setStatus(key, CacheItem.Status.QUEUED);
        Intent change = Host.await(received, BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, change.getStringExtra(EXTRA + "FILE"));

        service.setProgressWithStatus(key, 40, CacheItem.Status.DOWNLOADING);
        service.setCacheFlag(key, true);
        assertTrue(service.containsEntry(key));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(key).status);
        assertEquals(40, service.getCacheItem(key).progress);
        // The cache file name is expected to be the last segment of the key.
        assertEquals("x.mp3", service.getCacheFileName(key));
        assertFalse(service.containsEntry(base + "other.mp3"));
        // A key the service has never seen still yields an item, with status READY, while
        // containsEntry stays false.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(base + "other.mp3").status);
        // Awaits a second STATUS_CHANGE broadcast after the QUEUED one.
        Host.await(received, BROADCAST + "STATUS_CHANGE", 2);
    }

    @Test
    public void mapPastItsCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, and the listener records each eviction as "key path flag".
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, ok) -> deleted.add(fromUri + " " + toPath + " " + ok));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("song", ".mp3");
            // Reading k0 just before k2 is added makes k1 the least recently used entry, so the
            // third entry evicts k1.
            if (i == 2) {
                map.getItem("k0");
            }
            map.setPath("k" + i, files[i].getPath());
            map.setCacheFlag("k" + i, true);
        }
        // The trace: k0 and k1 fill the map, k0 is read, and k2 pushes out k1, whose file is
        // deleted and reported with true.
        assertEquals(List.of("k1 " + files[1].getPath() + " true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.contains("k0") && map.contains("k2"));
    }

    @Test
    public void downloadStoresTheFileAndLeavesTheForeground() throws Exception {
        // Each progress broadcast takes a snapshot of the text that the download notification
        // shows at that moment.
        IntentFilter progressFilter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<String> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                shown.add(NotificationCompat.getExtras(shadowOf(manager).getNotification(R.id.audio_download_notification))
                        .getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
            }
        }, progressFilter);
        // The test expects this intent to be broadcast once the autoplay download finishes, and it
        // must be the first broadcast the app sends.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), 0);
        Intent request = extras("FROM_URI", base + "a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        command("DOWNLOAD", request);
        // A second download is queued through the bound method while the first command is still
        // pending, so running started services must handle exactly two.
        assertTrue(service.downloadFile(base + "b.mp3"));
        // The service is expected to be in the foreground while downloads are pending.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        assertEquals(2, Host.runStartedServices());
        Host.await(received, BROADCAST + "DOWNLOADED", 2);

        String pathA = service.getCachedPath(base + "a.mp3");
        // The cached copy lives in the cache directory under the name taken from the URI.
        assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), pathA);
        assertArrayEquals(SONG_A, Files.readAllBytes(new File(pathA).toPath()));
        assertArrayEquals(SONG_B, Files.readAllBytes(new File(service.getCachedPath(base + "b.mp3")).toPath()));
        // Each status is broadcast once, in order, with no repeats.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(base + "a.mp3"));
        boolean found = false;
        for (Intent intent : received) {
            found |= intent.getAction().equals(BROADCAST + "DOWNLOADED") && pathA.equals(intent.getStringExtra(EXTRA + "TO_PATH"))
                    && (base + "a.mp3").equals(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        assertTrue(found);
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // At some point the notification text showed the name of the file being downloaded.
        assertTrue(shown.contains("a.mp3"));
        // Once both downloads have ended, the service has to leave the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportErrors() {
        command("DOWNLOAD", extras("FROM_URI", base + "missing.mp3"));
        Host.runStartedServices();
        // The 404 status appears in the ERROR broadcast's FILE extra, and the entry is marked
        // ERROR.
        assertTrue(Host.await(received, BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(base + "missing.mp3").status);

        // An HTML reply counts as a failed download, so no file is kept and the entry is not
        // marked cached.
        command("DOWNLOAD", extras("FROM_URI", base + "page.html"));
        Host.runStartedServices();
        assertTrue(Host.await(received, BROADCAST + "ERROR", 2).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(new File(service.getCachedPath(base + "page.html")).exists());
        assertFalse(service.isCached(base + "page.html"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndOfflineStartsNothing() throws Exception {
        String pathB = download("b.mp3", 1).getStringExtra(EXTRA + "TO_PATH");
        // The second request for a cached file is answered at once with ALREADY_IN_CACHE and
        // starts no work.
        command("DOWNLOAD", extras("FROM_URI", base + "b.mp3"));
        assertEquals(pathB, Host.await(received, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(0, Host.runStartedServices());
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE forces a new fetch, which is expected to land at a different path with the
        // same bytes.
        command("DOWNLOAD", extras("FROM_URI", base + "b.mp3").putExtra(EXTRA + "OVERWRITE", true));
        Host.runStartedServices();
        String refetched = Host.await(received, BROADCAST + "DOWNLOADED", 2).getStringExtra(EXTRA + "TO_PATH");
        assertNotEquals(pathB, refetched);
        assertArrayEquals(SONG_B, Files.readAllBytes(new File(refetched).toPath()));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network stands for being offline; the broadcast is sent and the main
        // looper idled so the service's receiver sees the change.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // While offline, downloadFile refuses and nothing is queued; the finally block brings
            // the network back so later tests are not affected.
            assertFalse(service.downloadFile(base + "a.mp3"));
            assertEquals(0, Host.runStartedServices());
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(online);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savedCacheFileLoadsIntoANewService() {
        // cacheA does not exist yet, so this first load is expected to end in an ERROR broadcast.
        service.setCurrentFile("cacheA", false);
        Host.runStartedServices();
        Host.await(received, BROADCAST + "ERROR");
        command("DOWNLOAD", extras("FROM_URI", base + "a.mp3"));
        download("b.mp3", 2);
        // After the two downloads, running started services again is expected to write the current
        // file, cacheA.
        Host.runStartedServices();
        assertEquals("cacheA", Host.await(received, BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        command("SAVE_CACHE", extras("FILENAME", "cacheB"));
        Host.runStartedServices();
        assertEquals("cacheB", Host.await(received, BROADCAST + "SAVED", 2).getStringExtra(EXTRA + "FILENAME"));
        // Nothing has changed since the last save, so ONLY_IF_CHANGED starts no work.
        command("SAVE_CACHE", new Intent().putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(0, Host.runStartedServices());

        String pathA = service.getCachedPath(base + "a.mp3");
        // Clearing the static copy forces the new service to read cacheA back from storage, not
        // reuse the one in memory.
        AudioCacheService.putCache("cacheA", null);
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
        service.setCurrentFile("cacheA", false);
        Host.runStartedServices();
        assertEquals("cacheA", Host.await(received, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // Both entries, and the same path for a.mp3, come back from the file that was saved.
        assertTrue(service.isCached(base + "a.mp3") && service.isCached(base + "b.mp3"));
        assertEquals(pathA, service.getCachedPath(base + "a.mp3"));

        // With no FILENAME, LOAD_CACHE runs exactly one started service and produces a second
        // LOADED broadcast.
        command("LOAD_CACHE", new Intent());
        assertEquals(1, Host.runStartedServices());
        Host.await(received, BROADCAST + "LOADED", 2);
        // Asking for a file that was never written produces a second ERROR broadcast.
        command("LOAD_CACHE", extras("FILENAME", "nothing"));
        Host.runStartedServices();
        Host.await(received, BROADCAST + "ERROR", 2);
    }

    @Test
    public void mergeLoadTakesInAnotherFilesEntriesAndDeletesIt() throws Exception {
        // The stored path only has to match after the merge; no file has to exist there.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath(base + "b.mp3", "/music/b.mp3");
        other.setCacheFlag(base + "b.mp3", true);
        other.writeTo(app, "cacheB");
        service.setCurrentFile("cacheA", false);
        service.setStatus(base + "a.mp3", CacheItem.Status.QUEUED);

        // Merging cacheB into the current cacheA has to keep the QUEUED entry for a.mp3 and add
        // the cached b.mp3.
        Host.start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "cacheB").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("cacheB", Host.await(received, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/music/b.mp3", service.getCachedPath(base + "b.mp3"));
        assertTrue(service.isCached(base + "b.mp3") && service.containsEntry(base + "a.mp3"));
        // After the merge, the cacheB file and its static cache entry are both gone, and the
        // cacheA entry is the service's own map.
        assertFalse(app.getFileStreamPath("cacheB").exists());
        assertEquals(null, AudioCacheService.getCache("cacheB"));
        assertTrue(AudioCacheService.getCache("cacheA") == service.cacheMap);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // The downloader's own completion broadcast marks the point between fetching the file and
        // recording it.
        List<Intent> downloader = Host.record("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
        service.setCurrentFile("cacheA", false);
        command("DOWNLOAD", extras("FROM_URI", base + "a.mp3"));
        // The current file changes while the download is still queued, so the result has to be
        // written to cacheA, not to cacheC in memory.
        service.setCurrentFile("cacheC", false);
        Host.runStartedServices();
        Host.await(downloader, "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
        Host.runStartedServices();
        String path = Host.await(received, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        // Reads cacheA back from storage to show that the download was recorded there.
        AudioCacheMap fileA = new AudioCacheMap(10, null);
        fileA.readFrom(app, "cacheA");
        assertTrue(fileA.isCached(base + "a.mp3"));
        assertEquals(path, fileA.getCachedPath(base + "a.mp3"));
        // The entry does not appear in the service's current map for cacheC.
        assertFalse(service.containsEntry(base + "a.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String pathA = download("a.mp3", 1).getStringExtra(EXTRA + "TO_PATH");
        // Deleting a cached entry removes its file and broadcasts the URI and the old path, and
        // the entry returns to READY.
        command("DELETE", extras("FROM_URI", base + "a.mp3"));
        Intent deleted = Host.await(received, BROADCAST + "DELETED");
        assertEquals(base + "a.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(pathA, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(pathA).exists() || service.isCached(base + "a.mp3"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(base + "a.mp3").status);

        // An entry whose file is gone is reset at once, with no broadcast.
        assertTrue(new File(download("b.mp3", 2).getStringExtra(EXTRA + "TO_PATH")).delete());
        // Clearing received leaves only the broadcasts that this second delete causes.
        received.clear();
        command("DELETE", extras("FROM_URI", base + "b.mp3"));
        // Lets the main looper deliver whatever the delete posted before the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isCached(base + "b.mp3"));
        // The only status change for b.mp3 is the reset to READY.
        assertEquals(List.of("READY"), statuses(base + "b.mp3"));
    }

    @Test
    public void loaderAnswersForMissingAndUnreadableFiles() throws Exception {
        String loader = "com.example.audioplayer.AudioCacheLoader.broadcast.";
        // Records only the loader's own answers, apart from the service's broadcasts.
        List<Intent> answers = Host.record(loader + "FILE_NOT_FOUND", loader + "ERROR");
        // The FILE_NOT_FOUND answer echoes both the file name and the MERGE_AND_DELETE flag of the
        // request.
        Host.start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "missing").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Intent notFound = Host.await(answers, loader + "FILE_NOT_FOUND");
        assertEquals("missing", notFound.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(notFound.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));

        try (FileOutputStream out = app.openFileOutput("broken", 0)) {
            // JSON cut off in the middle of an object makes reading fail and not merely find
            // nothing.
            out.write("[{\"key\":".getBytes("UTF-8"));
        }
        Host.start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "broken"));
        assertEquals("broken", Host.await(answers, loader + "ERROR").getStringExtra(EXTRA + "FILENAME"));
        // A failed load stores no cache under that file name.
        assertEquals(null, AudioCacheService.getCache("broken"));
    }
}
