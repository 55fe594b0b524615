package com.talrotix.orabisamuliharda;

/**
 * The artist, album and year tags of an audio file.
 */
public class TrackDetails {
    /**
     * Any of these may be null, but TrackInfoLoader never builds one with all three null.
     */
    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
