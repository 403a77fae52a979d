package com.mivorio.dev614544.app620622;

import android.widget.Toast;

/**
 * Closes the pending dialog and shows a long error toast instead of track info.
 */
final class TrackInfoErrorToast implements Runnable {
    private final Radio173225 radio;

    TrackInfoErrorToast(final Radio173225 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
