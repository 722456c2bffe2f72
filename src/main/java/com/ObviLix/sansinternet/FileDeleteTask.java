/*
 * Runs one file deletion through AsyncTask so the caller's thread is not blocked, then hands the
 * outcome to an optional callback.
 */
package com.ObviLix.sansinternet;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when there is no path, when the path is null, or when File.delete fails, as it
        // does for a missing file; only the first path is used.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // onPostExecute runs on the main thread; with a null callback the result is dropped.
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
