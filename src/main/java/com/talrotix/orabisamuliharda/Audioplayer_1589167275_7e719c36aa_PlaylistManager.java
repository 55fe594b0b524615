/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences. Because of that,
 * static readers such as readStatus and isLoadingOrExpanding can check progress from other
 * components without an instance. A successful load or expand replaces the static currentPlaylist
 * and hands it to AudioService, and SAVE writes whatever currentPlaylist holds. CANCEL is acted on
 * in onStartCommand on the main thread: it sets the cancelled flag and cancels whichever loader or
 * expander the worker may be using, so those fields are volatile.
 */
package com.talrotix.orabisamuliharda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589167275_7e719c36aa_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; getCurrentPlaylist returns it, EXPAND
     * builds on it and SAVE writes it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread for each load or save, and marked cancelled from the main
     * thread in onStartCommand and onDestroy, hence volatile. Load and save share this one field.
     */
    private volatile Playlist.FileHandler loader;
    /**
     * Created for each EXPAND and kept afterwards, so the cancellation check in the LOAD branch
     * also sees the builder left by an earlier expand.
     */
    private volatile Playlist.Builder expander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast copy it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only in onStartCommand and never cleared here, so once a CANCEL arrives it holds for
     * every later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast in this class goes through it, so none may be sent
     * before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1589167275_7e719c36aa_PlaylistManager() {
        // IntentService uses this name for its worker thread. The in-memory status starts as
        // UNKNOWN, and the persisted value is not read back here.
        super("Audioplayer_1589167275_7e719c36aa_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as accepting a file
     * of any age; without this extra, onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =  new Intent("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager.action.LOAD", null, context, Audioplayer_1589167275_7e719c36aa_PlaylistManager.class);
        intent.putExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when loading was cancelled, failed, hit a stale file or threw. In those cases
     * the status is left as set here, or as LOADING if the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.FileHandler();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the load is cancelled, onHandleIntent then sees loader.isCancelled() and
                // reports CANCELLED_LOADING itself.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: with maxAgeMillisecs 1000 and a file last modified 1500 ms before now,
                // age is 1500 and the result is STALE; a modification time after now gives a
                // negative age, which is also STALE.
                long age = now - loader.lastModified;
                // A non-positive maximum age accepts a playlist of any age
                if (0 < maxAgeMillisecs && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // FRESH is set only after read returns without throwing.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static, so callers holding only a context can read the status the service last committed. A
     * missing key gives UNKNOWN. A stored string that is not a PlaylistStatus name would make
     * valueOf throw IllegalArgumentException, and storeStatus avoids this by always writing
     * name().
     */
    static PlaylistStatus readStatus(ContextWrapper source) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = source.getSharedPreferences("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action and broadcast strings in this class start with this value; the extra keys use a
     * shorter prefix and do not.
     */
    public static String getActionPrefix() {
        return "com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or save throws
     * IOException, it ends in ERROR_SAVING and an error broadcast carrying the filename. On
     * success the status goes SAVING then SAVED, and PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.FileHandler(playlist);
            if (loader != null) try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the shared failure handling below.
                return;
            } catch (IOException ex) {
                failed = true;
                ex.printStackTrace();
            }
        } else {
            failed = true;
        }
        if (failed) {
            // The status is set before broadcastError because that broadcast copies the status
            // field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persisting the same value keeps the field and the stored status in step for readStatus.
        storeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String statusTag, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor ed = sharedPrefs.edit();
            if (ed != null) {
                ed.putString(statusTag, status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast.
                ed.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name. The filename and playlistId extras are added only
     * when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they reflect whichever
     * instance last called setStatus.
     */
    static boolean isExpanding(ContextWrapper source) {
        PlaylistStatus status = readStatus(source);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper source) {
        PlaylistStatus status = readStatus(source);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper source) {
        PlaylistStatus status = readStatus(source);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed; only a pending or
        // running load through loader is. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 86400000 ms, one day; createLoadIntent always
                // sets 0, meaning no limit.
                final long maxAgeMillisecs = intent.getLongExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // The load counts as cancelled if the CANCEL flag is set or either worker
                    // object reports cancellation, even when a playlist was read. The result is
                    // then dropped with CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            String playlistId = newPlaylist.playlistId;
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced, and handed to AudioService,
                            // only on a successful, uncancelled load.
                            currentPlaylist = newPlaylist;
                            AudioService.onPlaylistLoaded(newPlaylist);
                            loadedIntent.putExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                            broadcaster.sendBroadcast(loadedIntent);
                            return;
                        }
                        // Reached when loadPlaylist returned null without cancellation; the STATUS
                        // extra carries the reason it stored, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null or empty filename fails here without touching any file.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else if ("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist to build on; with none, it ends at
                // ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                Playlist expandedPlaylist = null;
                String playlistId = playlist.playlistId;
                int filesResId = intent.getIntExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so autoSave can be true with no
                // filename; savePlaylist then rejects it and reports ERROR_SAVING.
                boolean autoSave = !"".equals(filename) && intent.getBooleanExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder starts from the current playlist's id and title and copies
                        // its description, tags, thumbnail and category, so only the tracks come
                        // from the four string arrays.
                        expander = new Playlist.Builder(playlist.playlistId, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.tags = playlist.tags;
                            expander.thumbnail = playlist.thumbnail;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after building, so a cancel that arrives during expand takes precedence
                // over a built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service callback, currentPlaylist and the broadcast all use the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Auto-save runs after the EXPANDED broadcast, so the persisted status moves
                    // on to SAVING and then to SAVED or ERROR_SAVING.
                    if (autoSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before any checks. savePlaylist sets it again for a valid
                // request, or moves to ERROR_SAVING when there is no current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
                return;
            } else if ("com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so
        // CANCEL can reach a load or expand the worker thread is still running.
        if (intent != null && "com.talrotix.orabisamuliharda.Audioplayer_1589167275_7e719c36aa.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
