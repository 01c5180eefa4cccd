// Stand-in for the ad service's configuration: a single ad slot, 0.
package com.mivorio.dev137436.app443479;

import android.content.Context;

public final class AdConfig {
    private AdConfig() {
    }

    public static int getAdSlot(Context context) {
        return 0;
    }
}
