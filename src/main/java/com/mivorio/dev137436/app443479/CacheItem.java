package com.mivorio.dev137436.app443479;

/**
 * One entry of the audio cache: the state of its download or playback, whether the file is on
 * disk, the path it is stored at and the position playback had reached.
 */
public final class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }
}
