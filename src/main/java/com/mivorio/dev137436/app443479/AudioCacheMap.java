/*
 * Holds the audio cache entries in insertion order and notifies a single listener after every
 * write. Writes create an entry on first use, while reads never do: getItem and getType fall back
 * to the shared empty CacheItem. File paths come either from a stored path or from a name derived
 * from the URL inside a fixed folder on external storage. The whole map is flattened entry by
 * entry into a Parcel and rebuilt by CREATOR, and that Parcel is the form AudioCacheSaver writes
 * to disk and AudioCacheLoader reads back.
 */
package com.mivorio.dev137436.app443479;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by each track's URL. A URL downloads to a file of its own in
 * the cache folder on the device; every change is told to the one listener.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A LinkedHashMap keeps insertion order, so writeToParcel writes entries, and CREATOR restores
     * them, in the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Only one listener is held, and addListener replaces any earlier one.
     */
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates and stores a default item (state NONE, empty path, position 0, not downloaded) when
     * the URL has none, so every put works on an existing entry.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);

        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }

        return item;
    }

    /**
     * Each caller runs after entry(), so items.get cannot return null here; the listener receives
     * the entry's current state whichever field was changed.
     */
    private void changed(String url) {
        if (listener != null) {
            listener.onEntryChanged(url, items.get(url).state);
        }
    }

    @Override
    public void addListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean contains(String url) {
        return items.containsKey(url);
    }

    /** Removes the entry; false when there was none. */
    @Override
    public boolean delete(String url) {
        return items.remove(url) != null;
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheState getType(String url) {
        return getItem(url).state;
    }

    /** The stored path, or the file the URL downloads to when none is stored; "" without an entry. */
    @Override
    public String getString(String url) {
        // A stored empty path is treated as no path: an entry whose path is "" resolves to the
        // derived file from getUrl.
        if (!contains(url)) {
            return "";
        }

        String path = items.get(url).path;
        return path.length() > 0 ? path : getUrl(url);
    }

    @Override
    public String getPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app443479/files/audio").getPath();
    }

    @Override
    public String getFilePath(String key) {
        // Without an entry, this goes straight to the derived file; with one, getString decides
        // between the stored path and the derived file.
        return contains(key) ? getString(key) : getUrl(key);
    }

    /** The file in the cache folder that the URL downloads to. */
    @Override
    public String getUrl(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getPath(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    @Override
    public void putType(String url, CacheItem.CacheState state) {
        entry(url).state = state;
        changed(url);
    }

    @Override
    public void putString(String url, String value) {
        // Null is stored as "" so that getString's length check never meets null.
        entry(url).path = value != null ? value : "";
        changed(url);
    }

    @Override
    public void putInt(String url, int value) {
        entry(url).position = value;
        changed(url);
    }

    @Override
    public void putBoolean(String url, boolean value) {
        entry(url).downloaded = value;
        changed(url);
    }

    @Override
    public void putIntWithType(String url, int value, CacheItem.CacheState state) {
        CacheItem item = entry(url);
        item.position = value;
        item.state = state;
        changed(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The layout is the count, then for each entry: key, downloaded as 0 or 1, state name,
        // path and position. CREATOR must read the fields in exactly this order.
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeString(item.path);
            out.writeInt(item.position);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();

            for (int n = in.readInt(); n > 0; n--) {
                // The new map has no listener yet, so rebuilding it notifies nobody.
                CacheItem item = map.entry(in.readString());
                item.downloaded = in.readInt() != 0;
                // valueOf throws on an unknown state name; AudioCacheLoader catches that
                // RuntimeException and broadcasts ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.path = in.readString();
                item.position = in.readInt();
            }

            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
