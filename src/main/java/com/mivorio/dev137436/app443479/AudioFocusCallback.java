/*
 * Told when audio focus is gained or lost; canDuck means playback may continue at a lower volume.
 */
package com.mivorio.dev137436.app443479;

public interface AudioFocusCallback {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
