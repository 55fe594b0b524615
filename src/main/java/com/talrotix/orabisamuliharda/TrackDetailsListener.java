package com.talrotix.orabisamuliharda;

/**
 * Takes the details of a track, or null when its file has none.
 */
public interface TrackDetailsListener {
    /**
     * Null is an ordinary outcome here, not a failure to read.
     */
    void onTrackDetails(TrackDetails details);
}
