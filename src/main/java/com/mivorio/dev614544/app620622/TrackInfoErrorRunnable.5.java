package com.mivorio.dev614544.app620622;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio173206 radio;

    TrackInfoErrorRunnable(Radio173206 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
