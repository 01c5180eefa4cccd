/*
 * Shows one row per playlist entry, each with a title, an optional description and a marker for
 * the current entry whose icon follows the playlist's playback state. Row holders pass taps and
 * context-menu creation, together with the row's adapter position, to the listeners given at
 * construction. setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {

    public final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView markerView = null;

        public RowHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
            titleView = view.findViewById(R.id.title);
            descriptionView = view.findViewById(R.id.description);
            markerView = view.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an update is
            // pending, and the listener receives that value as is; the same holds for the context
            // menu below.
            int position = getAdapterPosition();
            clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onItemContextMenu(menu, position);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        public void onItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * A null playlist gives zero rows, and binding then returns early.
     */
    Playlist playlist = null;
    private LayoutInflater inflater;
    /**
     * Fixed at construction and used for every view type.
     */
    private final int rowLayoutId;
    /**
     * Format for untitled rows, taking one integer: the 1-based track number.
     */
    private String trackFormat = null;
    private OnItemClickListener clickListener = null;
    private OnItemContextMenuListener contextMenuListener = null;
    private boolean htmlDescriptions;

    public PlaylistAdapter(Context ctx, OnItemClickListener listener, OnItemContextMenuListener longListener, Playlist data) {
        inflater = LayoutInflater.from(ctx);
        playlist = data;
        rowLayoutId = R.layout.audio_list_row_radio87210;
        trackFormat = ctx.getResources().getString(R.string.track_n);
        clickListener = listener;
        contextMenuListener = longListener;
    }

    public void setPlaylist(Playlist data) {
        playlist = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id (row 3 has id 3), so ids follow positions rather than
        // items.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder) holder;
        if(playlist == null || row == null) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            if(row.titleView != null) {
                // Title order: the item's own non-empty title, else "Track N" with N = position +
                // 1 when there are several rows (position 0 gives Track 1), else a single-track
                // default string.
                if(item.title != null && item.title.length() > 0) {
                    row.titleView.setText(item.title);
                }else if(getItemCount() > 1) {
                    // The literal format is used only when the resource string is null.
                    row.titleView.setText(String.format(trackFormat != null ? trackFormat : "Track %d", position + 1));
                }else{
                    row.titleView.setText(R.string.single_track_default_title);
                }
            }
            if(row.descriptionView != null) {
                // In HTML mode the markup is turned into plain text through Html.fromHtml. In both
                // modes a null or empty description clears the text and sets GONE, so the view
                // takes no space.
                if(htmlDescriptions) {
                    if(item.description != null && item.description.length() > 0) {
                        row.descriptionView.setText(Html.fromHtml(item.description).toString());
                        row.descriptionView.setVisibility(View.VISIBLE);
                    }else {
                        row.descriptionView.setText("");
                        row.descriptionView.setVisibility(View.GONE);
                    }
                }else if (item.description != null && item.description.length() > 0) {
                    row.descriptionView.setText(item.description);
                    row.descriptionView.setVisibility(View.VISIBLE);
                }else{
                    row.descriptionView.setText("");
                    row.descriptionView.setVisibility(View.GONE);
                }
            }
            if(row.markerView != null) {
                // Only the current entry shows a marker: a stop icon when Stopped, a pause icon
                // when Paused, and a play icon for any other state.
                if(playlist.isCurrent(position)) {
                    if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
                        row.markerView.setImageResource(R.drawable.ic_stop_black_24dp);
                    }else if(playlist.playbackState == AudioService.PlaybackState.Paused) {
                        row.markerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                    }else {
                        row.markerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                    }
                    row.markerView.setVisibility(View.VISIBLE);
                }else{
                    // INVISIBLE keeps the marker's layout space, so rows that are not current lay
                    // out like the current one.
                    row.markerView.setVisibility(View.INVISIBLE);
                }
            }
        }else {
            // A null item shows an error title and clears the description text. Description
            // visibility and the marker are left as the recycled holder last had them.
            if (row.titleView != null) {
                row.titleView.setText("Error: item " + position + " is null");
            }
            if (row.descriptionView != null) {
                row.descriptionView.setText("");
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context. attachToRoot is false because RecyclerView attaches
        // the row itself.
        View row = LayoutInflater.from(parent.getContext())
                .inflate(rowLayoutId, parent, false);
        RowHolder holder = new RowHolder(row);
        return holder;
    }

}
