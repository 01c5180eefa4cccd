package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads a style named by a theme attribute: its foreground and background colours.
 */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource the theme attribute points at, or 0 when the theme has none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static TypedArray obtainStyle(Context context, int style) {
        return context.obtainStyledAttributes(style, new int[]{android.R.attr.colorForeground, android.R.attr.colorBackground});
    }

    /** Reads the style's foreground colour and recycles the style. */
    static int getForegroundColor(TypedArray style) {
        int color = style.getColor(0, Color.WHITE);
        style.recycle();
        return color;
    }

    /** Reads the style's background colour and recycles the style. */
    static int getBackgroundColor(TypedArray style, int fallback) {
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }
}
