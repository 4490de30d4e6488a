/*
 * Receives fetched track info for one item, fills the Audio609718 track-info fields, clears the
 * pending item and task, and opens dialog 2. Title and description are set from the item in every
 * case.
 */
package com.dralerio.lagureggaebarat;

final class Audio609718_TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio609718 audio;
	final AudioItem item;
	
	Audio609718_TrackInfoReadyCallback(Audio609718 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo pTrackInfo) {
		this.audio.removeDialog(3);
		this.audio.pendingItem = null;
		
		this.audio.trackInfoTitle = this.item.title;
		if (pTrackInfo != null) {
			this.audio.trackInfoArtist = pTrackInfo.artist;
			this.audio.trackInfoAlbum = pTrackInfo.album;
			this.audio.trackInfoYear = pTrackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.infoTask = null;
		this.audio.showDialog(2);
	}
}
