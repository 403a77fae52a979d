/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173205$18
implements Runnable {
    final Radio173205 activity;

    Radio173205$18(Radio173205 radio173205) {
        this.activity = radio173205;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
