/*
 * Keys are the cache's URLs. The file path a client gets is getCacheDirectory, a separator and
 * getPartialPath joined, as the bound-client test asserts. AudioCacheMap hands its key to
 * StatusListener as fileName after each setProgressAndStatus, when a listener is set.
 */
package com.calvibex.unsabiodijo;

/**
 * What a client bound to AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheApi {

    interface StatusListener {

        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    boolean enqueueDownload(String key);

    boolean delete(String fileName);

    boolean isCached(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    String getFilePath(String key);

    String getPartialPath(String key);

    String getCacheDirectory();

    void setPersistent(String key, boolean persistent);

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);
}
