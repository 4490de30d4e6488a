/*
 * Dismisses dialog 3 on the Audio609718 instance, then shows a long toast saying track info could
 * not be obtained.
 */
package com.dralerio.lagureggaebarat;

import android.widget.Toast;

final class Audio609718_TrackInfoErrorRunnable implements Runnable {
	final Audio609718 audio;
	
	Audio609718_TrackInfoErrorRunnable(Audio609718 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
