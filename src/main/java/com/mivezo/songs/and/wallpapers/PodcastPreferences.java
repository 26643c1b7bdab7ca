package com.mivezo.songs.and.wallpapers;

import android.content.Context;

/** The audio players' stored settings for remote tracks. */
public final class PodcastPreferences {
    private static final String PREFS = "com.mivezo.songs.and.wallpapers.PodcastPreferences";

    private PodcastPreferences() {
    }

    /** The player type the user chose, STREAM while nothing is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws for a stored name that matches no PlayerType, so renaming a constant
        // breaks stored settings.
        return PlayerType.valueOf(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
