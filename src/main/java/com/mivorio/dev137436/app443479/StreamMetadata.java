package com.mivorio.dev137436.app443479;

/**
 * What a station server's status page tells of its stream. empty() is the one instance that
 * stands for no answer.
 */
public final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
