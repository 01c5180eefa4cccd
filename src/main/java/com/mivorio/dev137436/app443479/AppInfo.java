/*
 * Reads the app's display label by first taking its string resource id from the application info,
 * then resolving that id with getLabel.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;

final class AppInfo {
    private AppInfo() {
    }

    static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelResId) {
        return context.getString(labelResId);
    }
}
