package com.talrotix.orabisamuliharda;

/**
 * What TrackInfoLoader read from a track's file: its details, or null when it has none.
 */
public class TrackInfo {
    /**
     * Null when the file has no artist, album or year; a failed read gives no TrackInfo at all.
     */
    final TrackDetails details;

    TrackInfo(TrackDetails details) {
        this.details = details;
    }
}
