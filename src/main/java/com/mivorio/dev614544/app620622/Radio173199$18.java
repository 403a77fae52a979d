package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173199$18 implements Runnable {
    final Radio173199 radio;

    Radio173199$18(Radio173199 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed first so the toast is not left behind it.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
