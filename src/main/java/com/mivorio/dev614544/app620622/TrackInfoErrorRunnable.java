package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio173194 radio;

	TrackInfoErrorRunnable(final Radio173194 radioIn) {
        this.radio = radioIn;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast; no track info fields are changed.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
