/*
 * Drives two playlist manager services under Robolectric with start intents built from an action
 * prefix, then checks the broadcasts each service sends back, its current playlist and its stored
 * status. setUp has a Host listen for the same five outcome broadcasts under both prefixes. The
 * helper methods build LOAD, SAVE, EXPAND and CANCEL intents, and last() reduces the newest
 * broadcast to a short string for assertions. The managers' static current playlist and
 * AudioService's static playlist field are shared state, so several tests set or clear the current
 * playlist before acting.
 */
package com.talrotix.orabisamuliharda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix for every extra both services read, such as FILENAME, STATUS and PLAYLIST_ID;
     * only the action strings differ between the two services.
     */
    private static final String EXTRA = "com.talrotix.orabisamuliharda.PlaylistManager.extra.";
    /**
     * Each service's action prefix namespaces both the actions it accepts and the broadcasts it
     * sends.
     */
    private static final String FIRST = Audioplayer_1589167275_7e719c36aa_PlaylistManager.getActionPrefix();
    private static final String SECOND = Audioplayer_1589167272_b45c39b761_PlaylistManager.getActionPrefix();

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Listening under both prefixes lets a test of either service capture its outcomes; the
        // five actions cover every result these tests assert.
        for (String prefix : new String[] {FIRST, SECOND})
            host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                    prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");
    }

    /**
     * Any prefix other than FIRST maps to the second service class.
     */
    private static Class<? extends Service> manager(String prefix) {
        return prefix.equals(FIRST) ? Audioplayer_1589167275_7e719c36aa_PlaylistManager.class
                : Audioplayer_1589167272_b45c39b761_PlaylistManager.class;
    }

    /**
     * The action is prefix + "action." + name, and the intent is explicit to the matching manager
     * class. FILENAME is always put, even as null, which is how CANCEL and the unnamed SAVE are
     * sent.
     */
    private Intent action(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action, null, host.app, manager(prefix)).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * SAVE_AFTER_EXPANDING is true here, which is why the expand tests expect PLAYLIST_SAVED right
     * after PLAYLIST_EXPANDED.
     */
    private Intent expand(String prefix, String filename) {
        return action(prefix, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A one-track playlist whose description is "about " + id, so tests can check that the
     * description survives saving, loading and expanding.
     */
    private static Playlist playlist(String id) {
        Playlist.Builder builder = new Playlist.Builder(id, "Title " + id);
        builder.description = "about " + id;
        return builder.expand(new String[] {"http://localhost:8000/a.mp3"}, new String[] {"A"}, new String[] {"a"}, new String[] {"audio/mpeg"}).build();
    }

    private void save(Playlist playlist, String filename) throws IOException {
        new Playlist.FileHandler(playlist).save(host.app, filename);
    }

    /** The playlist that AudioService was handed last. */
    private static Playlist audioServicePlaylist() {
        // Reads a static field by reflection and returns whatever value was stored there last.
        return ReflectionHelpers.getStaticField(AudioService.class, "playlist");
    }

    /** The last broadcast, as "ACTION STATUS". */
    private String last() {
        // The action comes from received() and the status from the same newest broadcast. The
        // status is appended only when present, giving "PLAYLIST_NOT_LOADED STALE" or plain
        // "PLAYLIST_SAVED".
        Intent intent = host.broadcasts.get(host.broadcasts.size() - 1);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        return host.received().get(host.received().size() - 1) + (status != null ? " " + status : "");
    }

    @Test
    public void savedPlaylistLoadsFresh() throws Exception {
        Audioplayer_1589167275_7e719c36aa_PlaylistManager.setCurrentPlaylist(playlist("p1"));
        host.start(action(FIRST, "SAVE", "saved"));
        assertEquals("PLAYLIST_SAVED", last());
        // Clearing the current playlist shows that the load below sets it from the saved file, not
        // from memory.
        Audioplayer_1589167275_7e719c36aa_PlaylistManager.setCurrentPlaylist(null);

        host.start(Audioplayer_1589167275_7e719c36aa_PlaylistManager.createLoadIntent(host.app, "saved"));
        assertEquals("PLAYLIST_LOADED", last());
        // Index 1 is the load broadcast because the save broadcast came first at index 0.
        assertEquals("p1", host.broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1589167275_7e719c36aa_PlaylistManager.getCurrentPlaylist();
        assertEquals("about p1", loaded.description);
        assertEquals("A", loaded.tracks.get(0).title);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589167275_7e719c36aa_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        save(playlist("old"), "old");
        File file = host.app.getFileStreamPath("old");
        // Back-dating by two days (172800000 ms) against a one-day MAX_AGE_MILLISECS (86400000 ms)
        // makes the file count as stale.
        file.setLastModified(file.lastModified() - 2 * 86400000L);
        host.start(action(FIRST, "LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());

        host.start(Audioplayer_1589167275_7e719c36aa_PlaylistManager.createLoadIntent(host.app, "none"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

        // An empty filename is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED, and no
        // playlist becomes current.
        host.start(action(FIRST, "LOAD", ""));
        assertEquals("ERROR ERROR_LOADING", last());
        assertEquals(null, Audioplayer_1589167275_7e719c36aa_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTracksSavesAndLoadsBack() throws Exception {
        Audioplayer_1589167275_7e719c36aa_PlaylistManager.setCurrentPlaylist(playlist("e"));
        host.start(expand(FIRST, "expanded"));
        // The track count and the titles checked below depend on the contents of the R.array
        // playlist resources passed in expand().
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", host.received().toString());
        Playlist expanded = Audioplayer_1589167275_7e719c36aa_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals("River Song", expanded.tracks.get(1).title);
        assertEquals("about e", expanded.description);
        // Expanding also hands the new playlist to AudioService's static field.
        assertEquals(expanded, audioServicePlaylist());

        Audioplayer_1589167275_7e719c36aa_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audioplayer_1589167275_7e719c36aa_PlaylistManager.createLoadIntent(host.app, "expanded"));
        assertEquals("PLAYLIST_LOADED", last());
        assertEquals("Night Train", Audioplayer_1589167275_7e719c36aa_PlaylistManager.getCurrentPlaylist().tracks.get(2).title);
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameFail() {
        // Expanding is expected to fail with ERROR_EXPANDING because this test sets no current
        // playlist first.
        host.start(expand(FIRST, "x"));
        assertEquals("ERROR ERROR_EXPANDING", last());
        Audioplayer_1589167275_7e719c36aa_PlaylistManager.setCurrentPlaylist(playlist("s"));
        host.start(action(FIRST, "SAVE", null));
        assertEquals("ERROR ERROR_SAVING", last());
    }

    @Test
    public void cancelMakesLoadReportCancelled() throws Exception {
        for (String prefix : new String[] {FIRST, SECOND}) {
            // Clearing the broadcasts and saving the file again on each pass keeps last() limited
            // to the current prefix's run.
            host.broadcasts.clear();
            save(playlist("c"), "c");
            // Building the service directly delivers CANCEL and LOAD to one instance as start ids
            // 1 and 2 before host.finish. CANCEL arrives first, so the load reports
            // CANCELLED_LOADING.
            ServiceController<? extends Service> service = Robolectric.buildService(manager(prefix)).create();
            service.withIntent(action(prefix, "CANCEL", null)).startCommand(0, 1);
            service.withIntent(action(prefix, "LOAD", "c")).startCommand(0, 2);
            host.finish(service);
            assertEquals("ERROR CANCELLED_LOADING", last());
        }
    }

    @Test
    public void fileWithoutPlaylistIsALoadError() throws Exception {
        // Writes a serialized String rather than a Playlist, so the file exists but holds no
        // playlist. Both services report this as PLAYLIST_NOT_LOADED with ERROR_LOADING, unlike
        // the ERROR broadcast for an empty name.
        try (ObjectOutputStream out = new ObjectOutputStream(host.app.openFileOutput("bad", 0))) {
            out.writeObject("no playlist");
        }
        for (String prefix : new String[] {FIRST, SECOND}) {
            host.start(action(prefix, "LOAD", "bad"));
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        }
        // After the failed load, the second service's stored status no longer counts as loading or
        // expanding.
        assertFalse(Audioplayer_1589167272_b45c39b761_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        // With no status stored yet, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1589167275_7e719c36aa_PlaylistManager.readStatus(host.app));
        // Writes EXPANDING under the key STATUS in the first manager's preferences file. The
        // second manager's isExpanding stays false, which shows each service keeps its status
        // separately.
        host.app.getSharedPreferences("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1589167275_7e719c36aa_PlaylistManager.isExpanding(host.app));
        assertTrue(Audioplayer_1589167275_7e719c36aa_PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(Audioplayer_1589167275_7e719c36aa_PlaylistManager.isSavingOrExpanding(host.app));
        assertFalse(Audioplayer_1589167272_b45c39b761_PlaylistManager.isExpanding(host.app));
    }

    @Test
    public void secondServiceSavesAndLoads() throws Exception {
        Audioplayer_1589167272_b45c39b761_PlaylistManager.setCurrentPlaylist(playlist("q"));
        host.start(action(SECOND, "SAVE", "second"));
        host.start(Audioplayer_1589167272_b45c39b761_PlaylistManager.createLoadIntent(host.app, "second"));
        host.start(Audioplayer_1589167272_b45c39b761_PlaylistManager.createLoadIntent(host.app, "none"));
        // The three starts produce three broadcasts in order, and the final load of a missing file
        // leaves the stored status at NOT_FOUND.
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED]", host.received().toString());
        assertEquals("q", host.broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1589167272_b45c39b761_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void secondServiceExpandsAndSaves() {
        Audioplayer_1589167272_b45c39b761_PlaylistManager.setCurrentPlaylist(playlist("r"));
        host.start(expand(SECOND, "second"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", host.received().toString());
        assertEquals(3, Audioplayer_1589167272_b45c39b761_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals(Audioplayer_1589167272_b45c39b761_PlaylistManager.getCurrentPlaylist(), audioServicePlaylist());
        // Because expanding is followed by a save, the stored status ends as SAVED and the file
        // exists in the app's files directory.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1589167272_b45c39b761_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("second").exists());
    }
}
