package com.belrazo.binder.ui.branding.utils;

import android.graphics.Color;

/** Color arithmetic for branding colors. */
public class ColorUtils {

    /** The color with each of red, green and blue reduced by the factor (0..1); alpha kept. */
    public static int darker(int color, float factor) {
        float keep = 1f - factor;
        return Color.argb(Color.alpha(color),
                Math.max((int) (Color.red(color) * keep), 0),
                Math.max((int) (Color.green(color) * keep), 0),
                Math.max((int) (Color.blue(color) * keep), 0));
    }
}
