/*
 * Records a finished download in a cache file on the IntentService worker thread. It prefers the
 * map registered under the name, so a live cache sees the change and its listener hears it.
 * Otherwise it edits the file's contents, or a fresh map, and writes the result back. Like
 * AudioCacheSaver, it runs in the foreground with the shared notification and answers by local
 * broadcast.
 */
package com.fentaza.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME, saves that file and
 * answers SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Other actions are dropped without any answer.
        if(!"com.fentaza.AlfarizkiDev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String name = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.KEY");
        String result = "SAVED";
        try
        {
            // The map in use under that name, else its file, else a new one.
            AudioCacheMap map = AudioCacheService.findCache(name);
            if(map == null)
                try
                {
                    map = AudioCacheMap.load(this, name);
                }
                catch(FileNotFoundException e)
                {
                    // With no file yet, an empty map is used so the first downloaded item creates
                    // the file. Any other read error goes to ERROR without writing anything.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            // The flag is set before the state, so a status listener hearing DOWNLOADED already
            // finds the item cached. Adding a new key may evict the oldest item and delete its
            // file.
            map.setFlag(key, true);
            map.setState(key, CacheItem.ItemState.DOWNLOADED);
            map.save(this, name);
        }
        catch(IOException e)
        {
            result = "ERROR";
        }
        Intent answer = new Intent("com.fentaza.AlfarizkiDev.AudioCacheUpdater.broadcast." + result);
        answer.addCategory("android.intent.category.DEFAULT");
        // Copies every extra of the request, so callers get back KEY, PATH and the autoplay extras
        // unchanged.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
