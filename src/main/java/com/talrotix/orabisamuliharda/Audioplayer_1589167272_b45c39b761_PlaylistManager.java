/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its single worker thread,
 * one queued intent at a time, and reports each outcome by local broadcast. Load reads a saved
 * playlist through a Playlist.FileHandler and rejects it when it is older than the allowed age; a
 * loaded playlist becomes the static current playlist and is handed to AudioService. Expand
 * rebuilds the current playlist from four string-array resources with a Playlist.Builder and can
 * save the result afterwards; save writes the current playlist to a file. Each status change is
 * kept in a field and in shared preferences, so other components can read progress through the
 * static helpers. A cancel intent is handled in onStartCommand, which sets flags that the worker
 * checks after loading and before and after expanding.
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

public class Audioplayer_1589167272_b45c39b761_PlaylistManager extends
		IntentService {

	private static final String ACTION_LOAD_EXT = "com.talrotix.orabisamuliharda.Audioplayer_1589167272_b45c39b761.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_EXT = "com.talrotix.orabisamuliharda.Audioplayer_1589167272_b45c39b761.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.talrotix.orabisamuliharda.Audioplayer_1589167272_b45c39b761.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.talrotix.orabisamuliharda.Audioplayer_1589167272_b45c39b761.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_PREFS_NAME = "com.talrotix.orabisamuliharda.Audioplayer_1589167272_b45c39b761.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.talrotix.orabisamuliharda.Audioplayer_1589167272_b45c39b761.PlaylistManager.";

	private static final String EXTRA_STATUS = "com.talrotix.orabisamuliharda.PlaylistManager.extra.STATUS";

	private static final String PARAM_FILENAME = "com.talrotix.orabisamuliharda.PlaylistManager.extra.FILENAME";

	private static final String PARAM_PLAYLIST_ID = "com.talrotix.orabisamuliharda.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PARAM_FILES_RES_ID = "com.talrotix.orabisamuliharda.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "com.talrotix.orabisamuliharda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.talrotix.orabisamuliharda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.talrotix.orabisamuliharda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.talrotix.orabisamuliharda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PARAM_MAX_AGE_MILLISECS = "com.talrotix.orabisamuliharda.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last status written to shared preferences; broadcasts read this field for their
	 * status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this handler
	 * cancelled while the worker thread may be using it.
	 */
	private volatile Playlist.FileHandler playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Set on the main thread by a cancel intent and read by the worker; nothing in this class sets
	 * it back to false.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1589167272_b45c39b761_PlaylistManager() {
		super("Audioplayer_1589167272_b45c39b761_PlaylistManager");
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age; without this
	 * extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_EXT, null, context,
				Audioplayer_1589167272_b45c39b761_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Null or empty input sets ERROR_SAVING and broadcasts an error without touching any file. The
	 * new handler replaces playlistLoader, and onDestroy leaves it running while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.FileHandler(playlist);
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null on every failure and leaves the reason in the status field, which the caller
	 * then puts in its broadcast. The timestamp is taken before loading, so the age is measured
	 * from when the load started.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisec) {
		Playlist result = null;
		playlistLoader = new Playlist.FileHandler();
		try {
			final long timestamp = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled load returns null without changing the status; the caller sees the
			// cancelled handler and reports CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			// Example: with a maximum age of 86,400,000 ms and a file modified 90,000,000 ms
			// before the timestamp, the age exceeds the maximum and the result is STALE. A
			// modification time later than the timestamp gives a negative age, which is also
			// treated as stale.
			final long ageMillisec = timestamp - playlistLoader.lastModified;
			// A non-positive maximum age accepts a saved playlist of any age
			if (maxAgeMillisec > 0
					&& (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			result = playlistLoader.read(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been written. If the stored text is not a
	 * PlaylistStatus name, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the value from preferences on every call, so it reflects the last status written by
	 * any instance, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every broadcast action name starts with this prefix, so receivers can use it to build
	 * matching filters.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager; IntentService calls onCreate before it handles
		// any intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a save in progress can finish and write its
		// file.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD_EXT.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(PARAM_FILENAME);
			final long maxAgeMillisec = intent.getLongExtra(
					PARAM_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
			// Any of the three cancellation sources wins over the result, so a playlist that
			// loaded successfully is still discarded and reported as CANCELLED_LOADING.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status extra tells receivers why nothing was loaded, for example STALE,
			// NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(PARAM_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced before the broadcast is sent, so receivers that
				// call getCurrentPlaylist see the new one. AudioService gets it only now, after the
				// cancel check.
				setCurrentPlaylist(playlist);
				AudioService.onPlaylistLoaded(playlist);
				broadcastIntent.putExtra(PARAM_FILENAME, filename);
				broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.playlistId);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND_EXT.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured now because playlist may be set to null below, while the error
			// broadcasts still need it.
			final String playlistId = playlist.playlistId;
			
			// The caller must supply all four resource ids. An absent extra gives 0, which is
			// never a valid resource id, so getStringArray would throw.
			final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
			final int titlesResId = intent
					.getIntExtra(PARAM_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					PARAM_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(PARAM_FILENAME);
			// A null filename passes this test; savePlaylist then rejects it and sets
			// ERROR_SAVING.
			final boolean save = !"".equals(filename)
					&& intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING,
							false);
			// A cancel that arrived before expansion starts skips the build and reports
			// CANCELLED_EXPANDING.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.playlistId);
				playlist = null;
			} else {
				final Resources resources = getResources();
				if (resources != null) {
					// The builder keeps the old id and title, and the metadata is copied across
					// below, so only the track list comes from the resources.
					playlistExpander = new Playlist.Builder(playlist.playlistId, playlist.title);
					if (playlistExpander == null) {
						playlist = null;
					} else {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.description = playlist.description;
						playlistExpander.copyright = playlist.copyright;
						playlistExpander.author = playlist.author;
						playlistExpander.artwork = playlist.artwork;
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				} else {
					playlist = null;
				}
			}
			// A builder that was cancelled during expand is reported as cancelled, even if build
			// returned a playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the expanded playlist, which also becomes the current one.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the EXPANDED broadcast, so receivers get that broadcast
				// before the saved or error broadcast from the save.
				if (save) {
					savePlaylist(playlist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// The save uses whatever playlist is current when this intent is reached in the queue.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(PARAM_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a load or expansion already
		// running on the worker sees the cancel without waiting in the queue. super still queues
		// the cancel intent, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so the new status is stored before this method returns and the
	 * static readers see it at once.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra comes from the field, so callers set the status first; the filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
