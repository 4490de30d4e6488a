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
	public final void onError(String error, int statusCode) {
		// Only codes -3 and -1 record a failed URL; the error text is kept as the URL for the
		// owner.
		if (statusCode == -3 ||
			statusCode == -1) {
			owner.lastFailedUrl = error;
		}
	}
}
