/*
 * Runs on the IntentService worker thread, one request at a time. It loads the named cache file
 * into a map, registers that map, then broadcasts the outcome locally.
 */
package com.fentaza.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers it with AudioCacheService under that name and answers
 * LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra("com.fentaza.AlfarizkiDev.extra.FILENAME");
        String result;
        try
        {
            // Registration happens before the answer is sent, so a receiver of LOADED can already
            // find the map. On failure nothing is registered.
            AudioCacheService.registerCache(name, AudioCacheMap.load(this, name));
            result = "LOADED";
        }
        catch(FileNotFoundException e)
        {
            // Raised by openFileInput inside load when the file is absent. Unreadable bytes or bad
            // JSON end up as ERROR instead.
            result = "FILE_NOT_FOUND";
        }
        catch(IOException e)
        {
            result = "ERROR";
        }
        // The result becomes the action's last segment, as in the broadcast action ending in
        // FILE_NOT_FOUND.
        Intent answer = new Intent("com.fentaza.AlfarizkiDev.AudioCacheLoader.broadcast." + result);
        answer.addCategory("android.intent.category.DEFAULT");
        answer.putExtra("com.fentaza.AlfarizkiDev.extra.FILENAME", name);
        answer.putExtra("com.fentaza.AlfarizkiDev.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.fentaza.AlfarizkiDev.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
