package com.mivezo.songs.and.wallpapers;

/** Where on a screen an ad is placed. */
final class AdConfig {
    private AdConfig() {
    }

    enum AdPlacement {
        /**
         * CONTENT is the only placement, and the one load(activity, container) passes.
         */
        CONTENT
    }
}
