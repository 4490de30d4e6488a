package com.dralerio.lagureggaebarat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

//marks a downloaded item as cached in a cache file other than the current one and answers SAVED or ERROR
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.dralerio.lagureggaebarat.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // the same notification and id as AudioCacheSaver
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.getForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        final String uri = intent.getStringExtra(PREFIX + "extra.KEY");
        final File file = getFileStreamPath(filename);
        String answer = "SAVED";
        try {
            //the map in memory if that file is loaded, else the file on disk
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null)
                cache = (file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
            cache.setPath(uri, intent.getStringExtra(PREFIX + "extra.PATH"));
            // may delete older cached files of that cache to keep it under its limit
            cache.setCached(uri, true);
            // set after setCached, so a listener sees the item already cached
            cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
            // written even when the map was found in memory, so the file matches it
            cache.write(file);
        } catch (IOException e) {
            answer = "ERROR";
        }
        final Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);  //KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
