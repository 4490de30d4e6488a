package com.dralerio.lagureggaebarat;

import android.os.AsyncTask;

import java.io.File;

//deletes a file in the background and reports the result on the main thread
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteListener listener;

    FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or could not
        // be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
