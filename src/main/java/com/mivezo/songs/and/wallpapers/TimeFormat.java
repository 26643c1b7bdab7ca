package com.mivezo.songs.and.wallpapers;

/** Formats a playback position or duration in milliseconds as the players' time texts. */
final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; for example 75000 gives "1:15". */
    static String format(int millis) {
        // Negative input counts as zero, and whole seconds are kept by dropping the rest, so 1999
        // gives "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Minutes wrap at 60 because the hours take the rest; 3725000 gives "1:02:05".
            return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
