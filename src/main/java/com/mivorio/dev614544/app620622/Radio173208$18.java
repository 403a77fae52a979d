/*
 * Runnable that removes dialog 3 and then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173208$18
implements Runnable {
    final Radio173208 radio;

    Radio173208$18(Radio173208 radio173208) {
        this.radio = radio173208;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
