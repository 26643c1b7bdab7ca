package com.mivezo.songs.and.wallpapers;

/**
 * Where the playlist manager's last load, expansion or save stands; the managers keep it in their
 * preferences under its name.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses statuses already stored.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
