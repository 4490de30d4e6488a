/*
 * Shows track info built only from the item itself, with no fetched result: it dismisses dialog 3,
 * clears the pending item and task, and opens dialog 2.
 */
package com.dralerio.lagureggaebarat;

final class Audio609718_TrackInfoFallbackRunnable implements Runnable {
	final Audio609718 audio;
	private final AudioItem item;
	
	Audio609718_TrackInfoFallbackRunnable(Audio609718 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.pendingItem = null;
		this.audio.infoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// Fields with no source here are set to empty strings rather than null.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// The scroll offset is reset so each showing starts at zero.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
