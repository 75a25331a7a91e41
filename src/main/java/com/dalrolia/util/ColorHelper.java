package com.dalrolia.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

/**
 * Colour helpers: a colour resource on every API level, and a colour with another alpha.
 */
public class ColorHelper {

    @SuppressWarnings("deprecation")
    public static int getColor(Resources resources, int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(colorResId, null);
        }
        return resources.getColor(colorResId);
    }

    /**
     * Returns color with its alpha replaced by alpha (0-255).
     */
    public static int applyAlpha(int alpha, int color) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
