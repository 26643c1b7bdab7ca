/*
 * Reads a remote track's tags in the background and hands the resulting TrackInfo to the callback;
 * setSource points the retriever at the track's network address.
 */
package com.mivezo.songs.and.wallpapers;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track file on a server, from its address. */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first address is read; calling execute with no address fails here.
        return readTags(uris[0]);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        // This overload opens the string as a network address, and the empty map adds no request
        // headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
