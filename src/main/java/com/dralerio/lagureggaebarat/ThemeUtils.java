package com.dralerio.lagureggaebarat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and resources read from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // Black when the theme doesn't give the attribute a colour.
        int color = a.getColor(0, Color.BLACK);
        // Recycled only after the colour has been read out of the array.
        a.recycle();
        return color;
    }

    /** The resource id the theme attribute points at, 0 if none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references through to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    static int getIconColor(Context themedContext) {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The primary colour at about half alpha. */
    static int getSecondaryIconColor(Context themedContext, int primary) {
        // Keeps the RGB and sets alpha to 0x80 (128 of 255), e.g. 0xFF212121 becomes 0x80212121.
        // The themed context is not read.
        return (primary & 0x00FFFFFF) | 0x80000000;
    }
}
