/*
 * Shows the owner's dialog 2 using only what the AudioItem holds, its title and description, with
 * the artist, album, year and shoutcast fields blanked. It also clears the pending item and info
 * task and resets the scroll position to 0.
 */
package com.dralerio.lagureggaebarat;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio609783 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio609783 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingInfoItem = null;
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
