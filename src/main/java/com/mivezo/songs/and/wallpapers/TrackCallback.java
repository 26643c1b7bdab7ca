package com.mivezo.songs.and.wallpapers;

/** Receives, on the main thread, what a ShoutcastInfoTask made of a live stream's status page. */
interface TrackCallback {
    /** @param track the stream's status, or null when its status page gave none. */
    void onTrackLoaded(Track track);

    /**
     * Called before onTrackLoaded with how reading the status page went.
     *
     * @param streamUri the stream's address, whose status page was read
     * @param result    ShoutcastInfoTask.RESULT_OK, or one of its negative RESULT_ codes
     */
    void onParseResult(String streamUri, int result);
}
