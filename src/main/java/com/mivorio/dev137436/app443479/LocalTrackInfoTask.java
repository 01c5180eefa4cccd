package com.mivorio.dev137436.app443479;

/**
 * The track info lookup for a file on the device. A file has no station status, so it answers
 * with StreamMetadata.empty() and the dialog shows the item's own title and description.
 */
public final class LocalTrackInfoTask extends StreamMetadataTask {
    public LocalTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return StreamMetadata.empty();
    }
}
