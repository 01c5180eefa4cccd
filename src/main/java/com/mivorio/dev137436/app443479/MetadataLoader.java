/*
 * Reads media tags from an asset file descriptor on a background thread and hands the result to a
 * callback on the main thread. doInBackground passes the descriptor array to loadMetadata, which
 * returns either a StationInfo built from the tags or StationInfo.empty() when the first
 * descriptor is null or reading throws. Cancelling clears the callback, and onPostExecute also
 * checks isCancelled, so a cancelled task delivers nothing.
 */
package com.mivorio.dev137436.app443479;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask implements BackgroundTask {
    private InfoCallback listener;

    public MetadataLoader(InfoCallback listener) {
        this.listener = listener;
    }

    private static StationInfo loadMetadata(AssetFileDescriptor... params) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Only the first descriptor is read; any others are ignored.
        if (params[0] != null) {
            try {
                AssetFileDescriptor afd = params[0];
                // Offset and length limit reading to the asset's own region, since the descriptor
                // may cover only part of the underlying file.
                mediaMetadataRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Artist falls back to the album artist tag when the artist tag is null; every
                // other field is passed on as extracted and may be null.
                StationInfo result = new StationInfo.Builder()
                        .title(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                                ? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
                return result;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
            } finally {
                try {
                    mediaMetadataRetriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return StationInfo.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadMetadata((AssetFileDescriptor[]) params);
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        StationInfo stationInfo = (StationInfo) result;
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onInfoLoaded(stationInfo);
        }
    }
}
