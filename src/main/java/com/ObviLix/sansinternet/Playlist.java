/*
 * Holds a playlist's metadata and its tracks as four arrays read in parallel by index.
 * PlaylistLoader moves one playlist to and from a JSON file and tracks its progress in a state
 * that another thread can read, and finish keeps a CANCELLED state. PlaylistExpander collects
 * tracks over several expand calls and then builds a separate Playlist from its fields. A built
 * playlist shares its arrays with the expander.
 */
package com.ObviLix.sansinternet;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A playlist: its metadata and, index by index, the files (track URLs), titles, descriptions and
 * track types of its tracks.
 */
public class Playlist {

    String id;
    String name;
    String title;
    String description;
    String url;
    String link;
    String author;
    String language;
    String category;
    String folder;
    String trackType;
    /**
     * Entry i of files, titles, descriptions and trackTypes describes the same track; any of these
     * arrays may be null when the source lacks it.
     */
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies the fields one by one and the arrays by reference, so both playlists see later
     * changes to an array's elements; build is its only caller.
     */
    private Playlist(Playlist source) {
        this(source.id, source.name);
        title = source.title;
        description = source.description;
        url = source.url;
        link = source.link;
        author = source.author;
        language = source.language;
        category = source.category;
        folder = source.folder;
        trackType = source.trackType;
        files = source.files;
        titles = source.titles;
        descriptions = source.descriptions;
        trackTypes = source.trackTypes;
    }

    /**
     * Reads a playlist from, or writes one to, an app-private JSON file that also records when it
     * was saved.
     */
    public static class PlaylistLoader {

        enum State { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile, so a state set on another thread is seen while load or save runs.
         */
        volatile State state = State.READY;
        /** When the data was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Null until a load succeeds when the loader was made with the no-argument constructor.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist leaves the
         * loader failed.
         */
        void load(Context context, String filename) throws IOException {
            // An IOException from reading leaves the state at LOADING, because finish is never
            // reached.
            state = State.LOADING;
            String text = AudioCacheMap.readText(context.getFileStreamPath(filename));
            try {
                JSONObject json = new JSONObject(text);
                // id and timestamp are required: a missing one throws JSONException and the loader
                // ends FAILED. Every other field falls back to null.
                Playlist read = new Playlist(json.getString("id"), json.optString("name", null));
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.url = json.optString("url", null);
                read.link = json.optString("link", null);
                read.author = json.optString("author", null);
                read.language = json.optString("language", null);
                read.category = json.optString("category", null);
                read.folder = json.optString("folder", null);
                read.trackType = json.optString("trackType", null);
                read.files = strings(json.optJSONArray("files"));
                read.titles = strings(json.optJSONArray("titles"));
                read.descriptions = strings(json.optJSONArray("descriptions"));
                read.trackTypes = strings(json.optJSONArray("trackTypes"));
                timestamp = json.getLong("timestamp");
                // Assigned only after every field was read, so a failed load keeps whatever
                // playlist the loader already held.
                playlist = read;
                finish(State.LOADED);
            } catch (JSONException e) {
                finish(State.FAILED);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            // The timestamp is taken before the write and is kept even if the write fails.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                // put with a null value leaves the key out, so null fields and null arrays are
                // absent from the file and read back as null through the fallbacks in load.
                text = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("url", playlist.url)
                        .put("link", playlist.link)
                        .put("author", playlist.author)
                        .put("language", playlist.language)
                        .put("category", playlist.category)
                        .put("folder", playlist.folder)
                        .put("trackType", playlist.trackType)
                        .put("files", json(playlist.files))
                        .put("titles", json(playlist.titles))
                        .put("descriptions", json(playlist.descriptions))
                        .put("trackTypes", json(playlist.trackTypes))
                        .put("timestamp", timestamp)
                        .toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name; an IOException here or in the
            // write leaves the state at SAVING.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            finish(State.SAVED);
        }

        /**
         * Returns the held playlist itself, not a copy; the context is not used.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * A cancel that came while the loader worked is kept.
         */
        private void finish(State done) {
            if (state != State.CANCELLED) {
                state = done;
            }
        }

        private static JSONArray json(String[] values) {
            JSONArray array = null;
            if (values != null) {
                array = new JSONArray();
                for (String value : values) {
                    array.put(value);
                }
            }
            return array;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            // An absent array stays null rather than empty, matching json on the way out.
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }
    }

    /**
     * Builds a new playlist from the metadata set on it and the tracks it holds and is given.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * None of these flags is ever reset. Before the first expand the expander is pending;
         * after it, running until build or cancel; a cancel before any expand makes it neither.
         */
        private volatile boolean started;
        private volatile boolean built;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Appends the given tracks to those already held.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each array is appended on its own, so indexes stay aligned only if every call passes
            // arrays of equal length, or nulls in the same places.
            started = true;
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build() {
            if (cancelled) {
                return null;
            }
            // A cancel that arrives after the check above still yields a playlist; build can be
            // called again, each time returning a new Playlist over the same arrays.
            Playlist playlist = new Playlist(this);
            built = true;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return started && !built && !cancelled;
        }

        boolean isPending() {
            return !started && !cancelled;
        }

        private static String[] append(String[] held, String[] added) {
            // When either side is null, the other array is returned itself, uncopied: null and [a]
            // gives that same [a] array, while [a, b] and [c] gives a new [a, b, c].
            if (held == null || added == null) {
                return held == null ? added : held;
            }
            String[] all = new String[held.length + added.length];
            System.arraycopy(held, 0, all, 0, held.length);
            System.arraycopy(added, 0, all, held.length, added.length);
            return all;
        }
    }
}
