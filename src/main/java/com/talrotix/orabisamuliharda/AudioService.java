package com.talrotix.orabisamuliharda;

/**
 * Receives the playlists that the playlist services load and expand, and keeps the last one.
 */
final class AudioService {
    /**
     * volatile, so a playlist set on one thread is seen on others. Loading and expanding both
     * replace it.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
