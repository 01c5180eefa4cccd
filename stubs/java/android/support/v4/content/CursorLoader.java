// Stand-in for the support library's CursorLoader, handing on to the platform CursorLoader, which
// queries in the background and loads again when the content changes.
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CursorLoader extends Loader<Cursor> {
    private final android.content.CursorLoader loader;

    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        loader = new android.content.CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void startLoading() {
        loader.registerListener(getId(), (l, cursor) -> listener.onLoadComplete(this, cursor));
        loader.startLoading();
    }
}
