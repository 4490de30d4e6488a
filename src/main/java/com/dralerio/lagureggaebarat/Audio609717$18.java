package com.dralerio.lagureggaebarat;

final class Audio609717$18 implements Runnable {
  
  final Audio609717 activity;
  final AudioItem item;

  Audio609717$18(Audio609717 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // The same outcome as a null TrackInfo, except that progress updates start before the fields
    // are filled.
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.startProgressUpdates();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
