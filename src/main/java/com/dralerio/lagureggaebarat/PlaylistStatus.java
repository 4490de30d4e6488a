package com.dralerio.lagureggaebarat;

/**
 * The status of a playlist manager's most recent request.
 */
public enum PlaylistStatus {
    /**
     * UNKNOWN first, then the outcomes of loading, of expanding and of saving, in that order.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
