/*
 * Receives fetched track info and fills the owner's track-info fields, closing dialog 3 before
 * showing dialog 2. Title and description always come from the AudioItem, while artist, album and
 * year come from the TrackInfo or are blanked when it is null. The pending item and info task are
 * cleared and the scroll position reset to 0.
 */
package com.dralerio.lagureggaebarat;

final class TrackInfoReadyCallback implements TrackInfoCallback {

    final Audio609783 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Audio609783 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.infoTask = null;
        owner.showDialog(2);
    }
}
