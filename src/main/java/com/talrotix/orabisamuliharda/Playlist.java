package com.talrotix.orabisamuliharda;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's metadata and tracks, saved to and loaded from a file in the app's files folder.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    String playlistId;
    String title;
    String description;
    String copyright;
    String author;
    String artwork;
    String tags;
    String thumbnail;
    String category;
    List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * State shared by the file handler and the builder. CANCELLED may be set from another thread
     * and stops the work at its next check.
     */
    abstract static class Task {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written by another thread is seen at the worker's next
         * isCancelled check.
         */
        volatile State state = State.PENDING;

        final boolean isPending() {
            return state == State.PENDING;
        }

        final boolean isRunning() {
            return state == State.RUNNING;
        }

        final boolean isCancelled() {
            return state == State.CANCELLED;
        }

        final boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Moves to the given state unless the task was cancelled meanwhile.
         */
        final void finish(State next) {
            // A cancel wins over DONE or FAILED, so a caller that cancelled still reads CANCELLED
            // after the work returns.
            if (state != State.CANCELLED)
                state = next;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's files folder.
     */
    static class FileHandler extends Task {
        long lastModified;
        private Playlist playlist;

        FileHandler() {
        }

        FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            if (isCancelled())
                return;
            state = State.RUNNING;
            File file = context.getFileStreamPath(filename);
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // Taken when the file opens, before the object is read, so it dates the content
                // that is about to be loaded.
                lastModified = file.lastModified();
                Object read = in.readObject();
                // Cancelled during the read: the object is dropped, read keeps returning the
                // previous playlist, and the state stays CANCELLED.
                if (isCancelled())
                    return;
                playlist = (Playlist) read;
                finish(State.DONE);
            } catch (ClassNotFoundException | ClassCastException ex) {
                finish(State.FAILED);
            } catch (IOException ex) {
                finish(State.FAILED);
                throw ex;
            }
        }

        /**
         * Null until a load succeeds or a playlist is passed in; the context is not used.
         */
        Playlist read(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeObject(playlist);
                finish(State.DONE);
            } catch (IOException ex) {
                finish(State.FAILED);
                throw ex;
            }
        }
    }

    /**
     * Builds a playlist with the given metadata and one track per file of the expanded arrays.
     */
    static class Builder extends Task {
        final String playlistId;
        final String title;
        String description;
        String copyright;
        String author;
        String artwork;
        String tags;
        String thumbnail;
        String category;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        Builder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Each of the other arrays must be at least as long as files, or the loop throws
         * ArrayIndexOutOfBoundsException. After a cancel, the tracks added so far are kept.
         */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled())
                return this;
            state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            finish(State.DONE);
            return this;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.copyright = copyright;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.tags = tags;
            playlist.thumbnail = thumbnail;
            playlist.category = category;
            // Copied into the playlist's own list, so later changes to the builder do not reach a
            // playlist already built; the AudioItems themselves are shared.
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
