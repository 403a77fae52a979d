package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173214$18 implements Runnable {
    final Radio173214 radio;

    Radio173214$18(Radio173214 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
