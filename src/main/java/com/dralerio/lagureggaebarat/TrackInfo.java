package com.dralerio.lagureggaebarat;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track. A tag the track doesn't carry is null.
 */
class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // The data source must already be set. extractMetadata gives null for a missing tag, so
        // any field may be null.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
