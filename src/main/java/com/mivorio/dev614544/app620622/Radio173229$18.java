/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173229$18 implements Runnable {
    final Radio173229 activity;

   Radio173229$18(Radio173229 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
