package com.dralerio.lagureggaebarat;

/**
 * The figures of a SHOUTcast stream's 7.html page.
 */
class DownloadResult {

    /**
     * A real result whose figures are all zero is still a different instance, because callers
     * compare empty() by reference.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * The second field of the page, streamstatus.
     */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String title;

    DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title != null ? title : "";
    }

    /** The shared "no data" result; callers compare it by reference. */
    static DownloadResult empty() {
        return EMPTY;
    }

    /** The song title, never null. */
    String getTitle() {
        return title;
    }
}
