package com.talrotix.orabisamuliharda;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {
    /**
     * Keep this fixed so that saved playlists can still be read.
     */
    private static final long serialVersionUID = 1L;

    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
