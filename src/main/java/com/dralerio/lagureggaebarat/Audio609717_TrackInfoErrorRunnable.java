package com.dralerio.lagureggaebarat;

import android.widget.Toast;

final class Audio609717_TrackInfoErrorRunnable implements Runnable {
  
  final Audio609717 activity;

  Audio609717_TrackInfoErrorRunnable(Audio609717 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Dismisses dialog 3 and, instead of showing info, shows a long toast.
    activity.removeDialog(3);
    android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
