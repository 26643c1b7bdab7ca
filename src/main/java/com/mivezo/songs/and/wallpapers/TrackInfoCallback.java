package com.mivezo.songs.and.wallpapers;

/** Receives, on the main thread, the tags a track info task read. */
interface TrackInfoCallback {
    /** @param trackInfo the file's tags, or null when the file could not be read. */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
