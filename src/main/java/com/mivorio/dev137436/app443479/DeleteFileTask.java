/*
 * Deletes the file at the first given path on a background thread, then hands the outcome to the
 * callback on the main thread.
 */
package com.mivorio.dev137436.app443479;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it is gone.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        file.delete();
        // Success is judged by the file's absence rather than by delete's return value, so a path
        // that never existed reports true.
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
