package com.dralerio.lagureggaebarat;

final class TrackDownloadListener implements DownloadManager.DownloadListener {

	final Audio609783 owner;
	final AudioItem item;

	TrackDownloadListener(Audio609783 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		// The result is passed through unchanged; the owner handles success and failure.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record a failed URL; the url is kept as the failed URL for the
		// owner.
		if (errorCode == -3 ||
			errorCode == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
