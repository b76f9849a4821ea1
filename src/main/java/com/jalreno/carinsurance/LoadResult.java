package com.jalreno.carinsurance;

/** A live stream's status, as a Shoutcast-style server's status page gives it. */
class LoadResult {
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int onlineStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    LoadResult(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The one "no status" result; the screen compares against it by identity. */
    static LoadResult empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
