package com.mivorio.dev137436.app443479;

import android.os.Handler;

/**
 * Runs the given action every interval milliseconds once blinkRunnable is posted, until it is
 * removed from the handler.
 */
final class BlinkController {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable blinkRunnable;

    BlinkController(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
