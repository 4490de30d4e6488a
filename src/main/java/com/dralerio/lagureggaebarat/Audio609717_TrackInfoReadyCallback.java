package com.dralerio.lagureggaebarat;

final class Audio609717_TrackInfoReadyCallback implements TrackInfoCallback {
  
  final Audio609717 activity;
  final AudioItem item;

  Audio609717_TrackInfoReadyCallback(Audio609717 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    // Dialog 3 is dismissed before dialog 2 shows the gathered info.
    activity.removeDialog(3);
    activity.pendingTrackInfoItem = null;
    activity.trackInfoTitle = item.title;
    // With no track info, the artist, album and year are cleared so values from an earlier track
    // do not remain.
    if (ti != null) {
      activity.trackInfoArtist = ti.artist;
      activity.trackInfoAlbum = ti.album;
      activity.trackInfoYear = ti.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    // The flag is set after the fields are filled and the scroll position is reset, so anything
    // that reads it finds them ready.
    activity.showingTrackInfo = true;
    activity.infoTask = null;
    activity.showDialog(2);
  }
  
}
