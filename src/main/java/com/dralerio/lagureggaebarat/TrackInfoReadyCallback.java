package com.dralerio.lagureggaebarat;

final class TrackInfoReadyCallback implements TrackInfoCallback {

    final AudioPlayer owner;
    final AudioItem item;

    TrackInfoReadyCallback(AudioPlayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the details.
        owner.removeDialog(3);
        owner.queueTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with empty artist, album and year instead of
        // failing.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always cleared, so a value from an earlier stream does not carry over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showTrackInfo();
        owner.showingTrackInfo = true;
        // Orientation is unlocked before dialog 2 appears, so a rotation can happen while it is
        // open.
        owner.unlockOrientation();
        owner.showDialog(2);
    }
}
