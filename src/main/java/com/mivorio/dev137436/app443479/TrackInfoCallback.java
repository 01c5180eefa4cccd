/*
 * Receives stream metadata once a background lookup finishes.
 */
package com.mivorio.dev137436.app443479;

public interface TrackInfoCallback {
    void trackInfoLoaded(StreamMetadata metadata);
}
