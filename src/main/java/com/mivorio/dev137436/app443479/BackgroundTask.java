package com.mivorio.dev137436.app443479;

/**
 * A track info lookup running in the background.
 */
public interface BackgroundTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
