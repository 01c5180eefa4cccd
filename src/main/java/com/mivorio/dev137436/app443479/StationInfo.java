/*
 * Holds a clip's six tags as final strings built through Builder, which turns every null argument
 * into "", so no field of a built instance is ever null. empty() hands out one shared instance
 * whose fields are all "".
 */
package com.mivorio.dev137436.app443479;

/**
 * The tags read from a bundled clip.
 */
public final class StationInfo {
    /**
     * Built once when the class loads, so every empty() call returns this same object.
     */
    private static final StationInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Copies the builder's values as they are now, so setter calls made on the same builder
     * afterwards do not reach an instance already built.
     */
    private StationInfo(Builder b) {
        title = b.title;
        artist = b.artist;
        album = b.album;
        year = b.year;
        duration = b.duration;
        genre = b.genre;
    }

    public static StationInfo empty() {
        return EMPTY;
    }

    public static final class Builder {
        private String title = "";
        private String artist = "";
        private String album = "";
        private String year = "";
        private String duration = "";
        private String genre = "";

        private static String orEmpty(String s) {
            return s != null ? s : "";
        }

        public Builder title(String title) {
            this.title = orEmpty(title);
            return this;
        }

        public Builder artist(String artist) {
            this.artist = orEmpty(artist);
            return this;
        }

        public Builder album(String album) {
            this.album = orEmpty(album);
            return this;
        }

        public Builder year(String year) {
            this.year = orEmpty(year);
            return this;
        }

        public Builder duration(String duration) {
            this.duration = orEmpty(duration);
            return this;
        }

        public Builder genre(String genre) {
            this.genre = orEmpty(genre);
            return this;
        }

        /**
         * Each call makes a new instance; a field whose setter was never called stays "".
         */
        public StationInfo build() {
            return new StationInfo(this);
        }
    }
}
