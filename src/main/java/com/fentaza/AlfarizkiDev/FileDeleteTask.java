/*
 * Deletes files on an AsyncTask worker thread and reports one combined result to the listener on
 * the main thread.
 */
package com.fentaza.AlfarizkiDev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the listener whether all are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteResultListener
    {
        void onComplete(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (listener != null)
            listener.onComplete(deleted);
    }
}
