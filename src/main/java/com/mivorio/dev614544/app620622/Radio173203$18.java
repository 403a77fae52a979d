/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173203$18 implements Runnable {
     Radio173203$18(Radio173203 radio) {
         outer = radio;
     }

     @Override
     public final void run() {
         outer.removeDialog(3);
         Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }

    final Radio173203 outer;
}
