/*
 * Saves an in-memory cache map to disk from a foreground IntentService. onCreate promotes the
 * service with a download notification. Each intent then looks up its FILENAME through
 * AudioCacheService.findCache, and the map is written with AudioCacheMap.write to the same-named
 * file in private storage. The outcome is sent as a local broadcast.
 */
package com.dralerio.lagureggaebarat;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

//writes the cache registered under a filename to that file and answers SAVED or ERROR
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.dralerio.lagureggaebarat.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    //started with startForegroundService, so it must show a notification (on AudioCacheService's channel)
    static Notification getForegroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, getForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.findCache(filename);
        // ERROR is the default, so a filename with no registered cache answers ERROR without
        // touching the disk, and a write that throws keeps that answer.
        String answer = "ERROR";
        if (cache != null) {
            try {
                // The file goes to the app's private files directory under the same name that keys
                // the cache, which is the path AudioCacheLoader reads back from.
                cache.write(getFileStreamPath(filename));
                answer = "SAVED";
            } catch (IOException e) {
                //answered with ERROR
            }
        }
        final Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);  //FILENAME
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
