package com.mivezo.songs.and.wallpapers;

/** How the audio players play remote tracks: streamed from where they are. */
public enum PlayerType {
    /**
     * The only player type, and the stored setting's default.
     */
    STREAM
}
