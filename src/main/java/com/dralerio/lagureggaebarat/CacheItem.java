package com.dralerio.lagureggaebarat;

//one entry of an AudioCacheMap: the state of a remote track and of its downloaded file
class CacheItem {

    enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING}

    /**
     * One instance shared by every unknown item, so a result of empty() can be recognised by
     * reference.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean cached;  //the downloaded file is in the cache
    String fileName = "";  //name of the downloaded file inside the cache directory
    Status status = Status.NONE;
    int progress;

    //the shared placeholder returned for an unknown item
    static CacheItem empty() {
        return EMPTY;
    }
}
