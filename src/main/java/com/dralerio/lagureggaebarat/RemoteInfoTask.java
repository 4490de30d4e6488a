/*
 * Runs a MediaMetadataRetriever on the AsyncTask background thread against the URL given to
 * execute. It hands the tags, or null when the retriever throws a RuntimeException, to the
 * callback on the main thread.
 */
package com.dralerio.lagureggaebarat;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL; the callback gets null when they can't be read.
 */
class RemoteInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only params[0] is read, so any further URLs are ignored; the header map is empty.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever is released even when
            // setDataSource throws.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread, and not at all if the task was cancelled, because AsyncTask
        // then calls onCancelled instead.
        callback.onTrackInfo(info);
    }
}
