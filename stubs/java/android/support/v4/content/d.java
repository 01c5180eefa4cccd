// Stand-in for the support library's CursorLoader (shrunk name d), handing on to the platform
// CursorLoader, which queries in the background and loads again when the content changes.
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class d extends Loader<Cursor> {
    private final android.content.CursorLoader loader;

    public d(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        loader = new android.content.CursorLoader(context, uri, projection, selection, selectionArgs, null);
    }

    @Override
    public void start(final Listener<Cursor> listener) {
        loader.registerListener(n, (l, cursor) -> listener.onLoaded(cursor));
        loader.startLoading();
    }
}
