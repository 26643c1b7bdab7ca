/*
 * Reads the tags of a track bundled as an asset and hands them to a callback. doInBackground reads
 * only the first descriptor through readTags and then closes it. setSource points the retriever at
 * the asset's part of its file, and onPostExecute passes the resulting TrackInfo on.
 */
package com.mivezo.songs.and.wallpapers;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track the app bundles as an asset. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try {
            return readTags(files[0]);
        } finally {
            // The descriptor is closed in finally, even when readTags throws; a failed close is
            // ignored.
            try {
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // An asset is a byte range inside a larger packaged file, so the offset and length are
        // needed, not just the descriptor.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
