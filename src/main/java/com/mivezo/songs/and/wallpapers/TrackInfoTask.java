package com.mivezo.songs.and.wallpapers;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup of a track's info in the background. The players hold the running one as a
 * TrackInfoTask, so that cancelling the "getting track info" dialog can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The tags of the file setSource points the retriever at, or null where it cannot be read. */
    final TrackInfo readTags(Params source) {
        // A new retriever is made for each call. The finally below releases it whether the tags
        // were read or setSource threw.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, source);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release() declares IOException. It is ignored because the result, tags or null,
                // is already settled.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /** Points the retriever at the track file; the tasks that read tags say how. */
    void setSource(MediaMetadataRetriever retriever, Params source) {
        // UnsupportedOperationException is a RuntimeException, so readTags catches it and returns
        // null instead of failing the task.
        throw new UnsupportedOperationException();
    }
}
