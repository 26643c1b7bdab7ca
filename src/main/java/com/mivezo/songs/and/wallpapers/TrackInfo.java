package com.mivezo.songs.and.wallpapers;

import android.media.MediaMetadataRetriever;

/** A track file's own tags; a tag the file lacks is null. */
final class TrackInfo {
    final String title;
    final String album;
    final String artist;
    final String year;

    /** Reads the tags of the file the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a key the file has no tag for, so any of these four
        // fields may be null.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
