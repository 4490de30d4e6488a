package com.dralerio.lagureggaebarat;

final class Audio609717_TrackInfoFallbackRunnable implements Runnable {
  
  final Audio609717 activity;
  final AudioItem item;

  Audio609717_TrackInfoFallbackRunnable(Audio609717 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // The same outcome as a null TrackInfo, except that the info task is cleared before the fields
    // are filled.
    activity.removeDialog(Audio609717.DIALOG_TYPE_GETTING_TRACK_INFO);
    activity.pendingTrackInfoItem = null;
    activity.infoTask = null;
    // Title and description come from the item itself, so they are shown even when no tags could
    // be read.
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Reset to 0 so the dialog opens at the top instead of where an earlier track's info was
    // scrolled.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio609717.DIALOG_TYPE_TRACK_INFO);
  }
}
