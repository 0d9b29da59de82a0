/*
 * Holds one cache entry's mutable fields, which AudioCacheMap changes under its lock and writes
 * out as JSON.
 */
package com.fentaza.AlfarizkiDev;

/**
 * One entry of an AudioCacheMap: the key (the audio's URI), its state, a value, whether its file
 * is cached, and the temporary path of a download.
 */
public class CacheItem
{
    public enum ItemState
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    final String key;
    ItemState state = ItemState.READY;
    int value;
    boolean flag;
    String tempPath = "";

    CacheItem(String key)
    {
        this.key = key;
    }

    /**
     * Returns a new detached item on every call, so writes to it reach no map.
     */
    static CacheItem empty()
    {
        return new CacheItem("");
    }
}
