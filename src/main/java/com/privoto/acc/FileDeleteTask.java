/*
 * Deletes the given paths on a background thread and hands a single result to the callback on the
 * main thread.
 */
package com.privoto.acc;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean allGone = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A file that is already missing counts as deleted; only a failed delete makes the
            // result false, so with no paths at all the result is true.
            if (file.exists() && !file.delete())
                allGone = false;
        }
        return allGone;
    }

    @Override
    protected void onPostExecute(Boolean allGone)
    {
        callback.onDeleted(allGone);
    }
}
