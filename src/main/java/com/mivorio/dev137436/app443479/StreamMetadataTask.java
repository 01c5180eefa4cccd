package com.mivorio.dev137436.app443479;

import android.os.AsyncTask;

/**
 * A track info lookup in the background that answers its callback with StreamMetadata, unless it
 * was cancelled.
 */
abstract class StreamMetadataTask extends AsyncTask implements BackgroundTask {
    private TrackInfoCallback callback;

    StreamMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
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
