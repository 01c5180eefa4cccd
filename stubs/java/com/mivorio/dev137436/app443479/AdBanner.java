// Stand-in for the ad service's banner: no ad network is reached, so no banner loads or shows and
// the layout handed to load stays empty.
package com.mivorio.dev137436.app443479;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public final class AdBanner {
    private AdBanner() {
    }

    public static void load(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }

    public static void resume() {
    }

    public static void release(Context context) {
    }
}
