/*
 * Runs for the owner when track info can't be fetched: it closes the owner's dialog 3 and shows a
 * long error toast.
 */
package com.dralerio.lagureggaebarat;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio609783 owner;

	TrackInfoErrorRunnable(Audio609783 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
