/*
 * Keeps an in-memory, named map of audio items keyed by URL, and hands downloading, loading and
 * saving of that map to the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services, exchanging requests and replies with them as local broadcasts. Work
 * arrives either as onStartCommand actions or as calls from bound clients through the
 * AudioCacheApi methods, and replies arrive in four inner receivers that onCreate registers and
 * onDestroy removes. Shared state ties these together: currentMap and currentCacheName, a static
 * registry of maps by name, loadingFilename and savingFilename to drop duplicate requests, and
 * pendingUrls with pendingOperations to track foreground downloads. Status changes stamp
 * lastChangeTime and a SAVED reply stamps lastSaveTime, and comparing the two decides whether a
 * save is started.
 */
package com.talrotix.orabisamuliharda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * An empty name means no named cache is selected yet. In that state selectCache keeps the
     * current items and carries them into the first named cache.
     */
    private String currentCacheName = "";
    /**
     * Set by every item status change and by each completed load or merge. Together with
     * lastSaveTime it marks the map as unsaved.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the name that is being saved. Both stamps
     * start at zero, so a map that was never changed is never saved.
     */
    private long lastSaveTime;
    /**
     * Built lazily and kept, so progress updates change the same builder and post under the same
     * notification id as the foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the load in flight, or empty. loadCache uses it to drop a repeated request, and the
     * loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches act only on a reply for this
     * name.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or empty. startSaver skips a second save of the same name, and
     * the saver receiver ignores replies for any other name.
     */
    private String savingFilename;
    /**
     * When non-empty, the saver receiver loads this name once the save in flight ends, whether it
     * was saved, cancelled or failed, and then clears it.
     */
    private String pendingCacheName = "";
    /**
     * Optional second listener that gets each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private StatusListener statusListener;
    /**
     * Counts foreground starts against finished downloads. It is raised on each queued download and
     * lowered by the completion handlers. It is held at zero or above, and reaching zero saves and
     * drops the foreground notification.
     */
    private int pendingOperations;
    /**
     * URLs whose download was queued here or reported as downloading. The set is created on first
     * use and set back to null when it empties, so null means nothing is pending.
     */
    private Set<String> pendingUrls;

    /**
     * Static, so registered maps outlive a single service instance within the process.
     * AudioCacheSaver is given only a filename, and this registry is where the map stands under
     * that name. ConcurrentHashMap allows access from several threads without outside locking.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Assigned in onCreate. Every broadcast sent and every receiver registered here goes through
     * this LocalBroadcastManager, so the traffic stays inside the app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Given to every map this service creates and reattached to maps taken from the registry. It
     * turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override public final void onDeleted(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at field initialisation, before onCreate runs. onCreate replaces it only when it is
     * null or AudioCacheMap.EMPTY, and then attaches the status listener.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Attached to whichever map is current. Stamping lastChangeTime first means any status change
     * marks the cache as needing a save, even if nothing listens to the broadcast.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override public final void onStatusChanged(String url, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent newIntent = new Intent();
            newIntent.setAction("com.talrotix.orabisamuliharda.AudioCache.broadcast.STATUS_CHANGE");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out by its enum constant name, so receivers must turn it back with
            // CacheStatus.valueOf.
            newIntent.putExtra("com.talrotix.orabisamuliharda.extra.STATUS", status.name());
            newIntent.putExtra("com.talrotix.orabisamuliharda.extra.FILE", url);
            broadcastManager.sendBroadcast(newIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Capacity argument used for every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises the counter by one, so it must be matched by exactly one decrement in a
     * download completion handler, or the notification stays up. Calling startForeground again
     * with the same id only replaces the shown notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++pendingOperations;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry instead, for example
     * registerMap("a", null) drops whatever was stored under "a". The registry is created on the
     * first valid call.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null)
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            if (map != null)
                cachesByName.put(filename, map);
            else
                cachesByName.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name has no entry.
     */
    public static AudioCacheMap getMap(String filename) {
        return filename != null && filename.length() > 0 && cachesByName != null ? cachesByName.get(filename) : null;
    }

    /**
     * Stores a "notfound_" + filename flag set to true in the private "AudioCacheService"
     * preferences. mergeAndDelete reads the same key and then skips loading that file. apply
     * writes in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            // Input validation done.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registering the map before starting the saver matters, because the intent carries only the
     * filename and the map is found under that name in the static registry. A request to save the
     * name already being saved is dropped. Otherwise the service is started as a foreground
     * service through ContextCompat.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(filename, map);
            intent.putExtra("com.talrotix.orabisamuliharda.extra.FILENAME", filename);
            // Set before the start so that a second call made before the SAVED reply arrives is
            // dropped by the check above.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When no map is registered under the name, a fresh map becomes current at once, holding the
     * old items when they are retained, and a load is started. The LOADED handler then calls this
     * again with retainOldItems true, so entries added in the meantime are merged into whatever
     * map is registered under the name by then.
     */
    private void switchCache(final String newCacheName, boolean retainOldItems) {
        AudioCacheMap newMap = getMap(newCacheName);
        if (newMap == null) {
            newMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (retainOldItems && currentMap != null)
                newMap.mergeFrom(currentMap);
            currentMap = newMap;
            // A fresh map has only the delete listener from its constructor, so status changes are
            // wired here before it is registered.
            currentMap.statusListener = statusChangeListener;
            registerMap(newCacheName, currentMap);
            // The map is registered before the load starts, so the LOADED handler's switchCache
            // call finds it through getMap instead of creating another.
            loadCache(newCacheName);
        } else {
            // A map taken from the registry may have been created or detached elsewhere, as
            // onDestroy clears both listeners, so both are reattached before it becomes current.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusChangeListener;
            // The identity check stops a map from being merged into itself when the same map is
            // selected again.
            if (retainOldItems && currentMap != null && newMap != currentMap)
                newMap.mergeFrom(currentMap);
            currentMap = newMap;
        }
        // The name changes only after the map is current, so the LOADED handler and the downloader
        // receiver compare replies against the new name.
        currentCacheName = newCacheName;
    }

    private boolean mergeAndRemoveCache(final String filename) {
        // Merges the current cache into the other in-memory cache and
        // makes that cache current. The other cache's file is then
        // deleted and marked as not found in shared preferences, so it
        // is not loaded for merging again.
        if (filename == null || filename.length() == 0)
            return false;
        // Merging the current cache into itself and then deleting its own file would lose it, so
        // that name is refused.
        if (filename.equals(currentCacheName))
            return false;
        AudioCacheMap map = getMap(filename);
        if (map == null)
            return false;
        // The loaded map may have no listeners yet, and it is about to become current, so both
        // listeners are attached before merging.
        map.deleteListener = deleteListener;
        map.statusListener = statusChangeListener;
        if (map != currentMap && currentMap != null)
            map.mergeFrom(currentMap);
        currentMap = map;
        // The merged map is stored under the current name, replacing the old current map in the
        // registry. The other name's entry is removed below, so that the next save writes it under
        // the current name.
        registerMap(currentCacheName, currentMap);
        // Delete file using FileDeleteTask.
        File file = getFileStreamPath(filename);
        final String filePath = file.getAbsolutePath();  // Used below.
        if (file.exists()) {
            // The callback ignores the delete result, and the not-found flag below is set either
            // way.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteFinished(boolean success) {
                }
            });
            deleteTask.execute(filePath);
        }
        // Marked even when the file did not exist, so mergeAndDelete never starts another loader
        // for this name.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cachesByName != null)
            cachesByName.remove(filename);
        return true;
    }

    /**
     * Saves only the current map under the current name. startSaver then drops the request if that
     * name is empty or already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheName, currentMap);
        }
    }

    /**
     * Sent in place of a download when the file is already on disk and overwrite was not asked
     * for.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.talrotix.orabisamuliharda.AudioCache.broadcast.ALREADY_IN_CACHE");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.FROM_URI", url);
        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * A strict comparison. With a change at 5000 ms and a save at 4000 ms it returns true. A SAVED
     * reply at 6000 ms makes it false until the next status change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The "audio_cache" channel id must match the channel created in onCreate on Android O
            // and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Cuts at the last '/', or at the last '\' only when there is no '/'. "a/b/c.mp3" gives
     * "c.mp3", "x\y.ogg" gives "y.ogg", a name with no separator comes back unchanged, and null
     * gives "".
     */
    private static String getFileName(String path) {
        if (path == null)
            return "";
        int startIndex = path.lastIndexOf('/');
        if (startIndex < 0)
            startIndex = path.lastIndexOf('\\');
        if (startIndex >= 0)
            path = path.substring(startIndex + 1);
        return path;
    }

    /**
     * Always writes currentMap, whatever name is passed. The SAVE_CACHE action relies on this,
     * saving the current map under an explicitly given filename.
     */
    private void saveCache(String filename) {
        // Input validation done in the called function.
        startSaver(filename, currentMap);
    }

    /**
     * A set, so queuing the same URL twice keeps one entry, while pendingOperations still counts
     * each foreground start.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(url);
    }

    /**
     * A repeated request for the name already loading is dropped. The load uses a plain
     * startService call, unlike the saver. Clearing pendingCacheName here stops the saver receiver
     * from loading the same name a second time.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.talrotix.orabisamuliharda.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingCacheName))
                pendingCacheName = "";
        }
    }

    /**
     * This and the other AudioCacheApi setters quietly do nothing once onDestroy has set
     * currentMap to null.
     */
    @Override public final void setItemSize(String url, int size) {
        if (currentMap != null)
            currentMap.setItemSize(url, size);
    }

    @Override public final void updateItem(String url, int size, CacheItem.CacheStatus status) {
        if (currentMap != null)
            currentMap.updateItem(url, size, status);
    }

    @Override public final void setItemStatus(String url, CacheItem.CacheStatus status) {
        if (currentMap != null)
            currentMap.setItemStatus(url, status);
    }

    /**
     * The same action is sent whether the file came from FileDownloader directly or was written
     * into another cache by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.talrotix.orabisamuliharda.AudioCache.broadcast.DOWNLOADED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.FROM_URI", url);
        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(newIntent);
    }

    @Override public final void setItemSaved(String url, boolean saved) {
        if (currentMap != null)
            currentMap.setItemSaved(url, saved);
    }

    /**
     * Returns true at once for a URL that is already pending. Returns true when the file is
     * already in the cache and exists on disk, true when a download was queued, and false when
     * there is no network.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null test because isPending already returns false for a null URL. A
        // URL that is already pending is reported as accepted without queuing it again.
        if (isPending(url))
            return true;
        if (currentMap == null || url == null || url.length() == 0)
            return false;
        // If the map says downloaded but the file is gone from disk, control falls through and the
        // file is fetched again.
        if (!overwrite && currentMap.isDownloaded(url)) {
            String filePath = currentMap.getFilePath(url);
            File file = new File(filePath);
            if (file.exists()) {
                // Setting READY also goes through the status listener, which stamps lastChangeTime
                // and sends STATUS_CHANGE.
                currentMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(url, filePath);
                return true;
            }
        }
        if (NetworkUtils.isAvailable()) {
            // The service is made foreground only for a download that is queued, whose completion
            // handler lowers the count again.
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The foreground start and its counter increment come before the intent is sent, so a
            // reply that arrives quickly still finds a count above zero to lower.
            startForegroundNotification(notification);
            currentMap.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
            File dir = new File(currentMap.getDirectory());
            // The result of mkdirs is not checked, and an existing directory is left as it is.
            dir.mkdirs();
            String downloadPath = currentMap.getDownloadPath(url);
            // The item's path is stored before getFilePath is read for TO_PATH below.
            currentMap.setItemPath(url, downloadPath);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.talrotix.orabisamuliharda.extra.FROM_URI", url);
            downloaderIntent.putExtra("com.talrotix.orabisamuliharda.extra.TO_PATH", currentMap.getFilePath(url));
            downloaderIntent.putExtra("com.talrotix.orabisamuliharda.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.talrotix.orabisamuliharda.extra.AUTOPLAY", autoplay);
            // The cache name travels with the request and comes back in the downloader's replies,
            // where FileDownloaderReceiver compares it with currentCacheName to tell current-cache
            // downloads from others.
            downloaderIntent.putExtra("com.talrotix.orabisamuliharda.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            // The timestamp is sent with each request. A cancel request carries its own timestamp
            // too.
            downloaderIntent.putExtra("com.talrotix.orabisamuliharda.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                downloaderIntent.putExtra("com.talrotix.orabisamuliharda.extra.AUTOPLAY_INTENT", autoplayIntent);
            downloaderIntent.putExtra("com.talrotix.orabisamuliharda.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.talrotix.orabisamuliharda.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloaderIntent);
            // Marks the URL pending, so repeated calls return early until a completion handler
            // removes it.
            addPendingUrl(url);
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (currentMap != null)
            return currentMap.getDirectory();
        else
            return "";
    }

    final void broadcastDeleted(String url, String path) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.talrotix.orabisamuliharda.AudioCache.broadcast.DELETED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.FROM_URI", url);
        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, so receivers must handle a
     * missing message.
     */
    final void broadcastUnspecifiedError() {
        Intent newIntent = new Intent();
        newIntent.setAction("com.talrotix.orabisamuliharda.AudioCache.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.FILE", "");
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * filename must not be null. The loader is started with MERGE_AND_DELETE set, and its LOADED
     * reply is handled by mergeAndRemoveCache. Names flagged by markNotFound and the current name
     * are skipped, and no request is sent for them.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
            if (!notFound && !filename.equals(currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.talrotix.orabisamuliharda.extra.FILENAME", filename);
                intent.putExtra("com.talrotix.orabisamuliharda.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Despite the parameter name, callers here pass a URL, which goes out as the FILE extra.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.talrotix.orabisamuliharda.AudioCache.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.ERROR_MESSAGE", message);
        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.FILE", filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * filename must not be null. If it equals the current name, nothing happens. If a named cache
     * is current, it is registered and saved, then switchCache starts fresh. If the current cache
     * is unnamed, its items are kept. If currentMap is null, the start is fresh. Example: from ""
     * to "a", items are retained; from "a" to "b", "a" is saved and "b" starts empty unless
     * registered or loaded.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            boolean createNewCache = true;
            if (currentMap != null) {
                createNewCache = !filename.equals(currentCacheName);
                if (createNewCache) {
                    if (currentCacheName != null && currentCacheName.length() > 0) {
                        // Registering first lets the saver find this map by name, and lets a later
                        // switch back to this name reuse it without loading.
                        registerMap(currentCacheName, currentMap);
                        saveCache(currentCacheName);
                    } else {
                        createNewCache = false;
                    }
                } else {
                    return;
                }
            }
            if (createNewCache) {
                switchCache(filename, false);
            } else {
                switchCache(filename, true);
            }
        }
    }

    /**
     * Returns false for a null URL and when no URL is pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Does not overwrite, does not autoplay, and sends no autoplay intent.
     */
    public final boolean startDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The downloader's CANCELLED reply then
     * sets the status and lowers the pending counter in FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (currentMap != null && url != null && url.length() > 0) {
            CacheItem.CacheStatus status = currentMap.getItemStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.talrotix.orabisamuliharda.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.talrotix.orabisamuliharda.extra.FROM_URI", url);
                intent.putExtra("com.talrotix.orabisamuliharda.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.talrotix.orabisamuliharda.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false unless the network is available and the item is marked downloaded. When the
     * file is already missing, the item is reset without a DELETED broadcast. The callback resets
     * the item in the map that held it, even when currentMap has been replaced or cleared by then.
     */
    public final boolean deleteCachedFile(final String url) {
        // The network check comes before anything else, so an offline delete returns false even
        // though it only touches local files.
        if (currentMap != null && url != null && url.length() > 0 && NetworkUtils.isAvailable() && currentMap.isDownloaded(url)) {
            final String path = currentMap.getFilePath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Captured so the callback updates the map that held the item, as the javadoc
                    // notes.
                    final AudioCacheMap map = currentMap;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean result) {
                            if (result) {
                                map.setItemSaved(url, false);
                                map.setItemStatus(url, CacheItem.CacheStatus.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already missing, so the item is reset at once, and no DELETED is
                    // broadcast.
                    currentMap.setItemSaved(url, false);
                    currentMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                }
            }
            // Returns true even when the stored path is empty and nothing was done.
            return true;
        }
        return false;
    }

    /**
     * With no current map, an empty item from CacheItem.empty() is returned rather than null.
     */
    public final CacheItem getCacheItem(String url) {
        if (currentMap != null)
            return currentMap.getItem(url);
        else
            return CacheItem.empty();
    }

    public final boolean containsItem(String url) {
        if (currentMap != null)
            return currentMap.containsItem(url);
        else
            return false;
    }

    public final boolean isDownloaded(String url) {
        if (currentMap != null)
            return currentMap.isDownloaded(url);
        else
            return false;
    }

    public final String getFilePath(String url) {
        if (currentMap != null)
            return currentMap.getFilePath(url);
        else
            return "";
    }

    public final String getPartialPath(String url) {
        if (currentMap != null)
            return currentMap.getPartialPath(url);
        else
            return "";
    }

    /**
     * Sent after a normal load of the current name and after a successful merge, carrying the
     * loaded file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.talrotix.orabisamuliharda.AudioCache.broadcast.LOADED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Sent when a load or save in flight is cancelled, carrying that file's name.
     */
    final void broadcastCancelled(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.talrotix.orabisamuliharda.AudioCache.broadcast.CANCELLED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize broadcasterManager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize notificationManager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and a notification on a channel that does not exist
        // is not shown there. Low importance, no lights, no vibration and secret lockscreen
        // visibility keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize this service.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        currentMap.statusListener = statusChangeListener;

        // Create downloaderReceiver for FileDownloader.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talrotix.orabisamuliharda.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talrotix.orabisamuliharda.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talrotix.orabisamuliharda.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talrotix.orabisamuliharda.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talrotix.orabisamuliharda.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Create saverReceiver for AudioCacheSaver.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talrotix.orabisamuliharda.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talrotix.orabisamuliharda.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talrotix.orabisamuliharda.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The in-flight save and load names are reset together with their receivers, so no
            // stale name blocks a new request.
            savingFilename = "";
        }

        // Create loaderReceiver for AudioCacheLoader.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talrotix.orabisamuliharda.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talrotix.orabisamuliharda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.talrotix.orabisamuliharda.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talrotix.orabisamuliharda.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        // Create updaterReceiver for AudioCacheUpdater.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talrotix.orabisamuliharda.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.talrotix.orabisamuliharda.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.talrotix.orabisamuliharda.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregister and destroy downloaderReceiver
        if (downloaderReceiver != null) {
            // Receivers are removed before the final save, so replies to that save are not handled
            // by this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister and destroy saverReceiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        // Unregister and destroy loaderReceiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        // Unregister and destroy updaterReceiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentMap is cleared, since saveIfChanged saves currentMap under
        // currentCacheName.
        saveIfChanged();
        // Destroy this service.
        if (currentMap != null) {
            // The map stays in the static registry, so its listeners are cleared to stop it from
            // calling back into this destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
            currentMap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must not be null here. A null intent or action throws on the next
        // line.
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond making sure the service is running.
        if (action.equals("com.talrotix.orabisamuliharda.AudioCache.action.START")) {
        } else if (action.equals("com.talrotix.orabisamuliharda.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FILENAME");
            // Falls back to the current name when no filename is given. If both are empty,
            // saveCache passes an empty name and startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                filename = currentCacheName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.talrotix.orabisamuliharda.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED unset, the save runs even if nothing changed since the last
            // save.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.talrotix.orabisamuliharda.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                filename = currentCacheName;
            loadCache(filename);
        } else if (action.equals("com.talrotix.orabisamuliharda.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.talrotix.orabisamuliharda.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.talrotix.orabisamuliharda.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.talrotix.orabisamuliharda.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.talrotix.orabisamuliharda.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.talrotix.orabisamuliharda.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Applies FileDownloader replies to currentMap and keeps pendingUrls, pendingOperations and
     * the notification in step. A reply is used if it names the current cache or its URL is
     * already in currentMap. A DOWNLOADED reply for another cache is forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.AUDIO_CACHE_FILENAME");
            // A null filename from the reply never matches, so such replies depend only on the URL
            // being in currentMap.
            boolean matchFileName = filename != null && filename.equals(currentCacheName);
            if ("com.talrotix.orabisamuliharda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (matchFileName || currentMap.containsItem(url)) {
                        String path = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.TO_PATH");
                        currentMap.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        // Re-adds the URL in case the download started outside download(), so the
                        // completion handlers later lower the count for it.
                        addPendingUrl(url);
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.talrotix.orabisamuliharda.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.FROM_URI", url);
                        newIntent.putExtra("com.talrotix.orabisamuliharda.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }
            if ("com.talrotix.orabisamuliharda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (matchFileName || currentMap.containsItem(url)) {
                        String path = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.TO_PATH");
                        // Saved is set before the status change, so the listener's lastChangeTime
                        // stamp covers both and the next saveIfChanged writes them.
                        currentMap.setItemSaved(url, true);
                        currentMap.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.talrotix.orabisamuliharda.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.talrotix.orabisamuliharda.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download is
                                    // still recorded.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Worked out before the URL is removed from pendingUrls, since removal
                        // makes isPending false.
                        boolean updatePendingOperations = matchFileName || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(url, path);
                        if (updatePendingOperations) {
                            --pendingOperations;
                            // Clamped at zero because replies can lower the count for downloads
                            // that never raised it, such as current-cache replies for URLs queued
                            // elsewhere. stopForeground(true) also removes the notification.
                            if (pendingOperations <= 0) {
                                pendingOperations = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the branch above also ran for a URL present in currentMap.
                    // All the downloader extras are copied, so AUTOPLAY and AUTOPLAY_INTENT reach
                    // AudioCacheUpdater and come back in its SAVED reply.
                    if (!matchFileName) {
                        String path = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.talrotix.orabisamuliharda.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.talrotix.orabisamuliharda.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.talrotix.orabisamuliharda.extra.KEY", url);
                            updaterIntent.putExtra("com.talrotix.orabisamuliharda.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.talrotix.orabisamuliharda.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (matchFileName || currentMap.containsItem(url)) {
                        long progress = intent.getLongExtra("com.talrotix.orabisamuliharda.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.talrotix.orabisamuliharda.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.TO_PATH");
                        // Only the last path part is shown, so "dir/song.mp3" appears as
                        // "song.mp3".
                        String fileName = path != null ? getFileName(path) : "";
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.talrotix.orabisamuliharda.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (matchFileName || currentMap.containsItem(url)) {
                        // The CANCELLED status goes through the status listener, so it counts as
                        // an unsaved change.
                        currentMap.setItemStatus(url, CacheItem.CacheStatus.CANCELLED);
                        // Unlike the DOWNLOADED branch, the URL stays in pendingUrls when this is
                        // false.
                        boolean updatePendingOperations = matchFileName || isPending(url);
                        if (updatePendingOperations) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            --pendingOperations;
                            if (pendingOperations <= 0) {
                                pendingOperations = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.talrotix.orabisamuliharda.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (matchFileName || currentMap.containsItem(url)) {
                        currentMap.setItemStatus(url, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.ERROR_MESSAGE");
                        // The downloader's own message is passed on when present. Otherwise
                        // broadcastUnspecifiedError sends an ERROR with no message.
                        if (message != null && message.length() > 0) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.talrotix.orabisamuliharda.AudioCache.broadcast.ERROR");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("com.talrotix.orabisamuliharda.extra.ERROR_MESSAGE", message);
                            newIntent.putExtra("com.talrotix.orabisamuliharda.extra.FILE", url);
                            broadcastManager.sendBroadcast(newIntent);
                        } else {
                            broadcastUnspecifiedError();
                        }
                        boolean updatePendingOperations = matchFileName || isPending(url);
                        if (updatePendingOperations) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            --pendingOperations;
                            if (pendingOperations <= 0) {
                                pendingOperations = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A merge reply goes to mergeAndRemoveCache, a normal LOADED
     * reply for the current name becomes current through switchCache, and failures are reported
     * only for the name in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talrotix.orabisamuliharda.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.talrotix.orabisamuliharda.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // On success the merged map is stamped as changed, so the next
                        // saveIfChanged writes it under the current name.
                        boolean removed = mergeAndRemoveCache(filename);
                        if (removed) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a name that has since been switched away from is ignored. Its
                        // loadingFilename stays set until another reply clears it.
                        if (filename.equals(currentCacheName)) {
                            // retainOldItems is true, so anything added while the file was loading
                            // is merged into the map now registered under this name.
                            switchCache(filename, true);
                            if (filename.equals(pendingCacheName))
                                pendingCacheName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.talrotix.orabisamuliharda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.talrotix.orabisamuliharda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.talrotix.orabisamuliharda.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // The not-found flag stops later mergeAndDelete calls for this name. No error
                    // is broadcast for a missing merge source.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastUnspecifiedError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.talrotix.orabisamuliharda.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.talrotix.orabisamuliharda.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are ignored, and only a failed normal load
                // for the name in flight is reported.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastUnspecifiedError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the name in savingFilename. All three outcomes clear
     * savingFilename and then start any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talrotix.orabisamuliharda.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // After this stamp, hasUnsavedChanges stays false until the next status change
                    // or load.
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast status of audiocache
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.talrotix.orabisamuliharda.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.talrotix.orabisamuliharda.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(newIntent);
                    savingFilename = "";
                    // The pending load runs only after the save ends, so the registry entry being
                    // saved is not replaced by a load of the same name mid-save.
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            } else if ("com.talrotix.orabisamuliharda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            } else if ("com.talrotix.orabisamuliharda.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastUnspecifiedError();
                    savingFilename = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, keyed by URL, for downloads that belonged to a cache
     * other than the current one. Pending bookkeeping is matched by isPending alone, with no cache
     * name check.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talrotix.orabisamuliharda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.PATH");
                    // Autoplay runs here for the forwarded download, because the
                    // DOWNLOADING-to-DOWNLOADED path above skips autoplay when the URL is not in
                    // currentMap.
                    boolean autoplay = intent.getBooleanExtra("com.talrotix.orabisamuliharda.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.talrotix.orabisamuliharda.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    boolean updatePendingOperations = isPending(url);
                    if (updatePendingOperations) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // DOWNLOADED is broadcast in both branches. Only a URL pending here lowers
                        // pendingOperations and may end the foreground state.
                        broadcastDownloaded(url, path);
                        --pendingOperations;
                        if (pendingOperations <= 0) {
                            pendingOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.talrotix.orabisamuliharda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.KEY");
                if (url != null && url.length() > 0) {
                    // No broadcast is sent for a cancelled update. Only the pending counters are
                    // adjusted.
                    boolean updatePendingOperations = isPending(url);
                    if (updatePendingOperations) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --pendingOperations;
                        if (pendingOperations <= 0) {
                            pendingOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.talrotix.orabisamuliharda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.KEY");
                if (url != null && url.length() > 0) {
                    // As with cancel, an update error only releases the pending slot, and no ERROR
                    // broadcast is sent.
                    boolean updatePendingOperations = isPending(url);
                    if (updatePendingOperations) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --pendingOperations;
                        if (pendingOperations <= 0) {
                            pendingOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
