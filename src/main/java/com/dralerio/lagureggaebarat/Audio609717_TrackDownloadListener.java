package com.dralerio.lagureggaebarat;

final class Audio609717_TrackDownloadListener implements DownloadManager.DownloadListener {
  
  final Audio609717 activity;
  final AudioItem item;
  
  Audio609717_TrackDownloadListener(Audio609717 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onDownloadFinished(DownloadResult result) {
    // Called on success; the item goes along so the activity knows which track the result belongs
    // to.
    activity.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 store the url; any other error code is dropped without effect.
    if ((code == -3) || (code == -1)) {
        activity.lastFailedUrl = url;
    }
  }
}
