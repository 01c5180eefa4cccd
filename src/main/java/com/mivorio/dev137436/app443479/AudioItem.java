/*
 * Describes one playable track, which cannot change once built: AudioItemBuilder collects the
 * fields and build fixes them. Items cross intents as Parcels, written field by field with the
 * kind stored as its enum name. Equality compares all seven fields, while the hash uses only the
 * URL. An http or https URL marks an item as both downloadable and shareable.
 */
package com.mivorio.dev137436.app443479;

import android.os.Parcel;
import android.os.Parcelable;

public final class AudioItem implements Parcelable {
    public enum AudioKind {
        /** A file bundled under the app's assets. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on a server, which can be downloaded. */
        REMOTE,
        /** A live stream. */
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public static final class AudioItemBuilder {
        public String title;
        public String description;
        public String url;
        public String artist;
        public String album;
        public String year;
        /**
         * Builders default to STREAM, unlike the empty item, whose kind is FILE.
         */
        public AudioKind type = AudioKind.STREAM;

        public AudioItem build() {
            return new AudioItem(title, description, url, artist, album, year, type);
        }
    }

    /**
     * All text fields are empty and the kind is FILE, so this item is neither a stream nor
     * downloadable.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", AudioKind.FILE);

    public final String title;
    public final String description;
    public final String url;
    public final String artist;
    public final String album;
    public final String year;
    public final AudioKind type;

    private AudioItem(String title, String description, String url, String artist, String album, String year, AudioKind type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** The one item that stands for no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return EqualsHelper.equal(a, b);
    }

    /** Trims the URL and drops a trailing slash, so one address written two ways compares equal. */
    public static String normalizeUrl(String url) {
        String s = url.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private boolean isWebUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return isWebUrl();
    }

    public boolean isAsset() {
        return type == AudioKind.ASSET;
    }

    public boolean hasShareableUrl() {
        return isWebUrl();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsHelper.equal(title, other.title) && EqualsHelper.equal(description, other.description)
                && EqualsHelper.equal(url, other.url) && EqualsHelper.equal(artist, other.artist)
                && EqualsHelper.equal(album, other.album) && EqualsHelper.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the URL stays consistent with equals, because equal items always have equal
        // URLs.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the constructor's parameter order, which CREATOR reads in.
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so each readString fills the field it
            // was written from.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), AudioKind.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
