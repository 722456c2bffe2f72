/*
 * Declares what a bound screen can ask of the cache service: choosing the active cache file,
 * starting, cancelling and deleting downloads keyed by track URL, and reading or setting each
 * key's path, status and progress.
 */
package com.ObviLix.sansinternet;

/**
 * What AudioCacheService offers the screens that bind it.
 */
public interface AudioCacheApi {

    /**
     * Told of each status a key is given; AudioCacheMap.setStatus calls it after releasing the
     * map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setActiveFile(String filename);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isFileCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    void mergeCacheFile(String filename);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setComplete(String key, boolean complete);

    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status);

    void updateProgress(String key, int progress);

    String getCacheDirectory();
}
