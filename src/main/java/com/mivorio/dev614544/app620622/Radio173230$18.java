/*
 * Removes dialog 3 from Radio173230 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173230$18 implements Runnable {
    final Radio173230 radio;

    Radio173230$18(Radio173230 radio) {
        this.radio=radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
