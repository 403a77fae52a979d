/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173213$18 implements Runnable {
    final Radio173213 radio;

    Radio173213$18(final Radio173213 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
