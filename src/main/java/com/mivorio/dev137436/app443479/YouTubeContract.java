/*
 * Names the provider authority, the two table URIs and the column names that the provider, the
 * feed service and the video screen share; the column strings match the SQL in YouTubeProvider's
 * DatabaseHelper.
 */
package com.mivorio.dev137436.app443479;

import android.net.Uri;

/**
 * The video feed's provider: its authority, tables and columns.
 */
public final class YouTubeContract {
    /**
     * The provider's URI matcher and both CONTENT_URIs are built from this, so changing it changes
     * every URI at once.
     */
    public static final String AUTHORITY = "com.mivorio.dev137436.app443479.youtube";

    private YouTubeContract() {
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
        public static final String ID = "_id";
        public static final String TITLE = "title";
        public static final String LINK = "link";
        public static final String LAST_UPDATE = "last_update";
    }

    public static final class Videos {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
        public static final String ID = "_id";
        /**
         * Holds the owning channel's _id; the videos table declares no foreign key for it.
         */
        public static final String CHANNEL_ID = "channel_id";
        public static final String VIDEO_ID = "video_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String PUBDATE = "pubdate";
        public static final String THUMB = "thumb";
        public static final String LAST_UPDATE = "last_update";
    }
}
