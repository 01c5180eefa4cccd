/*
 * Formats a length in milliseconds as a clock string.
 */
package com.mivorio.dev137436.app443479;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    static String formatTime(int millis) {
        // Negative input counts as zero and leftover milliseconds are dropped: 3,725,900 gives
        // 3725 s, printed 1:02:05, while 65,000 prints 1:05.
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
