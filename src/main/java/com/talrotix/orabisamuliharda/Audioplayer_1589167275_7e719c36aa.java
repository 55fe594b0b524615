package com.talrotix.orabisamuliharda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * The player screen: a grid of the current playlist's tracks. A tap downloads a track into the
 * audio cache, a long press shows its info.
 */
public class Audioplayer_1589167275_7e719c36aa extends Activity {
    /**
     * CACHE_FILENAME is also the name the cache is selected by.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    static final String CACHE_FILENAME = "audio_cache";
    private static final int START_SPAN_COUNT = 2;
    private static final String EXTRA = "com.talrotix.orabisamuliharda.PlaylistManager.extra.";

    /**
     * Set by the track info listener for error codes -3 and -1, and cleared before each request.
     */
    String trackInfoError;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    /**
     * True once the fields are filled. loadTrackInfoLayout fills a new layout only then.
     */
    boolean trackInfoReady;
    private View trackInfoLayout;
    AudioCacheService cache;
    RecyclerView grid;
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both refresh the grid from the current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
                expandPlaylist();
            else
                showTracks();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Selected on every connect, so a rebound service uses this screen's cache again.
            cache.selectCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service reconnects, taps do nothing and track info is read without a file
            // path.
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, START_SPAN_COUNT));
        grid.setAdapter(adapter);
        setContentView(grid);
        String prefix = Audioplayer_1589167275_7e719c36aa_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the load's broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1589167275_7e719c36aa_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // Taps before the service connects do nothing, as cache is null until then.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes the register and bind done in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * The playlist is not on disk yet: it is made from the resource arrays and saved.
     */
    private void expandPlaylist() {
        Audioplayer_1589167275_7e719c36aa_PlaylistManager.setCurrentPlaylist(
                new Playlist.Builder(getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
        Intent intent = new Intent(Audioplayer_1589167275_7e719c36aa_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1589167275_7e719c36aa_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // The same file name the load in onCreate reads.
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks() {
        Playlist playlist = Audioplayer_1589167275_7e719c36aa_PlaylistManager.getCurrentPlaylist();
        // With no playlist the grid is empty.
        adapter.tracks = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows dialog 3 while the track's downloaded file, if any, is read.
     */
    void showTrackInfo(AudioItem item) {
        // Cleared first, so an earlier track's error cannot be shown for this one.
        trackInfoError = null;
        showDialog(3);
        // Only a downloaded track passes its file path. Otherwise the loader gets null.
        String path = cache != null && cache.isDownloaded(item.file) ? cache.getFilePath(item.file) : null;
        new TrackInfoLoader(new Audioplayer_1589167275_7e719c36aa_TrackInfoListener(this, item)).execute(path);
    }

    void handleGetTrackInfoResult(AudioItem item, TrackInfo result) {
        // A result comes first, then a recorded error, then the item's own title and description.
        if (result != null)
            new Audioplayer_1589167275_7e719c36aa_ShowTrackDetails(this, item).onTrackDetails(result.details);
        else if (trackInfoError != null)
            runOnUiThread(new Audioplayer_1589167275_7e719c36aa_ShowTrackInfoError(this));
        else
            runOnUiThread(new Audioplayer_1589167275_7e719c36aa_ShowTitleAndDescription(this, item));
    }

    void loadTrackInfoLayout() {
        // Inflated with no parent, because the dialog takes it as its view.
        trackInfoLayout = getLayoutInflater().inflate(R.layout.track_info, null);
        if (trackInfoReady)
            setTrackInfo();
    }

    void setTrackInfo() {
        // Without a layout the values stay in the strings. loadTrackInfoLayout applies them later
        // if trackInfoReady is set.
        if (trackInfoLayout == null)
            return;
        ((TextView) trackInfoLayout.findViewById(R.id.track_title)).setText(trackTitle);
        ((TextView) trackInfoLayout.findViewById(R.id.track_artist)).setText(trackArtist);
        ((TextView) trackInfoLayout.findViewById(R.id.track_album)).setText(trackAlbum);
        ((TextView) trackInfoLayout.findViewById(R.id.track_year)).setText(trackYear);
        ((TextView) trackInfoLayout.findViewById(R.id.track_comment)).setText(trackComment);
        ((TextView) trackInfoLayout.findViewById(R.id.track_description)).setText(trackDescription);
    }

    /**
     * Drops dialog 2 and its layout, so the next showDialog(2) makes them anew.
     */
    void removeTrackInfo() {
        removeDialog(2);
        trackInfoLayout = null;
        trackInfoReady = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 3 is the progress dialog and 2 the track info dialog. Any other id goes to the default.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            // A layout already made is kept, along with any fields filled into it.
            if (trackInfoLayout == null)
                loadTrackInfoLayout();
            return new AlertDialog.Builder(this).setView(trackInfoLayout).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * One cell a track, showing its title.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Padding is in pixels.
            view.setPadding(24, 24, 24, 24);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Read on each bind, so a recycled cell acts on the track it now shows.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cache != null)
                        cache.startDownload(item.file);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    // true consumes the press, so it is not also handled as a tap.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
