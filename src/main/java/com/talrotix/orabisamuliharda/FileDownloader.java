package com.talrotix.orabisamuliharda;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time to a partial file beside TO_PATH, renames it to TO_PATH when complete
 * and reports each step by local broadcast. A CANCEL stops the running download of its URL, or
 * skips a queued one.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.talrotix.orabisamuliharda.extra.";
    private static final String ACTION_CANCEL = "com.talrotix.orabisamuliharda.FileDownloader.action.CANCEL";
    /**
     * Progress is sent each time the byte count crosses a multiple of 65536, e.g. at 65536 and at
     * 131072, and once more at the end.
     */
    private static final int PROGRESS_STEP = 65536;

    /**
     * URLs to stop or skip. Added on the main thread in onStartCommand and read by the worker.
     */
    private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, ahead of the queue, so a running download
        // sees the cancel at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null)
            cancelledUrls.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        // The cancel is still queued too, and its turn in onHandleIntent clears the URL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Each download queued before this cancel has been handled by now.
            cancelledUrls.remove(url);
            return;
        }
        // Queued before the cancel: reported as CANCELLED without connecting.
        if (cancelledUrls.contains(url)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // Written beside TO_PATH and renamed only when complete, so a partial download never
        // appears at TO_PATH.
        File partial = new File(intent.getStringExtra(EXTRA + "TO_PATH") + ".part");
        HttpURLConnection connection = null;
        try {
            // Sent before connecting, so a failed connect shows as DOWNLOADING followed by ERROR.
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (intent.getStringExtra(EXTRA + "ACCEPT_HEADER") != null)
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Only codes 200 to 299 pass. Others, such as 404 or 500, become ERROR.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Compares only the part before any ';', trimmed and lower-cased, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg". The list needs lower-case entries. A missing
            // type or list passes.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("unacceptable content type " + type);
            // -1 when the server sends no length, and passed on as it is in TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            boolean cancelled;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                // The cancel set is checked before each read, so a cancel stops the download
                // within one read of up to 8192 bytes.
                for (int n; !(cancelled = cancelledUrls.contains(url)) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    if ((done + n) / PROGRESS_STEP > done / PROGRESS_STEP)
                        progress(intent, done + n, total);
                    done += n;
                }
            }
            // A cancelled download sends no final progress and no DOWNLOADED.
            if (cancelled) {
                partial.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // Always sent, even off a 65536 boundary, so receivers see the final count.
            progress(intent, done, total);
            if (!partial.renameTo(new File(intent.getStringExtra(EXTRA + "TO_PATH"))))
                throw new IOException("unable to rename " + partial);
            Intent downloaded = create(intent, "DOWNLOADED");
            // AUTOPLAY and AUTOPLAY_INTENT are passed on only with DOWNLOADED.
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            if (intent.hasExtra(EXTRA + "AUTOPLAY_INTENT"))
                downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException ex) {
            // Every failure here deletes the partial file, including HTTP status, content type and
            // rename errors.
            partial.delete();
            Intent error = create(intent, "ERROR");
            // An exception's message can be null, so its toString is used instead.
            error.putExtra(EXTRA + "ERROR_MESSAGE", ex.getMessage() != null ? ex.getMessage() : ex.toString());
            send(error);
        } finally {
            // Also runs after a cancel returns early.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void progress(Intent intent, long done, long total) {
        Intent progress = create(intent, "PROGRESS");
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(progress);
    }

    private void broadcast(Intent intent, String what) {
        send(create(intent, what));
    }

    /**
     * A broadcast naming the download's URL, path and cache.
     */
    private static Intent create(Intent intent, String what) {
        Intent broadcast = new Intent("com.talrotix.orabisamuliharda.FileDownloader.broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries these three, so receivers can tell downloads and caches apart.
        broadcast.putExtra(EXTRA + "FROM_URI", intent.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", intent.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
