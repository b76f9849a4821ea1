package com.jalreno.carinsurance;

/**
 * One entry of an audio cache: whether its file is downloaded, the file's name inside the cache
 * directory, its status, its size and the stored playback position.
 */
public class CacheItem {

    /**
     * The status of a cache entry, both of its download and of its playback.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    public String localFileName = "";
    public Status state = Status.NONE;
    public int size;
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
