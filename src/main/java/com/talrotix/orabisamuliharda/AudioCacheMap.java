package com.talrotix.orabisamuliharda;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URL, oldest first. Past its maximum size the oldest item is dropped and its
 * file deleted. Its methods are synchronized, as the loader, saver and updater reach a map from
 * their worker threads.
 */
public class AudioCacheMap implements AudioCacheApi {
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * With maximum size 0, add drops each new item at once, so this map stays empty. Its setters
     * change a detached item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Kept in insertion order, not access order: reading an item never makes it newer, so the
     * oldest is the first one added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private final int maxSize;
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a cache file written by write.
     */
    static AudioCacheMap read(File file) throws IOException {
        // The map gets the default size, not the size it had when written, and no listeners.
        // putAll skips add, so entries past that size stay until the next add trims them.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            @SuppressWarnings("unchecked")
            Map<String, CacheItem> read = (Map<String, CacheItem>) in.readObject();
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.items.putAll(read);
            return map;
        } catch (ClassNotFoundException | ClassCastException ex) {
            throw new IOException(ex);
        }
    }

    synchronized void write(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // A plain LinkedHashMap, so read's cast holds and items come back oldest first.
            out.writeObject(new LinkedHashMap<String, CacheItem>(items));
        }
    }

    /**
     * The item for the URL, added as the newest one when it is not there yet.
     */
    private CacheItem item(String url) {
        // Any setter given an unknown URL adds it as the newest item, which may evict the oldest.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            add(url, item);
        }
        return item;
    }

    /**
     * Adds the item as the newest one, then drops the oldest ones past the maximum size.
     */
    private void add(String url, CacheItem item) {
        items.put(url, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Stops once the map fits, or when nothing is left to drop.
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            iterator.remove();
            File file = new File(oldest.getValue().path);
            // An item with an empty path, or whose file is gone, is dropped without a delete or a
            // notice.
            if (oldest.getValue().path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                // Called while the map's lock is held, since every caller of add holds it.
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(oldest.getKey(), oldest.getValue().path, success);
            }
        }
    }

    /**
     * Only called after the lock is released.
     */
    private void statusChanged(String url, CacheItem.CacheStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(url, status);
    }

    @Override public synchronized void setItemSize(String url, int size) {
        item(url).size = size;
    }

    @Override public void updateItem(String url, int size, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(url);
            item.size = size;
            item.status = status;
        }
        statusChanged(url, status);
    }

    @Override public void setItemStatus(String url, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(url).status = status;
        }
        statusChanged(url, status);
    }

    @Override public synchronized void setItemSaved(String url, boolean saved) {
        item(url).saved = saved;
    }

    synchronized void setItemPath(String url, String path) {
        item(url).path = path;
    }

    synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    /**
     * An unknown URL gives a new empty item that is not added. A known URL gives the stored object
     * itself, and its fields can then be read outside the lock.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getItemStatus(String url) {
        return getItem(url).status;
    }

    boolean isDownloaded(String url) {
        return getItem(url).saved;
    }

    String getFilePath(String url) {
        return getItem(url).path;
    }

    /**
     * Where FileDownloader writes until the download is complete.
     */
    String getPartialPath(String url) {
        // Must match the name FileDownloader writes to, which is TO_PATH plus ".part".
        return getFilePath(url) + ".part";
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    String getDownloadPath(String url) {
        // Named by the URL's last path segment, so two URLs ending in the same name share one
        // file.
        return new File(getDirectory(), Uri.parse(url).getLastPathSegment()).getPath();
    }

    /**
     * Copies in the other map's items that this one lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map's lock is released before this one is taken. Since no thread holds both,
        // two maps merging into each other cannot deadlock.
        synchronized (other) {
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                // Items already here win. New ones are appended in the other map's order and can
                // evict older ones. The objects are shared, so later changes through either map
                // show in both.
                if (!items.containsKey(entry.getKey()))
                    add(entry.getKey(), entry.getValue());
            }
        }
    }
}
