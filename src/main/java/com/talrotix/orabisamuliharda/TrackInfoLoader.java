/*
 * Reads a track's artist, album and year tags with MediaMetadataRetriever on a background thread
 * and hands the outcome to the listener on the main thread. doInBackground records any problem in
 * the loader's own fields through fail, and onPostExecute reads those fields afterwards, so one
 * loader instance carries one execution. When a problem was recorded, onError runs first;
 * onTrackInfo is called in every onPostExecute, with null after a failure.
 */
package com.talrotix.orabisamuliharda;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the tags of the downloaded file at the path given to execute, off the main thread, and
 * reports on the main thread: each problem to onError, then the result to onTrackInfo, null after
 * a problem.
 */
public class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo> {
    public interface Listener {
        void onTrackInfo(TrackInfo result);

        void onError(String message, int errorCode);
    }

    private final Listener listener;
    /**
     * Set only by fail; while it stays null, onPostExecute reports no error.
     */
    private String errorMessage;
    private int errorCode;

    public TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        String path = paths[0];
        // A null or empty path means the track has no downloaded file, reported as -2, apart from
        // -3 for a file without audio and -1 for one that cannot be read.
        if (path == null || path.length() == 0)
            return fail("no downloaded file", -2);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            if (!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)))
                return fail("no audio in " + path, -3);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with audio but no tags gives a TrackInfo with null details, not a failure, so
            // no error is reported for it.
            if (artist == null && album == null && year == null)
                return new TrackInfo(null);
            return new TrackInfo(new TrackDetails(artist, album, year));
        } catch (RuntimeException ex) {
            return fail("unable to read " + path, -1);
        } finally {
            // A failure during release is swallowed, so it cannot replace the result or error
            // already chosen in the try block.
            try {
                retriever.release();
            } catch (java.io.IOException | RuntimeException ex) {
                // Nothing is left to free.
            }
        }
    }

    private TrackInfo fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // Reporting the error first lets the listener know why the result that follows is null.
        if (errorMessage != null)
            listener.onError(errorMessage, errorCode);
        listener.onTrackInfo(result);
    }
}
