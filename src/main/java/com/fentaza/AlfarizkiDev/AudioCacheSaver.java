/*
 * Saves a registered cache map to its file on the IntentService worker thread and broadcasts the
 * outcome locally. Each start first puts the service in the foreground with the shared
 * notification, then queues the request. IntentService stops the service once its queue is empty.
 */
package com.fentaza.AlfarizkiDev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered as FILENAME (AudioCacheService.findCache) to that file and answers
 * SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground cache file job, on the channel AudioCacheService creates.
     */
    static Notification notification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the request is queued, so the service is in the
        // foreground both while the request waits and while it writes.
        startForeground(R.id.audio_cache_file_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(name);
        // Starts as ERROR, so an unregistered name and a failed write both answer ERROR; only a
        // completed save answers SAVED.
        String result = "ERROR";
        try
        {
            // Nothing is written when no map is registered under the name, so an existing file
            // stays as it was.
            if(map != null)
            {
                map.save(this, name);
                result = "SAVED";
            }
        }
        catch(IOException e)
        {
        }
        Intent answer = new Intent("com.fentaza.AlfarizkiDev.AudioCacheSaver.broadcast." + result);
        answer.addCategory("android.intent.category.DEFAULT");
        answer.putExtra("com.fentaza.AlfarizkiDev.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
