/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owning Radio173211 as the context.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173211$18
        implements Runnable {
    final Radio173211 owner;

    Radio173211$18(Radio173211 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
