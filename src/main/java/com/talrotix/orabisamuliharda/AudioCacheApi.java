package com.talrotix.orabisamuliharda;

/**
 * Updates that the audio cache takes for one URL.
 */
public interface AudioCacheApi {
    /**
     * In AudioCacheMap this is called after the map's lock is released, on the thread that made
     * the update.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheStatus status);
    }

    void setItemSize(String url, int size);

    void updateItem(String url, int size, CacheItem.CacheStatus status);

    void setItemStatus(String url, CacheItem.CacheStatus status);

    void setItemSaved(String url, boolean saved);
}
