package com.fentaza.AlfarizkiDev;

/**
 * Listener for FileDeleteTask when a merged cache file is removed; holds the service and path.
 */
final class FileDeleteCallback
    implements FileDeleteTask.DeleteResultListener
{

    FileDeleteCallback(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }

    // the result of deleting a merged cache file is ignored
    @Override
    public final void onComplete(boolean deleted)
    {
    }

    final AudioCacheService service;
    final String path;
}
