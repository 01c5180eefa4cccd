/*
 * Holds a station list with its items, current index, playing order and repeat mode, and works out
 * next and previous moves from them. PlaylistBuilder turns parallel arrays of files, titles,
 * descriptions and kind names into items and a new Playlist. PlaylistLoader writes a Playlist as
 * JSON into the app's private files and reads it back, and the public constructor wraps the list a
 * loader holds. Each move builds the playing order again: the plain index order, or a shuffle kept
 * in shuffleOrder until the item count changes. The builder and the loader both check a volatile
 * status, so another thread can cancel them midway.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A station list: its items, the current index, and the order and repeat mode that next and
 * previous follow.
 */
public final class Playlist {
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { NONE, AUTOMATIC }

    /** Whether the track ends by itself or the user asked for the next one. */
    public enum AdvanceTrigger { AUTOMATIC, MANUAL }

    public String id;
    public String name;
    /**
     * Empty by default, and the loader also reads a missing key as empty.
     */
    public String folder = "";
    /**
     * Set by the builder when all tracks are built and carried through save and load; the time the
     * file was written is kept separately, as the loader's timestamp.
     */
    public long timestamp;
    /**
     * Public and replaceable; size() treats null as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no item is current; the first move then starts from the edge of the playing order,
     * as move explains.
     */
    public int currentIndex = -1;
    public PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
    /**
     * Cached shuffle, reused between moves so the order stays stable; it is rebuilt when null or
     * when its size no longer matches the item count.
     */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.NONE;
    public String ownerClassName;
    public String description;
    public String artwork;
    public String category;
    public String settings;
    /**
     * Neither saved by the loader nor copied by the copy constructor, so a loaded or wrapped list
     * starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private Playlist() {
    }

    /**
     * Context is unused. loader.playlist must already be set, by load or by the
     * PlaylistLoader(Playlist) constructor, or the copy throws NullPointerException.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist);
    }

    /**
     * Shallow copy: the new list shares the items and shuffleOrder lists with p, so a change to
     * either list shows in both playlists.
     */
    private Playlist(Playlist p) {
        id = p.id;
        name = p.name;
        folder = p.folder;
        timestamp = p.timestamp;
        items = p.items;
        currentIndex = p.currentIndex;
        order = p.order;
        shuffleOrder = p.shuffleOrder;
        repeatMode = p.repeatMode;
        expandMode = p.expandMode;
        ownerClassName = p.ownerClassName;
        description = p.description;
        artwork = p.artwork;
        category = p.category;
        settings = p.settings;
    }

    /** Whether the list is built through the playlist manager, as the app's resources say. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Logs where a playlist merge was asked for. */
    public static void trace() {
        // Passing a new Throwable makes Log print the caller's stack trace; nothing is thrown.
        Log.d("Playlist", "merge", new Throwable());
    }

    public int size() {
        // A null items list counts as empty, so isValidIndex and getItem still work on a list
        // without items.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1, gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key the audio cache keeps the item under: its URL. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isCurrent(int index) {
        return isCurrentIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same list: a playlist of the same name. */
    public boolean matches(Playlist other) {
        // Compares names only: two null names match, and ids and items are ignored.
        return other != null && EqualsHelper.equal(name, other.name);
    }

    /** Indexes in playing order: the items' own order, or the shuffled one. */
    private List<Integer> playingOrder() {
        // A fresh 0..size-1 list on each call, e.g. [0, 1, 2] for three items.
        List<Integer> indexes = new ArrayList<>();

        for (int i = 0; i < size(); i++) {
            indexes.add(i);
        }

        if (order == PlaybackOrder.SHUFFLE) {
            // Reshuffles only when there is no cached order or the item count changed, so a
            // shuffled list keeps its order across moves.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                Collections.shuffle(indexes);
                // The shuffled list itself is cached, so later calls return the same object and
                // order.
                shuffleOrder = indexes;
            }

            return shuffleOrder;
        }

        return indexes;
    }

    /**
     * Moves to the next item in playing order and returns its index. Repeating one track, a track
     * that ended plays again; past the end the list starts over only when repeating all tracks,
     * and otherwise -1 is returned and the current index stays.
     */
    public int next(AdvanceTrigger trigger) {
        return move(1, trigger);
    }

    /** Moves to the previous item in playing order, with the same rules as next. */
    public int previous() {
        return move(-1, AdvanceTrigger.MANUAL);
    }

    private int move(int step, AdvanceTrigger trigger) {
        // An empty list has nowhere to move, and this check also keeps the modulo below from
        // dividing by zero.
        if (size() == 0) {
            return -1;
        }

        // Repeat-one replays only when a track ends by itself and a current item exists; a user's
        // next or previous still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == AdvanceTrigger.AUTOMATIC && isValidIndex(currentIndex)) {
            return currentIndex;
        }

        List<Integer> indexes = playingOrder();
        // indexOf gives -1 when nothing is current or the index is not in the order, so next lands
        // on position 0 and previous on -2.
        int position = indexes.indexOf(currentIndex) + step;

        // Leaving either end without repeat-all returns -1 and leaves currentIndex untouched.
        if (position < 0 || position >= indexes.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }

            // Wraps around: with 5 items, position 5 becomes 0 and -1 becomes 4; previous with no
            // current item gives -2, which becomes 3.
            position = (position + indexes.size()) % indexes.size();
        }

        // Stores the item index, not the position in the order; the next move finds the position
        // again with indexOf.
        currentIndex = indexes.get(position);
        return currentIndex;
    }

    /**
     * Gathers a playlist's fields and items, then build() creates the Playlist; the volatile
     * status lets cancel() from one thread stop addTracks running on another.
     */
    public static final class PlaylistBuilder {
        public enum BuildStatus { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public List<AudioItem> items;
        /**
         * Volatile, so a cancel set on another thread is seen by the loop in addTracks.
         */
        public volatile BuildStatus status = BuildStatus.PENDING;
        public long timestamp;
        public ExpandMode expandMode = ExpandMode.NONE;
        public PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String artwork;
        public String category;
        public String settings;

        /**
         * Context is unused and id and name stay null, so build() gives null id and name unless
         * they are set directly.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Builds one item from each index of the four parallel arrays; the lengths must agree.
         * Each type is an AudioKind name.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            status = BuildStatus.RUNNING;

            if (files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
                throw new IllegalArgumentException("The track arrays differ in length");
            }

            // A new list on each call, so calling addTracks again replaces the earlier items
            // instead of adding to them.
            items = new ArrayList<>(files.length);

            for (int i = 0; i < files.length; i++) {
                // After a cancel, items holds only the tracks built so far, status stays CANCELLED
                // and timestamp is not set.
                if (isCancelled()) {
                    return this;
                }

                AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                itemBuilder.url = files[i];
                itemBuilder.title = titles[i];
                itemBuilder.description = descriptions[i];
                // valueOf requires the exact constant name and throws IllegalArgumentException for
                // any other string.
                itemBuilder.type = AudioItem.AudioKind.valueOf(types[i]);
                items.add(itemBuilder.build());
            }

            timestamp = System.currentTimeMillis();
            status = BuildStatus.DONE;
            return this;
        }

        public void cancel() {
            status = BuildStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return status == BuildStatus.CANCELLED;
        }

        public Playlist build() {
            // The new list starts with no current item (-1), no cached shuffle and an empty
            // folder.
            Playlist p = new Playlist();
            // Falls back to the name when no id was given.
            p.id = id != null ? id : name;
            p.name = name;
            // items is null when addTracks never ran; the playlist then gets an empty list.
            p.items = items != null ? items : new ArrayList<AudioItem>();
            p.timestamp = timestamp;
            p.expandMode = expandMode;
            p.order = order;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            p.description = description;
            p.artwork = artwork;
            p.category = category;
            p.settings = settings;
            return p;
        }
    }

    /**
     * Saves a playlist as JSON among the app's files and reads it back. timestamp is when the
     * file was written.
     */
    public static final class PlaylistLoader {
        public enum LoadStatus { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED and the read loop sees it.
         */
        public volatile LoadStatus status = LoadStatus.PENDING;
        public long timestamp;
        /**
         * Set by load or by the constructor; read by write and by Playlist's public constructor.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return status == LoadStatus.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is broken. */
        public void load(Context context, String fileName) throws IOException {
            status = LoadStatus.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];

                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read, so a cancel returns with playlist unset, at most
                    // one more block having been read.
                    if (isCancelled()) {
                        return;
                    }

                    bytes.write(buffer, 0, n);
                }
            }

            try {
                // Decoded as UTF-8, the same charset write uses.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                // optString with a null default leaves absent keys null; the required keys below
                // (timestamp, currentIndex, order, repeatMode, expandMode, items, and each item's
                // type) throw JSONException when missing.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", "");
                p.timestamp = json.getLong("timestamp");
                p.currentIndex = json.getInt("currentIndex");
                // An unknown enum name throws IllegalArgumentException, which the catch turns into
                // an IOException, as it does for bad JSON.
                p.order = PlaybackOrder.valueOf(json.getString("order"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                p.ownerClassName = json.optString("ownerClassName", null);
                p.description = json.optString("description", null);
                p.artwork = json.optString("artwork", null);
                p.category = json.optString("category", null);
                p.settings = json.optString("settings", null);
                JSONArray items = json.getJSONArray("items");

                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem.AudioItemBuilder b = new AudioItem.AudioItemBuilder();
                    b.url = o.optString("url", null);
                    b.title = o.optString("title", null);
                    b.description = o.optString("description", null);
                    b.artist = o.optString("artist", null);
                    b.album = o.optString("album", null);
                    b.year = o.optString("year", null);
                    b.type = AudioItem.AudioKind.valueOf(o.getString("type"));
                    // p.items is the field's own empty ArrayList, filled in file order.
                    p.items.add(b.build());
                }

                // saved is the time the file was written, separate from the list's own timestamp.
                timestamp = json.getLong("saved");
                playlist = p;

                // playlist is already set, but a cancel that came during parsing keeps status at
                // CANCELLED rather than DONE.
                if (!isCancelled()) {
                    status = LoadStatus.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                status = LoadStatus.ERROR;
                throw new IOException("Broken playlist file " + fileName, e);
            }
        }

        /**
         * Needs playlist set. Writes raw UTF-8 JSON with no length prefix, and load parses the
         * whole file as one object, so a file holds exactly one playlist.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONArray items = new JSONArray();

                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is null, and load's optString reads the
                    // missing key back as null.
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }

                // Keys here must match the ones load reads; a file without any of the required
                // keys fails to load.
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("timestamp", playlist.timestamp)
                        .put("currentIndex", playlist.currentIndex).put("order", playlist.order.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("expandMode", playlist.expandMode.name())
                        .put("ownerClassName", playlist.ownerClassName).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("category", playlist.category)
                        .put("settings", playlist.settings).put("items", items)
                        .put("saved", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so callers deal with IOException alone, just as load reports JSON
                // errors.
                throw new IOException(e);
            }
        }
    }
}
