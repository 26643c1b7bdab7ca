package com.mivezo.songs.and.wallpapers;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which the app has none of here: it loads no ad and leaves each
 * screen's ad container empty.
 */
final class AdLoader {
    private AdLoader() {
    }

    /**
     * Loads with the CONTENT placement.
     */
    static void load(Activity activity, LinearLayout container) {
        load(activity, container, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Does nothing for any placement, so the container keeps whatever it already holds.
     */
    static void load(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
    }

    /** Forgets the ad session; there is none to forget. */
    static void reset() {
    }
}
