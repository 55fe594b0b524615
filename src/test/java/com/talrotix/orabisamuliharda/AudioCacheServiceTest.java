/*
 * Drives AudioCacheService through Host against a local HTTP server that answers every path with a
 * 100000-byte audio body, checking status broadcasts, files in the cache directory and the cache
 * maps written to disk. The answer depends on the path prefix: /missing gets a 404 with no body,
 * /page is labelled text/html, and /slow sends half its body and then waits on a latch so a
 * download can be cancelled mid-transfer. Most tests select a named cache first, start work with
 * intents or direct calls, then call host.run or host.await so queued services and the main looper
 * finish before asserting.
 */
package com.talrotix.orabisamuliharda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's broadcast actions; statuses() and last() match recorded intents
     * against the names appended to it.
     */
    private static final String BROADCAST = "com.talrotix.orabisamuliharda.AudioCache.broadcast.";
    private static final String EXTRA = "com.talrotix.orabisamuliharda.extra.";
    /**
     * Body length of every successful answer; the download test compares the file length and the
     * progress extras with it.
     */
    private static final int SIZE = 100000;

    private HttpServer server;
    /**
     * Counts requests per path; it is a concurrent map because the server's handler threads update
     * it. The cancel test uses it to prove a URL was never fetched.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
    /**
     * slowStarted opens once the first half of a /slow body is flushed; slowRelease lets that
     * handler send the rest.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes a free port; url() reads the real one back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads keeps a /slow handler held on its latch from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            boolean missing = path.startsWith("/missing");
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpServer that no body follows, so the 404 closes at once;
            // otherwise Content-Length is SIZE.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                if (missing)
                    return;
                // The body goes out in two halves so a /slow answer can pause between them,
                // leaving its download mid-transfer.
                out.write(new byte[SIZE / 2]);
                if (path.startsWith("/slow")) {
                    out.flush();
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[SIZE - SIZE / 2]);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
        });
        server.start();
        // Host records only the actions listed here, so every broadcast a test inspects must be
        // named; PROGRESS comes from FileDownloader under its own prefix.
        host = new Host().listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "LOADED",
                BROADCAST + "SAVED", "com.talrotix.orabisamuliharda.FileDownloader.broadcast.PROGRESS");
        cache = host.cache;
    }

    @After
    public void tearDown() {
        // Releasing the latch before stopping lets a /slow handler still waiting end now rather
        // than hold its thread until the 10-second timeout.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Builds an explicit intent for the cache service with one string extra under the EXTRA
     * prefix, the form the tests use for DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE.
     */
    private Intent action(String action, String extra, String value) {
        return new Intent("com.talrotix.orabisamuliharda.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value);
    }

    /**
     * The STATUS extra of each STATUS_CHANGE broadcast in arrival order, e.g. QUEUED, DOWNLOADING,
     * DOWNLOADED for one download.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : host.broadcasts)
            if (intent.getAction().endsWith("STATUS_CHANGE"))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    /**
     * Keeps the latest matching broadcast and returns null when none has arrived yet, which the
     * await conditions rely on.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : host.broadcasts)
            if (intent.getAction().equals(BROADCAST + action))
                found = intent;
        return found;
    }

    /**
     * Creates the directory if needed and writes size zero bytes, so the cache has a real file to
     * delete, or, through the parent of such a file, a directory that is not empty.
     */
    private File fileIn(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Selecting a cache queues work, so run follows to let it finish before the test goes on.
     */
    private void select(String name) {
        cache.selectCache(name);
        host.run();
    }

    @Test
    public void downloadLandsInCacheAndIsSaved() throws Exception {
        select("songs");
        String url = url("song.mp3");
        // Right after the start command the item is only QUEUED: the transfer happens when run
        // hands the queued FileDownloader intent to its service.
        host.start(action("DOWNLOAD", "FROM_URI", url));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(url).status);
        host.run();

        File file = new File(cache.getFilePath(url));
        // The file is named after the URL's last path segment, inside the selected cache's
        // directory.
        assertEquals(new File(cache.getCacheDirectory(), "song.mp3"), file);
        assertEquals(SIZE, file.length());
        assertFalse(new File(cache.getPartialPath(url)).exists());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(host.received().containsAll(List.of("DOWNLOADING", "DOWNLOADED", "SAVED")));
        // received() and broadcasts share indexes, so lastIndexOf finds the final PROGRESS intent,
        // which must report all SIZE bytes out of SIZE.
        Intent progress = host.broadcasts.get(host.received().lastIndexOf("PROGRESS"));
        assertEquals(SIZE, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(SIZE, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue("the notification goes once nothing is pending", shadowOf(cache).isForegroundStopped());
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("songs")).isDownloaded(url));

        // A second request for the same URL is still accepted, but ends with ALREADY_IN_CACHE as
        // the last broadcast.
        assertTrue(cache.startDownload(url));
        host.run();
        assertEquals("ALREADY_IN_CACHE", host.received().get(host.received().size() - 1));
        assertTrue("a file already in the cache brings no notification", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedAnswersEndAsError() throws Exception {
        select("songs");
        // missing.mp3 gets a 404 and page.mp3 an HTML content type; both must end as ERROR with no
        // partial file left.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            cache.startDownload(url(name));
            host.run();
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url(name)).status);
            assertFalse(new File(cache.getPartialPath(url(name))).exists());
        }
        List<String> messages = new ArrayList<String>();
        for (Intent intent : host.broadcasts)
            if (intent.getAction().endsWith("ERROR"))
                messages.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The two downloads ran in order, so the 404 message is second to last and the HTML one
        // last.
        assertTrue(messages.toString(), messages.get(messages.size() - 2).contains("404"));
        assertTrue(messages.toString(), messages.get(messages.size() - 1).contains("text/html"));
    }

    @Test
    public void cancelStopsRunningAndSkipsQueuedDownload() throws Exception {
        select("songs");
        String running = url("slow.mp3");
        String queued = url("song.mp3");
        cache.startDownload(running);
        cache.startDownload(queued);
        // Both download intents go to one FileDownloader instance started by hand, rather than
        // through host.run, so they share its worker queue; the test then waits until the slow
        // body is half sent.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        // Each cancel starts the downloader again, and those two intents reach the same instance
        // as start ids 3 and 4 before the slow answer is released.
        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 3);
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 4);
        slowRelease.countDown();
        // finish idles the worker, runs the main looper and destroys the service, so all four
        // commands are done before the asserts.
        host.finish(downloader);

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(running).status);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(queued).status);
        assertFalse(new File(cache.getPartialPath(running)).exists());
        assertFalse(new File(cache.getFilePath(running)).exists());
        // A null count shows the queued download was skipped before any request reached the
        // server.
        assertEquals(null, requests.get("/song.mp3"));
        assertTrue(statuses().contains("CANCELLED"));
    }

    @Test
    public void deleteRemovesFileOrReportsError() throws Exception {
        select("songs");
        String url = url("song.mp3");
        // A file written straight into the cache directory and recorded in the map as saved makes
        // the item count as downloaded with no transfer.
        File file = fileIn(new File(cache.getCacheDirectory()), "song.mp3", 10);
        AudioCacheMap map = AudioCacheService.getMap("songs");
        map.setItemPath(url, file.getPath());
        map.setItemSaved(url, true);
        host.start(action("DELETE", "FROM_URI", url));
        host.await(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(url).status);
        assertFalse(cache.isDownloaded(url));

        // File.delete cannot remove a directory that still holds a file, so pointing the item at
        // one makes the deletion fail.
        File busy = fileIn(new File(cache.getCacheDirectory(), "busy"), "inside", 1).getParentFile();
        map.setItemPath(url, busy.getPath());
        map.setItemSaved(url, true);
        host.broadcasts.clear();
        // The call returns true even for this item; the failure shows only in a later ERROR
        // broadcast.
        assertTrue(cache.deleteCachedFile(url));
        host.await(() -> last("ERROR") != null);
        assertEquals("Unable to delete file " + busy.getPath(), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(busy.exists());
    }

    @Test
    public void cachesAreSavedAndLoaded() throws Exception {
        String early = url("early.mp3");
        // The status is set before any cache is selected; select must then carry the item into
        // cache one.
        cache.setItemStatus(early, CacheItem.CacheStatus.READY);
        host.run();
        host.broadcasts.clear();
        select("one");
        assertTrue("items gathered before a cache is named join it", cache.containsItem(early));
        // No file named one exists yet, so selecting it gives ERROR as the first broadcast after
        // the clear.
        assertEquals("a missing cache file is an error", "ERROR", host.received().get(0));
        String url = url("song.mp3");
        cache.setItemStatus(url, CacheItem.CacheStatus.READY);
        // With an empty FILENAME extra, SAVE_CACHE saves the selected cache, as the SAVED
        // broadcast naming one shows.
        host.start(action("SAVE_CACHE", "FILENAME", ""));
        host.run();
        assertEquals("one", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("one")).containsItem(url));

        select("two");
        assertFalse(cache.containsItem(url));

        // A new Host clears the service's statics, so the second service can only learn the item
        // by loading file one from disk.
        Host next = new Host().listen(BROADCAST + "LOADED");
        next.cache.selectCache("one");
        next.start(action("LOAD_CACHE", "FILENAME", ""));
        next.run();
        assertEquals(List.of("LOADED"), next.received());
        assertTrue(next.cache.containsItem(url));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCache() throws Exception {
        select("main");
        cache.setItemStatus(url("a.mp3"), CacheItem.CacheStatus.READY);
        // A map built and written outside the service, under the name old, for the cache to merge
        // in.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemStatus(url("b.mp3"), CacheItem.CacheStatus.READY);
        File oldFile = host.app.getFileStreamPath("old");
        old.write(oldFile);

        cache.mergeAndDelete("old");
        // The merge finishes later, after started work has run, so the test waits until the old
        // file is gone.
        host.await(() -> !oldFile.exists());
        assertTrue(cache.containsItem(url("a.mp3")));
        assertTrue(cache.containsItem(url("b.mp3")));
        assertEquals("old", last("LOADED").getStringExtra(EXTRA + "FILENAME"));

        cache.mergeAndDelete("old");
        // peek leaves the queue as it is; null means the second call started no service.
        assertEquals("a cache marked not found is not loaded again", null, shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        select("a");
        String url = url("song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The download intent is captured before switching to cache b and only then run, yet its
        // result must be written to cache a's file.
        cache.download(url, false, true, autoplay);
        Intent download = shadowOf(host.app).getNextStartedService();
        cache.selectCache("b");
        host.start(download);
        host.run();

        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("a")).isDownloaded(url));
        // Cache b, now selected, must not gain the item.
        assertFalse(cache.containsItem(url));
        assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The first broadcast sent through the application is the PendingIntent's, fired once the
        // download ends.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersQueriesAndUpdates() {
        // The binder is cast to ServiceBinder to reach the service object, as a bound client
        // would.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) cache.onBind(new Intent())).getService();
        bound.selectCache("q");
        host.run();
        String url = url("song.mp3");
        assertFalse(bound.containsItem(url));
        bound.updateItem(url, 10, CacheItem.CacheStatus.QUEUED);
        bound.setItemSize(url, 20);
        bound.setItemSaved(url, true);
        bound.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        host.run();
        assertTrue(bound.containsItem(url));
        assertTrue(bound.isDownloaded(url));
        assertEquals(20, bound.getCacheItem(url).size);
        // The partial path is the file path with .part appended.
        assertEquals(bound.getFilePath(url) + ".part", bound.getPartialPath(url));
        // Only two statuses appear: updateItem and setItemStatus broadcast a change, while
        // setItemSize and setItemSaved add none.
        assertEquals(List.of("QUEUED", "DOWNLOADED"), statuses());
        assertEquals(url, last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void oldestItemGoesPastTheSizeLimit() throws Exception {
        select("big");
        File dir = new File(cache.getCacheDirectory());
        // Item 0 is recorded first, making it the oldest; item 1 points at a directory holding a
        // file, which cannot be deleted.
        File oldest = fileIn(dir, "0.mp3", 1);
        File busy = fileIn(new File(dir, "busy"), "inside", 1).getParentFile();
        AudioCacheMap map = AudioCacheService.getMap("big");
        map.setItemPath(url("0.mp3"), oldest.getPath());
        map.setItemPath(url("1.mp3"), busy.getPath());
        // With items 0 and 1 this makes exactly defaultCacheSize items, so item 0 is still kept.
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++)
            cache.setItemStatus(url(i + ".mp3"), CacheItem.CacheStatus.READY);
        host.run();
        assertTrue(cache.containsItem(url("0.mp3")));

        // Two more items push the count two past the limit: items 0 and 1 are evicted, 0's file is
        // deleted and 1's failed deletion shows as ERROR.
        cache.setItemStatus(url("new.mp3"), CacheItem.CacheStatus.READY);
        cache.setItemStatus(url("newer.mp3"), CacheItem.CacheStatus.READY);
        host.run();
        assertFalse(cache.containsItem(url("0.mp3")));
        assertFalse(oldest.exists());
        assertEquals(url("0.mp3"), last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("Unable to delete file " + busy.getPath(), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
