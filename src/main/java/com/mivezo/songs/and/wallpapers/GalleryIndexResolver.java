package com.mivezo.songs.and.wallpapers;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;

/** Finds a screen's place in the home screen's listing, and the listing's names. */
final class GalleryIndexResolver {
    private GalleryIndexResolver() {
    }

    /** The position of the activity's screen in the home screen's listing, or -1. */
    static int getListingIndex(Activity activity) {
        String[] entries = activity.getResources().getStringArray(R.array.activity_000_entries);
        for (int i = 0; i < entries.length; i++) {
            // Entries hold full class names; with duplicates the first position wins.
            if (entries[i].equals(activity.getClass().getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the screen at a listing position, or the app's name for none. */
    static String getListingName(Context context, int index) {
        TypedArray titles = context.getResources().obtainTypedArray(R.array.activity_000_titles);
        try {
            // An out-of-range index, -1 included, and a null title both fall back to the app name.
            String name = index >= 0 && index < titles.length() ? titles.getString(index) : null;
            return name != null ? name : context.getString(R.string.app_name);
        } finally {
            titles.recycle();
        }
    }
}
