/*
 * Runs PlaylistManager as a started service and checks the local broadcasts that answer each
 * request, plus its static current playlist and stored status. setUp puts a known two-track
 * playlist in place. SAVE writes it to a named file, and LOAD reads it back as current, so round
 * trips compare against those fields. Other tests cover EXPAND rebuilding tracks from array
 * resources, a CANCEL dropping the requests queued behind it, and the status string each failure
 * carries. Action names come from the manager's prefix, and extras come from a separate fixed
 * prefix.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Explicit component for every intent, which Host.start needs to find the class.
     */
    private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.Alex.Sample.Holimgaqara2021.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private Application app;
    private List<Intent> received;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // One recorder per test; request clears it between requests, and other calls read it as it
        // stands.
        received = Host.record(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        Playlist.Builder builder = new Playlist.Builder("p1", "Road");
        // Playback fields that assertPlayback checks after each round trip; currentTrack 1 points
        // at the second track.
        builder.repeatMode = 2;
        builder.shuffleMode = true;
        builder.currentTrack = 1;
        builder.currentPosition = 4500L;
        // addTracks takes parallel arrays of files, titles, descriptions and types, so track 1 is
        // "b.mp3", "B", "second", "talk".
        PlaylistManager.setCurrentPlaylist(builder.addTracks(
                new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"first", "second"}, new String[] {"song", "talk"}).build());
    }

    private Intent intent(String action, String filename) {
        // The constructor sets the action, no data, and this class as the target.
        return new Intent(PREFIX + "action." + action, null, app, MANAGER).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the manager with the intent and returns the broadcast of the action that answers it. */
    private Intent request(Intent intent, String answer) {
        // Clearing first lets await match only the answer to this request.
        received.clear();
        Host.start(intent);
        return Host.await(received, answer);
    }

    private static void assertPlayback(Playlist playlist) {
        assertEquals("p1", playlist.id);
        assertEquals("Road", playlist.name);
        assertEquals(2, playlist.repeatMode);
        assertTrue(playlist.shuffleMode);
        assertEquals(1, playlist.currentTrack);
        assertEquals(4500L, playlist.currentPosition);
    }

    @Test
    public void savedPlaylistLoadsAsCurrent() {
        assertEquals("road", request(intent("SAVE", "road"), SAVED).getStringExtra(EXTRA + "FILENAME"));
        // Status is stored in the app, readable without the service.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));

        // Dropping the current playlist means the one checked below can only come from the saved
        // file.
        PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = request(PlaylistManager.createLoadIntent(app, "road"), LOADED);
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertPlayback(playlist);
        assertEquals(2, playlist.tracks.size());
        Playlist.Track track = playlist.tracks.get(1);
        assertEquals("b.mp3 B second talk", track.file + " " + track.title + " " + track.description + " " + track.trackType);
        // A successful load turns the stored status from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void expandRebuildsTheTracksKeepsPlaybackAndSaves() {
        // Platform string arrays serve as track data; only the files and titles arrays are
        // compared later.
        Intent expand = intent("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals("p1", request(expand, EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Not cleared: SAVE_AFTER_EXPANDING makes a SAVED follow the EXPANDED on the same list.
        Host.await(received, SAVED);

        PlaylistManager.setCurrentPlaylist(null);
        request(PlaylistManager.createLoadIntent(app, "expanded"), LOADED);
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertPlayback(playlist);
        String[] files = app.getResources().getStringArray(android.R.array.organizationTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        // Track count equals the files array length, and index 2 lies beyond the two seeded
        // tracks, so the tracks are replaced, not appended.
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[2], playlist.tracks.get(2).file);
        assertEquals(titles[2], playlist.tracks.get(2).title);
    }

    @Test
    public void cancelCancelsTheRequestsQueuedBehindIt() {
        // One service instance gets start ids 1 to 3, with EXPAND and LOAD queued behind the
        // CANCEL.
        Robolectric.buildService(MANAGER, intent("CANCEL", null)).create().startCommand(0, 1)
                .withIntent(intent("EXPAND", null)).startCommand(0, 2)
                .withIntent(PlaylistManager.createLoadIntent(app, "road")).startCommand(0, 3);
        // The count picks the nth ERROR, so the cancellations arrive in request order.
        assertEquals("CANCELLED_EXPANDING", Host.await(received, ERROR, 1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", Host.await(received, ERROR, 2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void failedRequestsReportTheirStatus() throws Exception {
        // An empty filename gives ERROR for SAVE and LOAD. A missing file gives NOT_LOADED
        // instead.
        assertEquals("ERROR_SAVING", request(intent("SAVE", ""), ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", request(intent("LOAD", ""), ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", request(intent("LOAD", "missing"), NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
        // Mode 0 is private; the file holds an unfinished JSON object under the name the next LOAD
        // asks for.
        try (FileOutputStream out = app.openFileOutput("garbled", 0)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", request(intent("LOAD", "garbled"), NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        request(intent("SAVE", "road"), SAVED);
        // The pause makes the saved file older than the 1 millisecond maximum age below, so it is
        // reported STALE.
        Thread.sleep(5);
        Intent stale = intent("LOAD", "road").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE", request(stale, NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
        // A refused load leaves no loading flag set.
        assertFalse(PlaylistManager.isLoading(app));

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, EXPAND fails even though a filename is given.
        assertEquals("ERROR_EXPANDING", request(intent("EXPAND", "road"), ERROR).getStringExtra(EXTRA + "STATUS"));
    }
}
