/*
 * Serves the channels and videos tables of a local SQLite database through content URIs, mapping
 * each URI to a table and, for URIs ending in a row id, to that one row. Every call resolves its
 * table through table(), so an unmatched URI throws IllegalArgumentException; query, update and
 * delete also pass through where() to narrow by id. A write that changes a row notifies observers
 * of the URI it was given, and query registers its cursor for that same URI.
 */
package com.mivorio.dev137436.app443479;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The video feed's channels and videos in an SQLite database. Inserting a channel whose link is
 * already stored answers with that channel's row.
 */
public class YouTubeProvider extends SQLiteContentProvider {
    /**
     * The plural codes name a whole table, the singular ones one row by numeric id.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
        // # matches digits only, so channels/abc gets NO_MATCH and table() rejects it.
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "videos", VIDEOS);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "videos/#", VIDEO);
    }

    private SQLiteOpenHelper helper;

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // onCreate runs only when youtube.db is first created; a database that already exists
            // keeps its tables as they are.
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE link lets insert() look a channel up by link, and the database refuses a
            // second row with the same link.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, video_id TEXT, "
                    + "title TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Creating the helper opens nothing; the file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return "channels";
            case VIDEOS:
            case VIDEO:
                return "videos";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Narrows the selection to the row a URI ending in an id names. */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);

        if (match != CHANNEL && match != VIDEO) {
            return selection;
        }

        // For videos/7 with selection "channel_id=?" this gives "_id=7 AND (channel_id=?)"; the
        // parentheses keep an OR in the caller's selection from escaping the id test.
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        // Registers the cursor with the resolver so a later notifyChange on this URI reaches it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The returned row URI is built on the table's base URI even when the request came in on a
        // row URI such as channels/3.
        Uri base = "channels".equals(table) ? YouTubeContract.Channels.CONTENT_URI : YouTubeContract.Videos.CONTENT_URI;

        // A channel whose link is already stored is not inserted again: its existing row URI comes
        // back and no change is notified.
        if ("channels".equals(table)) {
            try (Cursor existing = db.query(table, new String[]{"_id"}, "link=?",
                    new String[]{values.getAsString("link")}, null, null, null)) {
                if (existing.moveToFirst()) {
                    return ContentUris.withAppendedId(base, existing.getLong(0));
                }
            }
        }

        // SQLiteDatabase.insert reports a failure as -1; the caller then gets null and nothing is
        // notified.
        long id = db.insert(table, null, values);

        if (id == -1) {
            return null;
        }

        notifyChange(uri);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);

        // A write that matched no rows sends no notification.
        if (count > 0) {
            notifyChange(uri);
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);

        if (count > 0) {
            notifyChange(uri);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, even a single-row one such as videos/4, gets the dir type, for example
        // vnd.android.cursor.dir/vnd.<authority>.videos.
        return "vnd.android.cursor.dir/vnd." + YouTubeContract.AUTHORITY + "." + table(uri);
    }
}
