/*
 * Names the two play modes, streaming or downloading.
 */
package com.mivorio.dev137436.app443479;

public enum PlayMode {
    STREAM,
    DOWNLOAD
}
