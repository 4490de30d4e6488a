package com.dralerio.lagureggaebarat;

final class TrackInfoFallbackRunnable implements Runnable {

	final AudioPlayer owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(AudioPlayer owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as a null trackInfo in TrackInfoReadyCallback: only title and description
		// are shown.
		owner.removeDialog(3);
		owner.queueTrackInfo();
		owner.unlockOrientation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
