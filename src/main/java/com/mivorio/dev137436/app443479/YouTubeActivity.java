/*
 * Shows one feed's stored videos as a RecyclerView list whose adapter reads rows from a cursor and
 * fills each row's title and publication date. The base class drives loading, refreshing and the
 * toolbar through the hooks overridden here. A refresh empties the list first, and when it ends a
 * change is announced on the videos URI, whether or not the refresh wrote anything.
 */
package com.mivorio.dev137436.app443479;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The video feed screen: the videos of the feed named by the YouTube_feed_url string.
 */
public class YouTubeActivity extends YouTubeActivityBase {
    /**
     * Keeps the row's two text views so binding does not search the layout again; the date goes
     * into the view with id description.
     */
    static final class VideoHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;

        VideoHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.description);
        }
    }

    @Override
    protected CursorRecyclerViewAdapter createAdapter() {
        return new CursorRecyclerViewAdapter<VideoHolder>() {
            @Override
            public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_row, parent, false));
            }

            @Override
            public void onBindViewHolder(VideoHolder holder, Cursor cursor) {
                // Columns are found by name and getColumnIndexOrThrow throws when one is absent,
                // so the cursor given to the adapter must include both title and pubdate.
                holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
            }
        };
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.YouTube_feed_url);
    }

    /** Empties the list until the refreshed videos load. */
    @Override
    protected void clearItems() {
        adapter.swapCursor(null);
    }

    /** Shows the stored videos again, also after a refresh that failed and changed nothing. */
    @Override
    protected void onRefreshDone() {
        // Passing no observer to skip means every observer registered on the videos URI is told,
        // including cursors YouTubeProvider.query returned for it.
        getContentResolver().notifyChange(YouTubeContract.Videos.CONTENT_URI, null);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.YouTube_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    /**
     * These flags mark a top-level screen with a toolbar: not a detail screen, no reachable parent
     * and an empty parent list.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Ignores the swatch colours.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int textColor) {
    }
}
