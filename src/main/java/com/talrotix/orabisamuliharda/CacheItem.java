package com.talrotix.orabisamuliharda;

import java.io.Serializable;

/**
 * What the audio cache knows of one URL: where its file goes, its size, its status and whether
 * the file has been saved in full.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * An item with an empty path has no file for AudioCacheMap to delete when it is evicted.
     */
    String path = "";
    int size;
    CacheStatus status = CacheStatus.READY;
    boolean saved;

    /**
     * A new object on each call, so changing it touches no other item.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
