package com.mivezo.songs.and.wallpapers;

/**
 * A live stream's status as its SHOUTcast status page (7.html) tells it: whether the stream is
 * on the air, its listeners, its bitrate and the station's name.
 */
final class Track {
    /**
     * Every field is zero and the name is empty. empty() always hands out this one object, so a
     * reference comparison finds it.
     */
    private static final Track EMPTY = new Track(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while a source is on the air, 0 when the stream is down. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Kept private and read through getStationName; the counts are read as fields.
     */
    private final String stationName;

    Track(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
          int uniqueListeners, int bitrate, String stationName) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.stationName = stationName;
    }

    /** The one track that stands for "no stream data"; callers compare it by reference. */
    static Track empty() {
        return EMPTY;
    }

    String getStationName() {
        return stationName;
    }
}
