package com.mivorio.dev137436.app443479;

import android.os.AsyncTask;

/**
 * The track info lookup for a file on the device. A file has no station status, so it answers
 * with StreamMetadata.empty() and the dialog shows the item's own title and description.
 */
public final class LocalTrackInfoTask extends AsyncTask implements BackgroundTask {
    private TrackInfoCallback callback;

    public LocalTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return StreamMetadata.empty();
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (!isCancelled() && callback != null) {
            callback.trackInfoLoaded((StreamMetadata) result);
        }
    }
}
