package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio173198 radio;

  TrackInfoErrorRunnable(final Radio173198 radio) {
    this.radio = radio;
  }

  /**
   * Closes the progress dialog and reports the failure in a long toast.
   */
  @Override
  public final void run() {
    // Dialog 3 is the progress dialog.
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
