/*
 * States a playlist goes through while loading, expanding and saving, including error and cancel
 * outcomes.
 */
package com.mivorio.dev137436.app443479;

public enum PlaylistState {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
