package com.dralerio.lagureggaebarat;

/**
 * Receives the tags of a track on the main thread; null when they could not be read.
 */
interface TrackInfoCallback {

    /**
     * info may be null, and the callback must accept that.
     */
    void onTrackInfo(TrackInfo info);
}
