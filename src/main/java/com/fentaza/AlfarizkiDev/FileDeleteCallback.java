package com.fentaza.AlfarizkiDev;

/**
 * Listener for FileDeleteTask when a merged cache file is removed; holds the service and path.
 */
final class FileDeleteCallback
    implements FileDeleteTask.DeleteResultListener
{

    FileDeleteCallback(AudioCacheService audiocacheservice, String s)
    {
        service = audiocacheservice;
        path = s;
    }

    // the result of deleting a merged cache file is ignored
    @Override
    public final void onComplete(boolean flag)
    {
    }

    final AudioCacheService service;
    final String path;
}
