package com.dralerio.lagureggaebarat;

//implemented by AudioCacheService
interface AudioCacheCallbacks {

    //receives the status changes of cached items
    interface StatusListener {
        /**
         * called inside AudioCacheMap's lock, and only when the status really changed
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
