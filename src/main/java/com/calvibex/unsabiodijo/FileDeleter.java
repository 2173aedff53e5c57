package com.calvibex.unsabiodijo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its listener on the main thread.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface OnFileDeletedListener {

        void onFileDeleted(boolean success);
    }

    private final OnFileDeletedListener listener;

    FileDeleter(OnFileDeletedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. false when nothing was deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Called on the main thread after doInBackground returns.
        listener.onFileDeleted(success);
    }
}
