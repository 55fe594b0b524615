/*
 * Exercises the launcher activity's playlist grid under Robolectric, with Host running the
 * services the activity starts. setUp launches the activity and waits for its three tiles. The
 * tests then tap a tile to queue a FileDownloader start, long-press tiles to open a details
 * dialog, and check the grid's span count for a given screen width. Tags for the dialog come from
 * ShadowMediaMetadataRetriever metadata registered for the path that download() records in the
 * activity's cache map.
 */
package com.talrotix.orabisamuliharda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private Host host;
    private Audioplayer_1589167275_7e719c36aa activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = host.launch();
        // The tiles appear only after the started services finish, so await keeps running queued
        // work until all three are shown.
        host.await(() -> activity.grid.getChildCount() == 3);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Marks the track downloaded, to a file of its own. */
    private String download(AudioItem track) {
        // Each track gets a path named after its title under the files directory; nothing is
        // written there, so the tags seen are only the metadata registered for that path.
        String path = new File(host.app.getFilesDir(), track.title).getPath();
        AudioCacheMap map = AudioCacheService.getMap(Audioplayer_1589167275_7e719c36aa.CACHE_FILENAME);
        map.setItemPath(track.file, path);
        // A recorded path with the saved flag makes the item count as downloaded, so the details
        // loader is given this path.
        map.setItemSaved(track.file, true);
        return path;
    }

    private AudioItem track(int index) {
        return Audioplayer_1589167275_7e719c36aa_PlaylistManager.getCurrentPlaylist().tracks.get(index);
    }

    @Test
    public void startShowsPlaylistAndTapDownloads() throws Exception {
        assertEquals("Morning Light", ((TextView) activity.grid.getChildAt(0)).getText().toString());
        assertEquals("Night Train", ((TextView) activity.grid.getChildAt(2)).getText().toString());
        // The first launch writes the playlist file and leaves the status SAVED; the second launch
        // below finds it and reports FRESH.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1589167275_7e719c36aa_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath(Audioplayer_1589167275_7e719c36aa.PLAYLIST_FILENAME).exists());

        // Tapping the second tile queues a FileDownloader start for that track's URL; the test
        // reads the intent without running it.
        activity.grid.getChildAt(1).performClick();
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals("http://localhost:8000/river.mp3", download.getStringExtra("com.talrotix.orabisamuliharda.extra.FROM_URI"));

        // The second launch uses the same Host, so the statics left by the first one are kept.
        Audioplayer_1589167275_7e719c36aa second = host.launch();
        host.await(() -> second.grid.getChildCount() == 3);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589167275_7e719c36aa_PlaylistManager.readStatus(activity));
    }

    @Test
    public void longPressShowsTrackDetails() throws Exception {
        String path = download(track(0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        activity.grid.getChildAt(0).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog shows at once, but its track fields only appear once the loader's result is
        // back, hence the wait for track_title.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.track_title) != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Light", text(dialog, R.id.track_title));
        assertEquals("The Band", text(dialog, R.id.track_artist));
        assertEquals("Dawn", text(dialog, R.id.track_album));
        assertEquals("1999", text(dialog, R.id.track_year));
        // None of the registered tags holds this text; it is the track's description.
        assertEquals("A slow start to the day", text(dialog, R.id.track_description));
    }

    @Test
    public void trackWithoutFileShowsTitleAndFileWithoutAudioShowsToast() throws Exception {
        // River Song has no downloaded file, yet the dialog still shows its title and description,
        // with an empty artist.
        activity.grid.getChildAt(1).performLongClick();
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.track_title) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("River Song", text(dialog, R.id.track_title));
        assertEquals("", text(dialog, R.id.track_artist));
        assertEquals("Water over stones", text(dialog, R.id.track_description));

        // Night Train now has a path but no registered metadata, so reading its tags fails and a
        // toast reports it.
        download(track(2));
        activity.grid.getChildAt(2).performLongClick();
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp")
    public void gridSpanCountFollowsWidth() {
        // The qualifier makes the screen 1000dp wide, which at Robolectric's default density is
        // 1000 pixels.
        assertEquals(1000, activity.grid.getWidth());
        // 360dp over the 2 starting columns prefers 180 wide ones: 1000 / 6 is closest.
        assertEquals(6, ((GridLayoutManager) activity.grid.getLayoutManager()).getSpanCount());
        // Removing and re-adding the same view runs its detach and attach again while the width
        // stays the same.
        ViewGroup parent = (ViewGroup) activity.grid.getParent();
        parent.removeView(activity.grid);
        parent.addView(activity.grid);
        host.idleMain();
        assertEquals("attached again, the grid keeps its count", 6, ((GridLayoutManager) activity.grid.getLayoutManager()).getSpanCount());
    }
}
