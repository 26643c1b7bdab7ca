package com.mivezo.songs.and.wallpapers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Screen and theme look-ups shared by the screens. */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /** The colour a theme attribute names, or -1 where the theme has none. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Opaque white is the same int as -1, so a white attribute reads as none here.
            return a.getColor(0, -1);
        } finally {
            // Recycled in finally so the array goes back even when getColor throws.
            a.recycle();
        }
    }

    /** The resource id a theme attribute names, or 0 where the theme has none. */
    static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference is left unresolved, so data holds the resource id the
        // attribute points to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The context themed with the given style, such as the toolbar's theme overlay. */
    static Context getThemeValue(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context. */
    static int getColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the fallback where it has none. */
    static int getSecondaryColor(Context themed, int fallback) {
        int color = getAttrColor(themed, android.R.attr.textColorSecondary);
        return color == -1 ? fallback : color;
    }

    /** True on a screen wide enough for list and detail side by side. */
    static boolean isDualPane(Context context) {
        // The smallest width does not change on rotation, so one device keeps one layout in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
