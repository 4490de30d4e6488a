package com.dralerio.lagureggaebarat;

import android.widget.Toast;

/**
 * Reports a failed track info request; the track info fields and the showing flag stay as they
 * were.
 */
final class Audio609717_TrackInfoErrorRunnable implements Runnable {
  
  final Audio609717 activity;

  Audio609717_TrackInfoErrorRunnable(Audio609717 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Dismisses the progress dialog and, instead of showing info, shows a long toast.
    activity.removeDialog(Audio609717.DIALOG_TYPE_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
