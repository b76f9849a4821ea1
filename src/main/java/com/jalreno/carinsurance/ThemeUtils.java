package com.jalreno.carinsurance;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme and from the toolbar's theme overlay.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, or 0 when the theme doesn't set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour the theme attribute gives, or 0 when the theme doesn't set it. */
    static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    /** The app's theme with the toolbar's overlay style applied. */
    static Resources.Theme getToolbarTheme(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(resId, true);
        return theme;
    }

    /** The toolbar's text colour. */
    static int getActiveColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The toolbar's secondary text colour, or the active colour at half its alpha. */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        int halfAlpha = (Color.alpha(activeColor) / 2) << 24 | (activeColor & 0x00FFFFFF);
        return color(theme, android.R.attr.textColorSecondary, halfAlpha);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
