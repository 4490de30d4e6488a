/*
 * Passes download results for one track back to its Audio609718 owner: a finished download goes to
 * showTrackInfo, and some failures record the URL.
 */
package com.dralerio.lagureggaebarat;

final class Audio609718_TrackDownloadListener implements DownloadManager.DownloadListener {
	final Audio609718 audio;
	final AudioItem item;
	
	Audio609718_TrackDownloadListener(Audio609718 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult pResult) {
		this.audio.showTrackInfo(this.item, pResult);
	}

	@Override
	public final void onError(String pUrl, int pErrorCode) {
		// Note the URL in case of failure:
		if (pErrorCode == -3 || pErrorCode == -1) {
			this.audio.lastFailedUrl = pUrl;
		}
	}
}
