package com.mivorio.dev137436.app443479;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A list adapter over a cursor's rows; swapCursor replaces the rows.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return (cursor != null && cursor.moveToPosition(position)) ? cursor.getLong(cursor.getColumnIndexOrThrow("_id")) : -1;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (cursor.moveToPosition(position)) {
            onBindViewHolder(holder, cursor);
        }
    }

    /** Shows the new cursor's rows and returns the old cursor, which the caller closes. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }
}
