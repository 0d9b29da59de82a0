/*
 * Lets a bound client register one listener that hears each cache item's key and new state.
 */
package com.fentaza.AlfarizkiDev;

/**
 * What a bound client of the audio cache may hand to it.
 */
public interface AudioCacheControl
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.ItemState state);
    }

    void setStatusListener(StatusListener listener);
}
