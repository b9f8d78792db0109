/*
 * Runs doInBackground on a worker thread over all the given paths and hands one combined boolean
 * to the callback in onPostExecute on the main thread. As with any AsyncTask, each instance can
 * execute only once.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback, on the main thread, whether they are
 * all gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // One failed path makes the whole result false, but the loop still tries every path after
        // it.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onDeleted(success);
    }
}
