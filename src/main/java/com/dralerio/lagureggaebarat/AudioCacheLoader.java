/*
 * Loads a saved cache into memory on the IntentService worker thread, one intent at a time. It
 * looks up the named file in the app's private files directory, parses it with AudioCacheMap.read
 * and registers the map with AudioCacheService under that filename. It then reports the outcome as
 * a local broadcast.
 */
package com.dralerio.lagureggaebarat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

//reads a cache file, registers it with AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.dralerio.lagureggaebarat.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        final File file = getFileStreamPath(filename);
        String answer = "LOADED";
        if (!file.exists())
            answer = "FILE_NOT_FOUND";
        else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
            } catch (IOException e) {
                answer = "ERROR";
            }
        }
        // The outcome becomes the action's last segment, for example
        // "AudioCacheLoader.broadcast.FILE_NOT_FOUND", so each result can be told apart by its
        // action alone.
        final Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);  //FILENAME and MERGE_AND_DELETE
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
