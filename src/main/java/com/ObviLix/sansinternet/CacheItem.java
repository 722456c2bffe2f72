/*
 * A mutable record of one cache entry, created READY with an empty file path and zero progress.
 */
package com.ObviLix.sansinternet;

/**
 * One tracked key (a track URL) of an AudioCacheMap: where its file is, whether the file was
 * downloaded whole, and how far its download has got.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    String filePath = "";
    boolean downloaded;
    CacheStatus status = CacheStatus.READY;
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item handed out for keys that are not tracked.
     */
    static CacheItem empty() {
        // A new instance on every call, so a change made to it never reaches another caller.
        return new CacheItem("");
    }
}
