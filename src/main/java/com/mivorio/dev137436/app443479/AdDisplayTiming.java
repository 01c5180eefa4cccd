package com.mivorio.dev137436.app443479;

/**
 * When InterstitialHelperBase runs the action handed to showWithCallback.
 */
public enum AdDisplayTiming {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
