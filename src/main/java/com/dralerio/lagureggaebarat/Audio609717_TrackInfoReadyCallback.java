package com.dralerio.lagureggaebarat;

/**
 * Receives the tag read result for one item and shows it in the track info dialog; the info may be
 * null.
 */
final class Audio609717_TrackInfoReadyCallback implements TrackInfoCallback {
  
  final Audio609717 activity;
  final AudioItem item;

  Audio609717_TrackInfoReadyCallback(Audio609717 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // The progress dialog is dismissed before the track info dialog shows the gathered info.
    activity.removeDialog(Audio609717.DIALOG_TYPE_GETTING_TRACK_INFO);
    activity.pendingTrackInfoItem = null;
    activity.trackInfoTitle = item.title;
    // With no track info, the artist, album and year are cleared so values from an earlier track
    // do not remain.
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is always emptied here, since tag info never supplies it.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    // The flag is set after the fields are filled and the scroll position is reset, so anything
    // that reads it finds them ready.
    activity.showingTrackInfo = true;
    // Cleared only after every field is set; the fallback runnable clears it before filling the
    // fields.
    activity.infoTask = null;
    activity.showDialog(Audio609717.DIALOG_TYPE_TRACK_INFO);
  }
  
}
