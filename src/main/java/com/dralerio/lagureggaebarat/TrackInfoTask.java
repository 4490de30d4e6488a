package com.dralerio.lagureggaebarat;

/**
 * A running track-info fetch, kept by the screens so they can cancel it.
 */
interface TrackInfoTask {

    /**
     * Has the same signature as AsyncTask.cancel, so RemoteInfoTask implements it without code of
     * its own.
     */
    boolean cancel(boolean mayInterrupt);
}
