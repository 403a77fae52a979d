/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast over the activity.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173217$18 implements Runnable {
    final Radio173217 radio;

    Radio173217$18(Radio173217 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
