package com.dralerio.lagureggaebarat;

import android.app.Application;
import android.content.Context;

//gives the helpers that have no context of their own (NetworkState, AudioCacheMap) the application context
public class AudioApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // the application context lives as long as the process, so keeping it in a static holds no
        // screen or service alive
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
