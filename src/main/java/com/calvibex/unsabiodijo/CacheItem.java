package com.calvibex.unsabiodijo;

/**
 * One entry of the audio cache: its status and progress, its path in the cache folder and whether
 * its file is downloaded.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * These defaults are what empty() reports: READY, progress 0, an empty path, not downloaded.
     */
    public Status status = Status.READY;
    public int progress;
    public String path = "";
    public boolean downloaded;

    /**
     * The item reported for a key the cache lacks.
     */
    public static CacheItem empty() {
        // A new instance on each call, never one stored in a map.
        return new CacheItem();
    }
}
